/*
 * Stand-in for the Flurry analytics service, which is not rebuilt: it logs each event and keeps
 * it, so that a run or a test can see what was sent.
 */
package com.flurry.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** Every event, in order, with its parameters when it has any. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onEvent(String eventId) {
		events.add(eventId);
		Log.i("FlurryAgent", eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + " " + parameters);
		Log.i("FlurryAgent", eventId + " " + parameters);
	}
}
