/*
 * Bridges JavaScript calls to a MoPub interstitial ad owned by the hosting activity. execute maps
 * three action names to loading, showing, or loading then showing, and reaches the ad through the
 * activity cast to MopubPluginHelper. A load answers later: its reply keeps the callback open, the
 * id is saved, and the listener methods answer that id when the ad loads or fails.
 */
package com.tallalin.phonegap.plugin.mopub;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.MoPubInterstitialListener;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;

public class MopubPlugin extends Plugin implements
		MoPubInterstitialListener {
	private static final String TAG = "MopubPlugin";
	private static final String ACTION_GETAD = "loadAd";
	private static final String ACTION_DISPLAYAD = "displayAd";
	private static final String ACTION_GETANDDISPPLAYAD = "getAndDisplayAd";
	/**
	 * Set by each call whose reply stays open, so the load callback answers the last of those.
	 */
	private String lastCallbackId = "";
	/** Set by getAndDisplayAd, so the ad shows once it has loaded. */
	private boolean showWhenLoaded = false;

	private static final String FLURRYEVENT_FAILED_TO_LOAD = "failedToLoadAd";
	private static final String FLURRYEVENT_SHOWING_AD = "showingAd";

	@Override
	public PluginResult execute(String action, JSONArray opt, String callbackId) {
		PluginResult result = null;
		try {

			// Action names match ignoring case, so "LOADAD" also loads.
			if (action.equalsIgnoreCase(ACTION_GETAD)) {
				Log.d(TAG, "(1) - Action get ad from js recived");
				result = preloadAd();
			} else if (action.equalsIgnoreCase(ACTION_DISPLAYAD)) {
				Log.d(TAG, "(2) - Action display ad from js recived");
				result = showAd();
			} else if (action.equalsIgnoreCase(ACTION_GETANDDISPPLAYAD)) {
				Log.d(TAG, "(3) - Action GET AND DISPLAY from js recived");
				result = loadAndShowAd();
			} else {
				Log.e(TAG, "(?) - Unrecognized command... nothing to do");
				result = new PluginResult(Status.INVALID_ACTION,
						"Unrecognized command");
			}

		} catch (RuntimeException e) {
			Log.e("MoPubPlugin", "Unable to show an Ads " + e.getMessage());
			result = new PluginResult(Status.ERROR);
		}
		// Only the open NO_RESULT reply of preloadAd keeps the callback, so showAd's immediate
		// replies never replace the id a pending load will answer.
		if (result.getKeepCallback()) {
			lastCallbackId = callbackId;
		}

		return result;
	}

	
	private PluginResult loadAndShowAd(){
		// An ad already loaded is shown at once and the reply closes; otherwise the flag makes
		// OnInterstitialLoaded show it.
		if (getMopubInterstitial().isReady()) {
			return showAd();
		}
		showWhenLoaded = true;
		return preloadAd();
	}
	
	private PluginResult showAd(){
		PluginResult result;
		// Short-circuit: showInterstitialAd runs only once the ad reports ready.
		if (getMopubInterstitial().isReady()
				&& getMoPubHelper().showInterstitialAd()) {
			result = new PluginResult(Status.OK);
			FlurryAgent.logEvent(FLURRYEVENT_SHOWING_AD);
		} else {
			FlurryAgent.logEvent(FLURRYEVENT_FAILED_TO_LOAD);
			result = new PluginResult(Status.ERROR,
					"unable to display intestitial ad");
		}
		return result;
	}
	
	private PluginResult preloadAd(){
		getMoPubHelper().loadIntestitialAd(this);
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	@Override
	public void OnInterstitialLoaded() {
		if (showWhenLoaded) {
			showWhenLoaded = false;
			// Sends showAd's OK or ERROR result on the saved call; clearing the flag first stops a
			// later plain load from also showing.
			success(showAd(), lastCallbackId);
		} else {
			success("Finished to load interstitial ad", lastCallbackId);
		}
	}

	@Override
	public void OnInterstitialFailed() {
		FlurryAgent.logEvent(FLURRYEVENT_FAILED_TO_LOAD);
		// Cleared so a failed load-and-show does not show on the next successful load.
		showWhenLoaded = false;
		error("unable to load interstitial ad", lastCallbackId);
	}

	private MoPubInterstitial getMopubInterstitial() {
		return getMoPubHelper().getMoPubInterstitial();
	}

	private MopubPluginHelper getMoPubHelper() {
		return (MopubPluginHelper) cordova.getActivity();
	}
	public static boolean isMoPubInited(MoPubInterstitial mopubInterstitial) {
		return mopubInterstitial != null;
	}

	public void OnInterstitialClosed() {
		Log.w(TAG, "==============================");
		Log.w(TAG, "========DISMISSED=============");
		Log.w(TAG, "==============================");
	}
}
