/*
 * Stand-in for Cordova 2.x's DroidGap (no registry serves Cordova 2.x): the activity that shows
 * the web app in appView, with a splash screen while it loads, and that joins the page to the
 * plugins named in res/xml/config.xml through the bridge that cordova.js calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class DroidGap extends Activity implements CordovaInterface {

	public static String TAG = "DroidGap";

	public WebView appView;

	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.addJavascriptInterface(new Bridge(), "cordovaBridge");
		setContentView(appView);
		loadPlugins();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Loads the page, showing the "splashscreen" drawable over it for the first time ms. */
	public void loadUrl(String url, int time) {
		int splash = getIntent().getIntExtra("splashscreen", 0);
		if (splash != 0) {
			final Dialog splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			View splashView = new View(this);
			splashView.setBackgroundResource(splash);
			splashDialog.setContentView(splashView);
			splashDialog.setCancelable(false);
			splashDialog.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					splashDialog.dismiss();
				}
			}, time);
		}
		appView.loadUrl(url);
	}

	private void loadPlugins() {
		int config = getResources().getIdentifier("config", "xml", getPackageName());
		XmlResourceParser parser = getResources().getXml(config);
		try {
			while (parser.next() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG && "plugin".equals(parser.getName())) {
					Plugin plugin = (Plugin) Class.forName(parser.getAttributeValue(null, "value"))
							.getDeclaredConstructor().newInstance();
					plugin.cordova = this;
					plugin.webView = appView;
					plugins.put(parser.getAttributeValue(null, "name"), plugin);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to load the plugins of res/xml/config.xml", e);
		} finally {
			parser.close();
		}
	}

	/** What cordova.exec calls: runs the plugin's action and hands its result to the page. */
	public class Bridge {
		@JavascriptInterface
		public void exec(final String service, final String action, final String args, final String callbackId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Plugin plugin = plugins.get(service);
					PluginResult result;
					if (plugin == null) {
						Log.e(TAG, "No plugin registered as " + service);
						result = new PluginResult(Status.CLASS_NOT_FOUND_EXCEPTION);
					} else {
						try {
							result = plugin.execute(action, new JSONArray(args), callbackId);
						} catch (JSONException e) {
							result = new PluginResult(Status.JSON_EXCEPTION);
						}
					}
					if (result.getStatus() != Status.NO_RESULT) {
						appView.loadUrl(result.toCallbackString(callbackId));
					}
				}
			});
		}
	}
}
