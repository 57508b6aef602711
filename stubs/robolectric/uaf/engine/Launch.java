/*
 * The start under Robolectric, this project's host here: builds the activity named by
 * -Dactivity, lets it run for -Dseconds (default 5) of screen time, and prints its views, dialogs,
 * toasts and the screens it started, with the log on the way (the engine stand-in's lines are
 * tagged "uaf").
 *   mvn -q test -Dtest=Launch -Dactivity=com.calranor.uaf.GameActivity -Dzip=/path/to/pack.zip
 * -Dzip is copied where the store puts the expansion pack (Android/obb/<package>/<file name>).
 */
package uaf.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.uaf.GameProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Marks fake external storage as mounted and registers its size, and copies any -Dzip file into
 * the obb folder under the file name GameProperties holds for MAIN_PACKAGE_FILE_NAME. It then
 * advances the main looper one simulated second per 200 ms of real sleep, and prints the decor
 * view tree one indented line per view.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(sd, 4000000, 4000000, 4000000);
		String zip = System.getProperty("zip");
		if (zip != null) {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			File obb = new File(sd, "Android/obb/" + pkg + "/"
					+ new GameProperties(RuntimeEnvironment.getApplication()).getProperty(GameProperties.MAIN_PACKAGE_FILE_NAME));
			obb.getParentFile().mkdirs();
			Files.copy(new File(zip).toPath(), obb.toPath());
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(System.getProperty("activity"));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		for (int i = 0; i < Integer.getInteger("seconds", 5); i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		System.out.println("== " + type.getName());
		print(activity.getWindow().getDecorView(), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		}
		System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("== started: " + next);
		}
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view.getVisibility() != View.VISIBLE) {
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ProgressBar) {
			line.append(" progress ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
