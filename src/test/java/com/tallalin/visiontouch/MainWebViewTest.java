/*
 * Starts the app from its launcher intent and checks the main web view, and holds launch(), exec()
 * and PAGE that the plugin tests use. launch() clears FlurryAgent.events so a test sees only the
 * events logged since its launch, and exec() calls the cordovaBridge interface directly and
 * reports the last URL the web view loaded, which is how replies and page events are observed. The
 * tests cover orientation, splash timing, the Flurry session, D-pad keys sent as JavaScript events
 * and how downloads become view intents.
 */
package com.tallalin.visiontouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.webkit.DownloadListener;

import com.flurry.android.FlurryAgent;

import org.apache.cordova.DroidGap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewTest {

	/**
	 * The URL loaded at start; exec() returning it means no reply has reached the page.
	 */
	public static final String PAGE = "file:///android_asset/www/index.html";

	/** Starts the app as Android does: the launcher intent of the package, created to visible. */
	public static ActivityController<MainWebView> launch() {
		// Only events is cleared; sessions and timedEvents keep what earlier launches left.
		FlurryAgent.events.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Fails unless the manifest's launcher entry resolves to MainWebView.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainWebView.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainWebView.class, launcher).setup();
	}

	/** Calls a plugin as the page's cordova.exec does and returns what last reached the page. */
	public static String exec(MainWebView activity, String service, String action, String args, String callbackId) {
		((DroidGap.Bridge) shadowOf(activity.appView).getJavascriptInterface("cordovaBridge"))
				.exec(service, action, args, callbackId);
		// Bridge.exec goes through runOnUiThread, which runs at once on the main thread the tests
		// run on, so any reply has already been loaded here.
		return shadowOf(activity.appView).getLastLoadedUrl();
	}

	@Test
	public void startsWithSplashPageAndSession() throws Exception {
		ActivityController<MainWebView> controller = launch();
		MainWebView activity = controller.get();
		System.out.println("Started " + activity.getComponentName().flattenToShortString()
				+ ", showing " + shadowOf(activity.appView).getLastLoadedUrl());

		// The default test screen's shorter side is 320 dp, so the app asks for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// The activity opens a Flurry session when started and closes it by the time it stops,
		// checked at the end.
		assertTrue(FlurryAgent.sessions.contains(activity));
		assertEquals(PAGE, shadowOf(activity.appView).getLastLoadedUrl());
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/cordova.js").close();

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// The splash is still up after 9 s and dismissed by the 10 s mark.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertTrue(splash.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(splash.isShowing());

		controller.pause().stop();
		assertFalse(FlurryAgent.sessions.contains(activity));
	}

	@Test
	public void orientationFollowsTheShorterSide() {
		// A 600 dp shorter side gives landscape.
		RuntimeEnvironment.setQualifiers("w960dp-h600dp-land");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				launch().get().getRequestedOrientation());
		// A phone held in landscape is wider than 600 dp and still a phone.
		RuntimeEnvironment.setQualifiers("w731dp-h411dp-land");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
				launch().get().getRequestedOrientation());
	}

	@Test
	public void dpadKeysFireEventsInThePage() {
		MainWebView activity = launch().get();
		int[] keys = { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER };
		String[] events = { "up", "right", "down", "left", "center", "center" };
		for (int i = 0; i < keys.length; i++) {
			// Each handled key returns true and loads a cordova.fireEvent call; ENTER fires the
			// same center event as DPAD_CENTER.
			assertTrue(activity.onKeyUp(keys[i], new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
			assertEquals("javascript:cordova.fireEvent('dpad" + events[i] + "button');",
					shadowOf(activity.appView).getLastLoadedUrl());
		}

		// An unhandled key returns false and loads nothing, so the last URL is still the center
		// event.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals("javascript:cordova.fireEvent('dpadcenterbutton');",
				shadowOf(activity.appView).getLastLoadedUrl());
	}

	@Test
	public void downloadsGoToAViewer() {
		MainWebView activity = launch().get();
		DownloadListener downloads = shadowOf(activity.appView).getDownloadListener();
		String[][] cases = {
				{ "http://host/live.m3u8?sid=1", "application/x-mpegurl", "video/*" },
				{ "rtsp://host/live", "application/octet-stream", "video/*" },
				{ "http://host/clip.mp4", "video/mp4", "video/mp4" } };
		for (String[] download : cases) {
			downloads.onDownloadStart(download[0], "agent", "", download[1], 10);
			Intent viewer = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(download[0], viewer.getDataString());
			assertEquals(download[2], viewer.getType());
		}

		// checkActivities(true) makes Robolectric throw on an intent no activity resolves, so the
		// last download shows that an unknown type starts nothing and lets no exception out of
		// onDownloadStart.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		downloads.onDownloadStart("http://host/file.xyz", "agent", "", "application/x-unknown", 10);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
