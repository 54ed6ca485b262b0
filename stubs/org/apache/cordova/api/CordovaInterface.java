/*
 * Stand-in for Cordova 2.x's CordovaInterface (no registry serves Cordova 2.x): what a plugin
 * asks of its host, the activity that shows the page.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	Activity getActivity();
}
