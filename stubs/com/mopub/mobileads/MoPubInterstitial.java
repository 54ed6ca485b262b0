/*
 * Stand-in for MoPub's interstitial ad (an ad service, not rebuilt; the served SDK has another
 * API). No network: load() makes the ad ready and tells the listener, show() puts up a plain
 * placeholder for a ready ad once.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.AlertDialog;

public class MoPubInterstitial {

	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();

		void OnInterstitialFailed();
	}

	private final Activity activity;
	private final String adUnitId;
	private MoPubInterstitialListener listener;
	private boolean ready = false;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setListener(MoPubInterstitialListener listener) {
		this.listener = listener;
	}

	/** An ad unit id is all that a load needs here; without one the load fails. */
	public void load() {
		ready = adUnitId != null && adUnitId.length() > 0;
		if (listener != null) {
			if (ready) {
				listener.OnInterstitialLoaded();
			} else {
				listener.OnInterstitialFailed();
			}
		}
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready) {
			return false;
		}
		ready = false;
		new AlertDialog.Builder(activity).setTitle("Ad").setMessage("Interstitial " + adUnitId)
				.setPositiveButton("Close", null).show();
		return true;
	}

	public void destroy() {
		listener = null;
		ready = false;
	}
}
