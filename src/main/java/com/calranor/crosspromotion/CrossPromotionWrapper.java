/*
 * Static front for the cross-promotion features that keeps the current activity, URLs, listener
 * and badge settings in static fields. Web news goes through WebNews, urgent news opens
 * WebNewsActivity with a URL picked by screen size, and the badge is a view added over the current
 * activity. setCurrentActivity must come first, since init hands that activity to
 * WebNews.createInstance and the show and hide methods use it. init then comes before the methods
 * that call WebNews.getInstance(). Badge changes run on the UI thread through runOnUiThread.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Sets up the cross-promotion components for the current activity: web news (WebNews), urgent
 * news (a WebNewsActivity on its URL) and the info badge (a view over the current activity).
 */
public class CrossPromotionWrapper {

	private static CrossPromotionWrapper instance;
	private static Activity currentActivity;
	private static DataTrackingListener dataTrackingListener;
	private static String urgentNewsURL;
	private static String urgentNewsHdURL;
	private static String infoBadgeURL;
	private static String infoBadgeHdURL;
	/** corner (1 top left, 2 top right, 3 bottom right, 4 bottom left), x, y, width, height */
	private static int[] infoBadgeParameters = new int[5];
	private static View infoBadge;

	/**
	 * Creates the single instance on the first call and returns that same one afterwards.
	 */
	public static CrossPromotionWrapper getInstance() {
		if (instance == null) {
			instance = new CrossPromotionWrapper();
		}
		return instance;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void setDataTrackingListener(DataTrackingListener listener) {
		dataTrackingListener = listener;
	}

	/**
	 * Set the listener before this call, because it is copied to WebNews here and later changes to
	 * the static field do not reach it.
	 */
	public void init() {
		WebNews.createInstance(currentActivity, null);
		WebNews.getInstance().dataTrackingListener = dataTrackingListener;
	}

	public static void setURL(String webNews, String urgentNews, String urgentNewsHd, String infoBadge, String infoBadgeHd) {
		WebNews.getInstance().setURL(webNews);
		urgentNewsURL = urgentNews;
		urgentNewsHdURL = urgentNewsHd;
		infoBadgeURL = infoBadge;
		infoBadgeHdURL = infoBadgeHd;
	}

	/** The intervals are in milliseconds. */
	public static void setUpdateTimeInterval(long webNews, long urgentNews, long infoBadge) {
		// Integer division drops the remainder, so 1999 ms becomes 1 second and 90000 ms becomes
		// 90.
		WebNews.getInstance().setMinimumUpdateIntervalSeconds(webNews / 1000);
	}

	public static void startComponents(boolean urgentNews, boolean infoBadge, boolean webNews) {
		if (webNews) {
			WebNews.getInstance().startComponent();
		}
	}

	public static void setInfoBadgeParameters(int corner, int x, int y, int width, int height) {
		infoBadgeParameters = new int[] {corner, x, y, width, height};
	}

	public static void showWebNewsDialog() {
		WebNews.getInstance().showWebNewsDialog();
	}

	public static void showUrgentNewsDialog() {
		// The masked size is 1 for small, 2 for normal, 3 for large and 4 for extra large, so
		// large and extra-large screens get the HD URL.
		boolean large = (currentActivity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Intent intent = new Intent(currentActivity, WebNewsActivity.class);
		intent.putExtra("URL", large ? urgentNewsHdURL : urgentNewsURL);
		currentActivity.startActivity(intent);
	}

	/** Shows the badge over the current activity while WebNews has news that was not shown. */
	public static void showInfoBadge() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A badge already on screen is not added twice, and no badge shows while WebNews
				// reports nothing new.
				if (infoBadge != null || !WebNews.getInstance().hasNewWebNews()) {
					return;
				}
				TextView badge = new TextView(currentActivity);
				badge.setText("NEW");
				badge.setTextColor(Color.WHITE);
				badge.setBackgroundColor(Color.RED);
				int corner = infoBadgeParameters[0];
				// A width or height of zero or less falls back to wrapping the text. Corner 2
				// gives top right, 3 bottom right and 4 bottom left, and 1 or any other value
				// gives top left.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						infoBadgeParameters[3] > 0 ? infoBadgeParameters[3] : ViewGroup.LayoutParams.WRAP_CONTENT,
						infoBadgeParameters[4] > 0 ? infoBadgeParameters[4] : ViewGroup.LayoutParams.WRAP_CONTENT,
						(corner >= 3 ? Gravity.BOTTOM : Gravity.TOP) | (corner == 2 || corner == 3 ? Gravity.RIGHT : Gravity.LEFT));
				// x sets both side margins and y both vertical margins, so the offset counts from
				// whichever edges the gravity picks. {3, 10, 20, 0, 0} puts the badge 10 px from
				// the right and 20 px from the bottom.
				params.setMargins(infoBadgeParameters[1], infoBadgeParameters[2], infoBadgeParameters[1], infoBadgeParameters[2]);
				currentActivity.addContentView(badge, params);
				infoBadge = badge;
			}
		});
	}

	public static void hideInfoBadge() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (infoBadge != null) {
					((ViewGroup) infoBadge.getParent()).removeView(infoBadge);
					infoBadge = null;
				}
			}
		});
	}
}
