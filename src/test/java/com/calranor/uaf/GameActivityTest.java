/*
 * Robolectric tests of GameActivity under the TestAssets runner, with recorded engine calls. They
 * build the expansion pack as a zip in the obb folder and start the activity. They then check the
 * unpacked files, the reported errors, the engine calls the activity forwards and the three
 * buttons of the rating prompt.
 */
package com.calranor.uaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uaf.engine.Calls;
import uaf.engine.Engine;
import uaf.engine.TestAssets;

@RunWith(TestAssets.class)
public class GameActivityTest {

	private File gameDir;

	@Before
	public void setUp() {
		// Clears the recorded calls so that Calls.last only sees this test's engine calls.
		Engine.calls.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs AsyncTask background work on the calling thread, so an install started in onCreate
		// can finish inside setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The folder where the test expects the pack to be unpacked and where initNativeEngine
		// should point.
		gameDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.calranor.adventure.valiant_hearts");
	}

	private void placeExpansionPack(String... entries) throws Exception {
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.calranor.adventure.valiant_hearts/main.1.com.calranor.adventure.valiant_hearts.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry's content is its own name, so a file's text tells which entry wrote
				// it.
				zip.write(entry.getBytes());
			}
		}
	}

	private static ActivityController<GameActivity> start() {
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	private static AlertDialog rateDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The rating prompt is the dialog that is showing and is not the install progress
			// dialog.
			if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void startUnpacksTheExpansionPackAndStartsTheEngine() throws Exception {
		placeExpansionPack("levels/", "levels/l1.txt", "readme.txt", "music/m1.txt");
		start();
		assertEquals("levels/l1.txt", new String(Files.readAllBytes(new File(gameDir, "levels/l1.txt").toPath())));
		assertTrue("a folder without its own entry is made", new File(gameDir, "music/m1.txt").isFile());
		assertTrue(new File(gameDir, "readme.txt").isFile());
		// After a successful unpack the test expects .nomedia in the levels folder and the install
		// file at the top.
		assertTrue(new File(gameDir, "levels/.nomedia").isFile());
		assertTrue(new File(gameDir, "install.49133c98").isFile());
		assertNotNull(Calls.last("InitGlobal"));
		// Index 0 of a recorded call is its name, so index 1 is the first argument, here the game
		// directory.
		assertEquals(gameDir.getPath(), Calls.last("initNativeEngine")[1]);

		new File(gameDir, "readme.txt").delete();
		start();
		assertFalse("an installed pack is not unpacked again", new File(gameDir, "readme.txt").exists());
	}

	@Test
	public void unpackErrorsAreShown() throws Exception {
		start();
		// With no pack in place the install reports error 3, and the toast shows it.
		assertEquals("Installing main.1.com.calranor.adventure.valiant_hearts.obb failed (error 3)", ShadowToast.getTextOfLatestToast());

		placeExpansionPack("../escape.txt");
		start();
		assertFalse(new File(gameDir.getParentFile(), "escape.txt").exists());
		// An entry that reaches outside the game directory fails the install, so neither that file
		// nor the install file is written.
		assertFalse(new File(gameDir, "install.49133c98").exists());
	}

	@Test
	public void noSdCardIsShown() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		assertEquals("The SD card is not available (removed)", ShadowToast.getTextOfLatestToast());
		// Without storage the engine is never started.
		assertNull(Calls.last("initNativeEngine"));
	}

	@Test
	public void theRunningGameGetsItsEvents() throws Exception {
		placeExpansionPack("readme.txt");
		ActivityController<GameActivity> controller = start();
		GameActivity activity = controller.get();
		GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The renderer is read from the private field of GLSurfaceView so the test can call it
		// without a GL thread.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		// 1 is the portrait value of Configuration.orientation, which the renderer passes through.
		assertArrayEquals(new Object[] {"init", 800, 480, "", 1, false, true, true, 0}, Calls.last("init"));
		assertNotNull(Calls.last("step"));

		controller.pause().resume();
		assertNotNull(Calls.last("pause"));
		assertNotNull(Calls.last("resume"));
		activity.onBackPressed();
		assertNotNull(Calls.last("setDeviceBackPressed"));
		// A down event at (10, 20) reaches touch as one call with those floats.
		activity.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertEquals(10f, Calls.last("touch")[1]);
		assertEquals(20f, Calls.last("touch")[2]);
		Intent data = new Intent();
		activity.onActivityResult(3, 4, data);
		// Request code 3 and result code 4 arrive swapped, because the activity passes the result
		// code first.
		assertArrayEquals(new Object[] {"onActivityResult", 4, 3, data}, Calls.last("onActivityResult"));
		controller.destroy();
		assertNotNull(Calls.last("exitsystem"));
	}

	@Test
	public void noThanksStopsTheRatingPrompt() {
		GameActivity activity = start().get();
		rateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// No thanks stores dontshowagain in the apprater preferences, and the next start then
		// shows no prompt.
		assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
		// Forgets earlier dialogs so that rateDialog only sees what the next start shows.
		ShadowDialog.reset();
		start();
		assertNull(rateDialog());
	}

	@Test
	public void remindMeLaterPromptsAgain() {
		GameActivity activity = start().get();
		rateDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// Remind me later leaves the flag unset, so the next start prompts again.
		assertFalse(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
		ShadowDialog.reset();
		start();
		assertNotNull(rateDialog());
	}

	@Test
	public void rateOpensTheStore() {
		GameActivity activity = start().get();
		rateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Rate opens the market: details link for the app's package.
		assertEquals("market://details?id=com.calranor.adventure.valiant_hearts",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * With the mcc999 qualifier the rate button opens an http page instead of a market: link.
	 */
	@Test
	@Config(qualifiers = "mcc999")
	public void rateOpensAmazonOnTheAmazonBuild() {
		GameActivity activity = start().get();
		rateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://www.amazon.com/"));
	}
}
