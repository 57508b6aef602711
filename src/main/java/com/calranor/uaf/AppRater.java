/*
 * Decides on each launch whether to show a rate-this-app dialog, counting launches and recording
 * the first launch time in the private preferences file "apprater". Once the user chooses either
 * to rate or to decline, the dontshowagain flag ends all later checks, while the neutral button
 * only dismisses. With both thresholds at 0, the dialog appears on every launch until that flag is
 * set.
 */
package com.calranor.uaf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRater {
	private final static String APP_PNAME = "com.facebook.katana";// Package Name
	private final static int DAYS_UNTIL_PROMPT = 0;// Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 0;// Min number of launches

	/**
	 * Editor from the latest app_launched call; the dialog buttons write through the editor they
	 * were given.
	 */
	public static SharedPreferences.Editor editor;

	public static void app_launched(Context mContext, String app_name) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		editor = prefs.edit();

		// Get 'opened app' count, and increase by 1
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		Log.i("launch_count = ", "" + launch_count);
		Log.i("date_firstLaunch = ", "" + date_firstLaunch);
		// A stored 0 means no first launch has been recorded yet, so the current time is saved.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The day threshold is converted to milliseconds; with 0 days, the test passes at
			// once.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor, app_name);
			}
		}

		// show() returns at once, so the launch count and first-launch time are committed whether
		// or not the user answers.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final String app_name) {
		final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setTitle("Rate " + app_name);

		alertDialog.setMessage("If you enjoy using " + app_name + ", please take a moment to rate it. Thanks for your support!");

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				alertDialog.dismiss();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Rate Valiant Heart",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A true value for this property opens an alternate store's web page;
						// otherwise the market link for this package opens.
						if (new GameProperties(mContext).getBooleanProperty(GameProperties.AMAZON_VERSION_NAME)) {
							// Amazon AppStore
							Intent viewIntent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/Ubisoft-Rayman-Jungle-Run/dp/B009D0LBRO/ref=sr_1_1?ie=UTF8&qid=1411729281&sr=8-1&keywords=rayman"));
							mContext.startActivity(viewIntent);
						}
						else
						{
							// Google play
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ mContext.getPackageName())));
						}

						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Remind me later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}
}
