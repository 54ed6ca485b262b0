/*
 * Drives the Mopub plugin through the same bridge the page uses and checks, on Robolectric's main
 * looper clock, when each callback reaches the page and when the ad dialog appears. Each test
 * starts a fresh MainWebView, sends actions with exec and moves time with idle. page() reads the
 * last URL the web view loaded, which is either the page itself (no reply yet) or a
 * callbackFromNative call shaped like reply(). shownAd() finds the ad through the latest
 * AlertDialog, the kind MoPubInterstitial.show() puts up.
 */
package com.tallalin.phonegap.plugin.mopub;

import static com.tallalin.visiontouch.MainWebViewTest.exec;
import static com.tallalin.visiontouch.MainWebViewTest.PAGE;
import static com.tallalin.visiontouch.MainWebViewTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubInterstitial;
import com.tallalin.visiontouch.MainWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MopubPluginTest {


	private MainWebView activity;

	@Before
	public void start() {
		// Idling 10000 ms runs past the time the splash stays up (see MainWebViewTest), so the
		// clock each test advances starts after it.
		activity = launch().get();
		idle(10000);
	}

	/**
	 * Mirrors PluginResult.toCallbackString with keepCallback false; plain quotes match
	 * JSONObject.quote only for text with no quote, backslash or control character.
	 * reply("Mopub0", true, "OK") gives
	 * javascript:cordova.callbackFromNative("Mopub0",true,"OK",false);
	 */
	private static String reply(String callbackId, boolean ok, String message) {
		return "javascript:cordova.callbackFromNative(\"" + callbackId + "\"," + ok + ",\"" + message + "\",false);";
	}

	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private String page() {
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	/**
	 * Null both when no AlertDialog was ever shown and when the latest one has been dismissed, so
	 * a dismissed ad counts as not shown.
	 */
	private static AlertDialog shownAd() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		return ad != null && ad.isShowing() ? ad : null;
	}

	@Test
	public void loadAdAnswersOnceLoaded() {
		// loadAd answers nothing at once: the bridge loads no URL for a NO_RESULT reply, so the
		// page stays at PAGE until the load ends exactly 2000 ms later, as the 1999/1 ms split
		// shows.
		assertEquals(PAGE, exec(activity, "Mopub", "loadAd", "[]", "Mopub0"));
		idle(1999);
		assertEquals(PAGE, page());
		idle(1);
		assertEquals(reply("Mopub0", true, "Finished to load interstitial ad"), page());
		assertTrue(activity.getMoPubInterstitial().isReady());
		assertNull(shownAd());
	}

	@Test
	public void displayAdShowsALoadedAd() {
		exec(activity, "Mopub", "loadAd", "[]", "Mopub0");
		idle(2000);
		// displayAd on a ready ad answers OK at once, but the ad dialog itself comes up 500 ms
		// later.
		assertEquals(reply("Mopub1", true, "OK"), exec(activity, "Mopub", "displayAd", "[]", "Mopub1"));
		idle(499);
		assertNull(shownAd());
		idle(1);
		assertTrue(shownAd() != null);
		assertTrue(FlurryAgent.events.contains("showingAd"));
	}

	@Test
	public void loadAnswersTheCallKeptOpenForIt() {
		exec(activity, "Mopub", "loadAd", "[]", "Mopub0");
		// Asked before the load ends, displayAd fails at once yet leaves the pending load alone:
		// Mopub0 still gets its success at 2000 ms.
		assertEquals(reply("Mopub1", false, "unable to display intestitial ad"),
				exec(activity, "Mopub", "displayAd", "[]", "Mopub1"));
		idle(2000);
		assertEquals(reply("Mopub0", true, "Finished to load interstitial ad"), page());
	}

	@Test
	public void failedLoadAnswersWithAnError() {
		// An ad unit with no ad to serve.
		ReflectionHelpers.setField(activity, "mopubInterstitial", new MoPubInterstitial(activity, ""));
		// getAndDisplayAd loads first; the failing load answers its own callback with an error
		// after the usual 2000 ms.
		exec(activity, "Mopub", "getAndDisplayAd", "[]", "Mopub0");
		idle(2000);
		assertEquals(reply("Mopub0", false, "unable to load interstitial ad"), page());
		assertTrue(FlurryAgent.events.contains("failedToLoadAd"));

		// A later load only loads: the failed call's show is not carried over.
		ReflectionHelpers.setField(activity, "mopubInterstitial", null);
		exec(activity, "Mopub", "loadAd", "[]", "Mopub1");
		// 2500 ms covers the 2000 ms load plus the 500 ms a show would take, so the null below
		// means no show was pending.
		idle(2500);
		assertEquals(reply("Mopub1", true, "Finished to load interstitial ad"), page());
		assertNull(shownAd());
	}

	@Test
	public void displayAdWithoutALoadedAdFails() {
		assertEquals(reply("Mopub0", false, "unable to display intestitial ad"),
				exec(activity, "Mopub", "displayAd", "[]", "Mopub0"));
		// A display with nothing loaded is logged under the same failedToLoadAd event as a failed
		// load.
		assertTrue(FlurryAgent.events.contains("failedToLoadAd"));
		// Idling past the 500 ms show delay checks that no show was left scheduled.
		idle(1000);
		assertNull(shownAd());
	}

	@Test
	public void getAndDisplayAdLoadsThenShows() {
		// Returns the page: the call stays open until its ad has loaded.
		assertEquals(PAGE, exec(activity, "Mopub", "getAndDisplayAd", "[]", "Mopub0"));
		idle(2000);
		// OK arrives with the 2000 ms load and the ad 500 ms after it.
		assertEquals(reply("Mopub0", true, "OK"), page());
		idle(500);
		assertTrue(shownAd() != null);

		// The shown ad is spent: a second call loads a new one before it shows.
		shownAd().dismiss();
		// The URL is still the first call's reply, so the second call has answered nothing yet;
		// its OK and the new ad both come within the next 2500 ms.
		assertEquals(reply("Mopub0", true, "OK"), exec(activity, "Mopub", "getAndDisplayAd", "[]", "Mopub1"));
		idle(2500);
		assertEquals(reply("Mopub1", true, "OK"), page());
		assertTrue(shownAd() != null);
	}

	@Test
	public void unknownActionIsRefused() {
		// An action the plugin does not know gets an error reply at once.
		assertEquals(reply("Mopub0", false, "Unrecognized command"), exec(activity, "Mopub", "playAd", "[]", "Mopub0"));
	}
}
