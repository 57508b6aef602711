/*
 * Checks three ways the app reads packaged data under the TestAssets runner, which swaps in a test
 * resource apk. GameProperties reads values from resources, StringsLoader reads an XML file by
 * path, and ZipFileContentProvider streams one entry of the expansion zip through a content URI.
 * Each test builds its own inputs, and the provider test writes to shared external storage.
 */
package com.calranor.uaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uaf.engine.TestAssets;

@RunWith(TestAssets.class)
public class GameFilesTest {

	/**
	 * Robolectric's application context, through which every test reads resources or paths.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void gamePropertiesReadsRawGame() {
		GameProperties properties = new GameProperties(context);
		assertEquals("Adventure", properties.getProperty(GameProperties.APP_NAME));
		assertTrue(properties.getBooleanProperty(GameProperties.MAGNET_NAME));
		assertFalse(properties.getBooleanProperty(GameProperties.AMAZON_VERSION_NAME));
		assertNull(properties.getProperty(GameProperties.PUSHWOOSH_NAME));
		assertFalse(properties.getBooleanProperty(GameProperties.PUSHWOOSH_NAME));
		// An integer property with no value reads as -1, and a property that is absent reads as
		// null and as false.
		assertEquals(-1, properties.getIntegerProperty(GameProperties.LAUNCHES_UNTIL_PROMPT));
	}

	/**
	 * The mcc999 qualifier selects the alternate resource values, where DAYS_UNTIL_PROMPT is 3.
	 */
	@Test
	@Config(qualifiers = "mcc999")
	public void gamePropertiesReadsAnInteger() {
		assertEquals(3, new GameProperties(context).getIntegerProperty(GameProperties.DAYS_UNTIL_PROMPT));
	}

	@Test
	public void stringsLoaderFindsTextById() throws Exception {
		File file = new File(context.getCacheDir(), "strings.xml");
		try (FileWriter out = new FileWriter(file)) {
			out.write("<resources><string name=\"empty\"/><string name=\"hello\">Hello</string></resources>");
		}
		StringsLoader loader = new StringsLoader(file.getPath());
		assertEquals("Hello", loader.getString("hello"));
		// A string element with no text gives the same fallback as a name that isn't in the file,
		// and so does a path to a file that doesn't exist.
		assertEquals("Error loading ", loader.getString("empty"));
		assertEquals("Error loading ", loader.getString("unknown"));
		assertEquals("Error loading ", new StringsLoader(file.getPath() + ".missing").getString("hello"));
	}

	@Test
	public void providerServesAnEntryOfTheObbZip() throws Exception {
		// The provider opens main.obb under Android/obb/<package> on external storage, so the zip
		// is written there first.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName() + "/main.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("data/level1.txt"));
			zip.write("level one".getBytes());
		}
		Robolectric.setupContentProvider(ZipFileContentProvider.class,
				"com.calranor.adventure.valiant_hearts.provider.ZipFileContentProvider");
		// The URI path after the authority names the zip entry, here data/level1.txt.
		Uri uri = Uri.parse("content://com.calranor.adventure.valiant_hearts.provider.ZipFileContentProvider/data/level1.txt");
		// AutoCloseInputStream closes the file descriptor when the stream closes.
		try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
				context.getContentResolver().openFileDescriptor(uri, "r"))) {
			assertEquals("level one", new String(in.readAllBytes()));
		}
	}
}
