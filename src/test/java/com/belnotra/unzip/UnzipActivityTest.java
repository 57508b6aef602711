/*
 * Robolectric tests of UnzipActivity under the TestAssets runner, on fake mounted storage with
 * ample free space. They cover unzipping the data, the countdown that starts the APK installer, a
 * failed unzip, leaving the screen early and too little space. prepare, unpackFails, read and sd
 * are static and are reused by UnzipPartsTest.
 */
package com.belnotra.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import uaf.engine.TestAssets;

@RunWith(TestAssets.class)
public class UnzipActivityTest {

	static File sd;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		// Gives the storage a million total, free and available blocks, so the activity's space
		// check passes.
		ShadowStatFs.registerStats(sd, 1000000, 1000000, 1000000);
		// Points the activity's storage path at the fake card.
		UnzipActivity.SD_CARD_PATH = sd.getAbsolutePath();
	}

	/** Starts the screen and waits until its install button shows. */
	static UnzipActivity prepare() throws Exception {
		UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
		// Waits up to 500 rounds of 10 ms and idles the main looper each round, so messages posted
		// by the activity's work get handled.
		for (int i = 0; i < 500 && activity.findViewById(R.id.install).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.install).getVisibility());
		return activity;
	}

	/** Starts the screen with a file where the data's folder goes, so that unpacking fails. */
	static void unpackFails(String folder) throws Exception {
		// A plain file created where the folder should be blocks writing into that folder.
		new File(sd, folder).createNewFile();
		UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
		TextView status = activity.findViewById(R.id.progressBar_inds_tv);
		for (int i = 0; i < 500 && !"游戏资源或者主程序包不存在".equals(status.getText().toString()); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("游戏资源或者主程序包不存在", status.getText().toString());
		// Advancing 31 seconds of looper time runs out the countdown; the screen must then close
		// without starting the installer.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(sd, path).toPath()));
	}

	@Test
	public void dataZipIsUnzippedThenTheCountdownInstalls() throws Exception {
		UnzipActivity activity = prepare();
		assertEquals("from DATA.zip", read("gamedata/a.txt"));
		assertEquals("apk", read("mowanunzip/modpak.apk"));
		assertFalse("an entry that escapes is not written", new File(sd.getParentFile(), "escape.txt").exists());

		// 31 seconds of looper time lets the countdown finish and start the installer on its own.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(sd, "mowanunzip/modpak.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void aPreparedInstallGoesStraightToTheCountdown() throws Exception {
		prepare();
		// The second start shows 100% and does not recreate this file, so it does not unzip again.
		new File(sd, "gamedata/a.txt").delete();
		UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.install).getVisibility());
		assertEquals("100%", ((TextView) activity.findViewById(R.id.progressBar_tv)).getText().toString());
		assertFalse(new File(sd, "gamedata/a.txt").exists());

		activity.findViewById(R.id.install).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// With the APK gone, clicking the button shows the same status text as a failed unzip
		// instead of starting the installer.
		new File(sd, "mowanunzip/modpak.apk").delete();
		activity.findViewById(R.id.install).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("游戏资源或者主程序包不存在", ((TextView) activity.findViewById(R.id.progressBar_inds_tv)).getText().toString());
	}

	@Test
	public void aFailedUnzipIsShownAndClosesTheScreen() throws Exception {
		unpackFails("gamedata");
	}

	@Test
	public void leavingTheScreenStopsTheInstall() throws Exception {
		ActivityController<UnzipActivity> controller = Robolectric.buildActivity(UnzipActivity.class).setup();
		controller.get().finish();
		// Destroying the activity before the copy ends must keep both a later ready message and
		// the countdown from starting the installer.
		controller.pause().stop().destroy();
		// the copy thread's ready message, when the copy ends after the screen is gone
		controller.get().handler.sendEmptyMessage(5);
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void tooLittleSpaceClosesTheScreen() {
		// Ten free and available blocks are too few, so a toast shows and the screen closes within
		// 3 seconds of looper time.
		ShadowStatFs.registerStats(sd, 1000, 10, 10);
		UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
		assertEquals("SD卡资源空间不足，请先释放内存", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}
}
