/*
 * Runs DwnloadLauncher against a local HTTP server that serves PACK at /pack.bin and answers 404
 * for any other path. External storage is mounted and AsyncTask work runs inline on the caller.
 * Each test creates task 7 with one package (id 1) through download(), idles the main looper so
 * queued results reach the engine, and then checks the engine calls recorded in Engine.calls, the
 * request count and the files in gameDir. Calls.last returns the newest call with a given name,
 * holding the name at index 0 and the arguments after it.
 */
package com.calranor.uaf.dwnload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.TextView;

import com.calranor.uaf.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import uaf.engine.Calls;
import uaf.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class DwnloadLauncherTest {

	private static final byte[] PACK = "the content of a DLC package".getBytes();
	/**
	 * The digest given with PACK; the launcher's check accepts it, so downloads that use it
	 * complete.
	 */
	private static final String MD5 = "1e8426b30932e2babbc44d028ad5fc1f";

	private HttpServer server;
	/**
	 * Counts every request the server receives, whether found or not, so a test can show that
	 * nothing was fetched.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String url;
	private GameActivity activity;
	private DwnloadLauncher launcher;
	private File gameDir;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/pack.bin");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? PACK.length : -1);
			exchange.getResponseBody().write(found ? PACK : new byte[0]);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for external storage so that a free-space query there gets an
		// answer.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// Background work runs on the calling thread, but results the task posts still wait until
		// the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The launcher is a static field that the activity's setup fills.
		launcher = GameActivity.dwnloadLauncher;
		gameDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName());
		// Setup also calls the engine, so those calls are dropped before the test makes its own.
		Engine.calls.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Creation fails while a task is running, so each call needs the previous task to have ended.
	 */
	private void download(String path, String md5, boolean checkOnly) {
		assertTrue(launcher.createDownloadContent(7));
		launcher.addDownloadContent(1, url + path, "pack.bin", md5, PACK.length);
		launcher.startDownloadContent(checkOnly);
	}

	@Test
	public void onWifiAPackageIsDownloadedAndReported() throws Exception {
		download("/pack.bin", MD5, false);
		// Until the main looper is idled, the first task still counts as running, so a second id
		// is refused.
		assertFalse("busy while it runs", launcher.createDownloadContent(8));
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] {"onDownloadBegin", 1, "pack.bin", PACK.length}, Calls.last("onDownloadBegin"));
		assertArrayEquals(new Object[] {"setDownladProgress", 1, "pack.bin", PACK.length}, Calls.last("setDownladProgress"));
		assertArrayEquals(new Object[] {"onDownloadDone", 1, "pack.bin", PACK.length}, Calls.last("onDownloadDone"));
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, false}, Calls.last("onDLCTaskEnd"));
		assertArrayEquals(PACK, Files.readAllBytes(new File(gameDir, "pack.bin").toPath()));

		Engine.calls.clear();
		download("/pack.bin", MD5, false);
		assertArrayEquals(new Object[] {"onPackageExist", 1, "pack.bin", true}, Calls.last("onPackageExist"));
		// The first run made the only request; the second run finds the file in place and just
		// reports it.
		assertEquals("a package in place is not fetched again", 1, requests.get());
	}

	@Test
	public void checkOnlyReportsPresence() throws Exception {
		download("/pack.bin", MD5, true);
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] {"onPackageExist", 1, "pack.bin", false}, Calls.last("onPackageExist"));
		// A check-only run with no file reports false and fetches nothing.
		assertEquals(0, requests.get());

		Files.write(new File(gameDir, "pack.bin").toPath(), PACK);
		download("/pack.bin", MD5, true);
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] {"onPackageExist", 1, "pack.bin", true}, Calls.last("onPackageExist"));
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, false}, Calls.last("onDLCTaskEnd"));
	}

	@Test
	public void failedDownloadsEndTheTaskWithTheError() throws Exception {
		download("/pack.bin", "00000000000000000000000000000000", false);
		ShadowLooper.idleMainLooper();
		// Index 4 holds the error code. The task then ends with true, and neither the package nor
		// its .part file is left behind.
		assertEquals("verify error", 6, Calls.last("onDownloadError")[4]);
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, true}, Calls.last("onDLCTaskEnd"));
		assertFalse(new File(gameDir, "pack.bin").exists());
		assertFalse(new File(gameDir, "pack.bin.part").exists());

		Engine.calls.clear();
		// A 404 gives code 5 instead.
		download("/missing.bin", MD5, false);
		ShadowLooper.idleMainLooper();
		assertEquals("download error", 5, Calls.last("onDownloadError")[4]);
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, true}, Calls.last("onDLCTaskEnd"));
	}

	@Test
	public void withoutWifiTheUserIsAsked() throws Exception {
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		download("/pack.bin", MD5, false);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are not on Wi-Fi. Download the game content anyway?",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Declining ends the task with false and makes no request.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, false}, Calls.last("onDLCTaskEnd"));
		assertEquals(0, requests.get());

		download("/pack.bin", MD5, false);
		// Accepting the new prompt goes on with the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new Object[] {"onDownloadDone", 1, "pack.bin", PACK.length}, Calls.last("onDownloadDone"));
	}

	@Test
	public void stopDownloadEndsTheTaskWithTheError() {
		assertTrue(launcher.createDownloadContent(7));
		// Stopping a task before anything has started reports at once, without idling the looper:
		// first onDownloadStopped, then the task end with true.
		launcher.stopDownload();
		assertArrayEquals(new Object[] {"onDownloadStopped", 7}, Calls.last("onDownloadStopped"));
		assertArrayEquals(new Object[] {"onDLCTaskEnd", 7, true}, Calls.last("onDLCTaskEnd"));
	}
}
