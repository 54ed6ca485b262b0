/*
 * Stand-in for Flurry's analytics agent (the served SDK lacks the calls that the app makes): it
 * sends nothing, it logs and keeps what it was told, the open sessions, the events and the timed
 * events that are still running.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static final List<Context> sessions = new ArrayList<Context>();
	/** Each event as its id, followed by its parameters where it has some. */
	public static final List<String> events = new ArrayList<String>();
	public static final Set<String> timedEvents = new HashSet<String>();

	private static boolean logEnabled = true;
	private static boolean logEvents = true;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void onStartSession(Context context, String apiKey) {
		sessions.add(context);
		log("session started for " + apiKey);
	}

	public static void onEndSession(Context context) {
		sessions.remove(context);
		log("session ended");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (logEvents) {
			events.add(parameters == null ? eventId : eventId + " " + parameters);
			if (timed) {
				timedEvents.add(eventId);
			}
			log("event " + events.get(events.size() - 1));
		}
	}

	public static void endTimedEvent(String eventId) {
		timedEvents.remove(eventId);
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.i(TAG, message);
		}
	}
}
