/*
 * Implemented by the activity hosting the plugin; MopubPlugin casts the activity to this to load,
 * show and check the interstitial.
 */
package com.tallalin.phonegap.plugin.mopub;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.MoPubInterstitialListener;

public interface MopubPluginHelper {
	public final static int LOAD_CMD =0;
	public final static int SHOW_CMD =1; 
	void loadIntestitialAd(MoPubInterstitialListener mopubListener);
	boolean showInterstitialAd();
	MoPubInterstitial getMoPubInterstitial();
}
