package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.util.Log;

import com.calranor.uaf.GameActivity;

public class Utils {

	/**
	 * Logs at a level: 0 debug, 1 info, 2 warning, 3 and above error.
	 */
	public static void LogT(String tag, int level, String message) {
		Log.println(Math.min(Log.DEBUG + level, Log.ERROR), tag, message);
	}

	public static Activity GetGameActivity() {
		return GameActivity.instance;
	}
}
