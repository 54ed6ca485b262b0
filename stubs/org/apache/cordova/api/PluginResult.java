/*
 * Stand-in for Cordova 2.x's PluginResult (no registry serves Cordova 2.x): a plugin's reply, with
 * its status, its message as JSON and whether the page's callback stays open.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	/** The call of cordova.js that hands this result to the page's callback. */
	public String toCallbackString(String callbackId) {
		return "javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
				+ (status == Status.OK) + "," + message + "," + keepCallback + ");";
	}
}
