/*
 * Repeats the unzip success and failure checks under the TestAssets.Parts runner, where the data
 * to unzip comes in parts.
 */
package com.belnotra.unzip;

import static com.belnotra.unzip.UnzipActivityTest.prepare;
import static com.belnotra.unzip.UnzipActivityTest.read;
import static com.belnotra.unzip.UnzipActivityTest.sd;
import static com.belnotra.unzip.UnzipActivityTest.unpackFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import uaf.engine.TestAssets;

@RunWith(TestAssets.Parts.class)
public class UnzipPartsTest {

	@Test
	public void partsAreJoinedUnzippedAndRemoved() throws Exception {
		// The @Before method of UnzipActivityTest does not run for this class, so setUp is called
		// by hand.
		new UnzipActivityTest().setUp();
		prepare();
		assertEquals("from the parts", read("partsdata/b.txt"));
		assertFalse(new File(sd, "mowanunzip/DATA_1").exists());
		assertFalse(new File(sd, "mowanunzip/DATA_2").exists());
		// Neither the parts nor the zip built from them may remain after a successful unpack.
		assertFalse(new File(sd, "mowanunzip/res.zip").exists());
	}

	@Test
	public void aFailedUnzipOfThePartsIsShown() throws Exception {
		new UnzipActivityTest().setUp();
		unpackFails("partsdata");
	}
}
