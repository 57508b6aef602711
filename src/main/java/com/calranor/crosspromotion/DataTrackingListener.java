package com.calranor.crosspromotion;

import java.util.Map;

/**
 * Receives the tracking events of the cross-promotion components.
 */
public interface DataTrackingListener {

	void onLogEvent(String strEvent);

	void onLogEvent(String strEvent, Map<String, String> parameters);
}
