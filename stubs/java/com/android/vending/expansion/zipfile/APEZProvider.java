/*
 * Stand-in for the expansion-zip library's APEZProvider, which no registry serves: a small
 * ContentProvider that opens the entry named by a content URI's path from the zip files in the
 * app's obb folder (Android/obb/<package>/) and answers nothing for the rest.
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class APEZProvider extends ContentProvider {

	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getPath().substring(1);
		File[] zips = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + getContext().getPackageName()).listFiles();
		for (File zip : zips == null ? new File[0] : zips) {
			try (ZipFile zf = new ZipFile(zip)) {
				ZipEntry entry = zf.getEntry(name);
				if (entry == null || entry.isDirectory()) {
					continue;
				}
				File out = new File(getContext().getCacheDir(), "apez-" + name.replace('/', '_'));
				try (InputStream in = zf.getInputStream(entry)) {
					Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				// not a zip file: try the next one
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
