/*
 * Hosts the Cordova web app: it locks orientation from the screen's shorter side, loads the local
 * index page behind a splash screen, hands media downloads to external viewers and turns D-pad key
 * releases into Cordova events. It also implements MopubPluginHelper for interstitial ads. Load
 * and show requests are posted with a delay to a main-looper Handler, which creates or reuses the
 * single mopubInterstitial field. Every ad path is gated by the enable_advertising string
 * resource. Flurry sessions follow onStart and onStop, and onDestroy drops pending handler
 * messages before destroying the ad.
 */
package com.tallalin.visiontouch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.DownloadListener;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.MoPubInterstitialListener;
import com.tallalin.customers.visiontvnetwork.R;
import com.tallalin.phonegap.plugin.mopub.MopubPlugin;
import com.tallalin.phonegap.plugin.mopub.MopubPluginHelper;

import org.apache.cordova.DroidGap;

public class MainWebView extends DroidGap implements MopubPluginHelper {

	/**
	 * Shared by the handler, both getMoPubInterstitial methods and onDestroy. It stays null until
	 * advertising is enabled and an ad is first requested.
	 */
	private MoPubInterstitial mopubInterstitial = null;

	/**
	 * Runs on the main looper so ad loading and showing happen on the UI thread. LOAD_CMD loads
	 * and SHOW_CMD shows the interstitial.
	 */
	public Handler mopubHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case LOAD_CMD:
					Log.d(TAG, "============");	
					Log.i(TAG, "Loading interstitial ad");	
					Log.d(TAG, "============");	
					// msg.obj carries the listener given to loadIntestitialAd. The isReady check
					// skips reloading an ad that has already loaded.
					MoPubInterstitial mopubInterstitialAd = getMoPubInterstitial((MoPubInterstitialListener)msg.obj);
					if (!mopubInterstitialAd.isReady()) {
						mopubInterstitialAd.load();
					}
					break; 
				case SHOW_CMD:
					Log.d(TAG, "============");	
					Log.i(TAG, "showing interstitial ad");	
					Log.d(TAG, "============");	
					// Shows whatever instance the field holds and leaves its listener unchanged.
					getMoPubInterstitial().show();
					break;
				default:
					Log.d(TAG, "============");	
					Log.e(TAG, "Interstitial Handler unkwon command");	
					Log.d(TAG, "============");	
					break;
			}	
		}	
	};

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.onStartSession(this, getString(R.string.flurryAppKey));
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Tablets are locked to landscape and phones to portrait. From Gingerbread on, the sensor
		// variants allow either direction of that orientation.
		if (this.isTablet()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 

		super.onCreate(savedInstanceState);

		super.setIntegerProperty("splashscreen", R.drawable.splash);
		// The second argument keeps the splash screen up for as long as 10000 ms while the page
		// loads.
		super.loadUrl("file:///android_asset/www/index.html", 10000);

		// handle http download of mp4 files, these should be opened
		// by external app (e.g videoplayer)
		appView.setDownloadListener(new DownloadListener()
		{			
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// handle m3u8 url's, open them in videoplayer
				if ((url.startsWith("http") && url.contains("m3u8")) || url.startsWith("rtsp://")) {
					intent.setDataAndType(Uri.parse(url), "video/*");
				} else {
					// Every other download keeps the mimetype the server reported.
					intent.setDataAndType(Uri.parse(url), mimetype);
				}

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// When no app can handle the type, the download is logged and dropped.
					Log.w("YourLogTag", "Couldn't find activity to view mimetype: " + mimetype);
				}
			}
		});

	}

	private boolean isTablet(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics reports the current size, so width and height swap with rotation; taking the
		// minimum below removes that dependence.
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		float dpWidth  = outMetrics.widthPixels / density;

		// Shorter side in dp, e.g. 1200 px at density 2.0 is 600 dp, which counts as a tablet
		// whichever way it is held.
		return Math.min(dpWidth, dpHeight) >= 600;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.w("VisionTouch","onKeyDown keycode:" + keyCode);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.w("VisionTouch","onKeyUP keycode:" + keyCode);

		// The five D-pad keys return true and are treated as consumed. Other keys get DroidGap's
		// default handling.
		boolean keyEventResult = true;
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// Runs script in the page so JavaScript listeners registered for this event name
			// react.
			appView.loadUrl("javascript:cordova.fireEvent('dpadupbutton');");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			appView.loadUrl("javascript:cordova.fireEvent('dpadrightbutton');");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			appView.loadUrl("javascript:cordova.fireEvent('dpaddownbutton');");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			appView.loadUrl("javascript:cordova.fireEvent('dpadleftbutton');");
		} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode ==  KeyEvent.KEYCODE_ENTER)) {
			appView.loadUrl("javascript:cordova.fireEvent('dpadcenterbutton');");
		} else {
			keyEventResult = super.onKeyUp(keyCode, event);
		}

		return keyEventResult;
	}

	/**
	 * Gets or creates the instance through the public overload, then attaches the listener only
	 * when MopubPlugin.isMoPubInited accepts it.
	 */
	private MoPubInterstitial getMoPubInterstitial(MoPubInterstitialListener mopubListener){
		mopubInterstitial = getMoPubInterstitial();
		if (MopubPlugin.isMoPubInited(mopubInterstitial)) {   
			mopubInterstitial.setListener(mopubListener);
		}
		return mopubInterstitial; 	   
	}

	/* Interface MopubPluginHelper implementation */
	@Override
	public MoPubInterstitial getMoPubInterstitial(){
		// Only a resource value that parses as true, ignoring case, enables ads. Otherwise the
		// existing field, possibly null, is returned unchanged.
		if (Boolean.parseBoolean(getString(R.string.enable_advertising))) {
			if (!MopubPlugin.isMoPubInited(mopubInterstitial)) {   
				// A new interstitial replaces the field only when the current one is not
				// initialised, so repeated calls reuse one instance.
				mopubInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_id));
			}
		} 

		return mopubInterstitial; 
	}

	@Override
	public void loadIntestitialAd(MoPubInterstitialListener mopubListener){
		if (Boolean.parseBoolean(getString(R.string.enable_advertising))) {
			Message msg = new Message();
			msg.what = LOAD_CMD;
			msg.obj = mopubListener;
			// The load runs on the main looper after 2000 ms.
			mopubHandler.sendMessageDelayed(msg, 2000);
		} 
	}

	@Override
	public boolean showInterstitialAd(){
		// The result tells whether the show message was queued, not whether an ad appeared. It is
		// false when advertising is disabled.
		return (Boolean.parseBoolean(getString(R.string.enable_advertising))? 
			mopubHandler.sendEmptyMessageDelayed(SHOW_CMD, 500) : false);     
	}

	@Override
	public void onDestroy() {
		// Pending load and show messages are removed first, so none of them can run against the
		// destroyed interstitial.
		mopubHandler.removeCallbacksAndMessages(null);
		if (mopubInterstitial != null) {
			mopubInterstitial.destroy();
		}
		super.onDestroy();
	}
}
