package com.calranor.crosspromotion;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Vector;

/**
 * Base of the news components: the context they run in, how often news was shown, and where
 * their tracking events go.
 */
public abstract class NewsManagerBase {

	protected Context context;
	protected int m_counter = 0;
	protected DataTrackingListener dataTrackingListener;

	public NewsManagerBase(Context _context, String uiResource) {
		context = _context;
	}

	/** True unless the system reports low memory. */
	public boolean isMemoryCriteriaSatisfied(Context _context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		return !memoryInfo.lowMemory;
	}

	abstract void downloadingCompleted(boolean isCompleted, Vector<Integer> pIdVector);
}
