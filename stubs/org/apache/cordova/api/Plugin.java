/*
 * Stand-in for Cordova 2.x's Plugin (no registry serves Cordova 2.x): the base of the app's
 * plugins. DroidGap creates each plugin named in res/xml/config.xml and hands it cordova and
 * webView.
 */
package org.apache.cordova.api;

import android.webkit.WebView;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;

public abstract class Plugin {

	public CordovaInterface cordova;
	public WebView webView;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** Sends an OK result with this message to the page's callback, at any later time. */
	public void success(String message, String callbackId) {
		success(new PluginResult(Status.OK, message), callbackId);
	}

	/** Sends an ERROR result with this message to the page's callback, at any later time. */
	public void error(String message, String callbackId) {
		success(new PluginResult(Status.ERROR, message), callbackId);
	}

	/** Sends this result to the page's callback, at any later time. */
	public void success(PluginResult result, String callbackId) {
		webView.loadUrl(result.toCallbackString(callbackId));
	}
}
