/*
 * Starts VideoPlayerActivity for a video described by the first JavaScript argument and returns a
 * PluginResult that reports only whether the launch could be requested. The url, title and debug
 * values are copied into a Bundle under package-prefixed keys, and the Intent is typed as video. A
 * JSON parsing failure maps to JSON_EXCEPTION; a missing activity or any other runtime failure
 * maps to ERROR.
 */
package com.tallalin.phonegap.plugin.videoplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerPlugin extends Plugin {

	private static final String TAG = "VideoPlayerPlugin";

	public PluginResult execute(String action, JSONArray args,
			String callbackId) {

		PluginResult result = null;

		try {
			// All three keys are required, because getString and getBoolean throw JSONException
			// when a key is absent. An empty args array also throws here.
			JSONObject options = args.getJSONObject(0);
			String url = options.getString("url");
			String title = options.getString("title");
			boolean debug = options.getBoolean("debug");

			Log.d(TAG, "called with the following action [" + action
					+ "], url [" + url + "], title [" + title + "], debug ["
					+ debug + "]");

			Intent videoPlayer = new Intent(this.webView.getContext(),
					VideoPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(
					"com.tallalin.phonegap.plugin.videoplayer.url", url);
			bundle.putString(
					"com.tallalin.phonegap.plugin.videoplayer.title", title);
			bundle.putBoolean(
					"com.tallalin.phonegap.plugin.videoplayer.debug", debug);

			videoPlayer.putExtras(bundle);
			videoPlayer.setType("video/*");

			cordova.getActivity().startActivity(videoPlayer);
			// NO_RESULT is returned as soon as startActivity returns, so the outcome of playback
			// is never reported.
			result = new PluginResult(PluginResult.Status.NO_RESULT);

		} catch (JSONException e) {
			Log.e("DirectoryListPlugin", "Got JSON Exception "
					+ e.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR);
		} catch (RuntimeException e) {
			Log.e("DirectoryListPlugin", "Unable to start the mediaplayer "
					+ e.getMessage());
			result = new PluginResult(PluginResult.Status.ERROR);
		}

		return result;
	}
}
