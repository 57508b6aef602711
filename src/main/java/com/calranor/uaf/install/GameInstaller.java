/*
 * Downloads game packages into the game directory that PackInstaller uses and checks each one by
 * size and MD5. Callers add packages with addPackage and then execute the task. "CheckOnly" only
 * reports whether each package is present. Any other call checks the network and free space, then
 * downloads the missing packages in order, verifying each one and unpacking it when asked. Each
 * step reaches the listener, and onPostExecute passes on a result that is true only when this run
 * installed at least one package.
 */
package com.calranor.uaf.install;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.calranor.uaf.PackInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * AsyncTask that checks and downloads game packages into the game directory that PackInstaller
 * fills. execute("CheckOnly") only reports which packages are present; execute(null) downloads,
 * verifies and, when asked, unpacks the missing ones. Every step goes to the listener.
 */
public class GameInstaller extends AsyncTask<String, Void, Boolean> {

	private final Context context;
	private final GameInstallerProgressListener listener;
	private final String gameDirectory;
	private final Vector<GamePackage> packages = new Vector<GamePackage>();

	public GameInstaller(Context _context, GameInstallerProgressListener _listener) {
		context = _context;
		listener = _listener;
		// The directory is fixed when the task is built.
		gameDirectory = PackInstaller.getGameDirectory(context);
	}

	public void createRequiredDirectories() {
		PackInstaller.createInstallationDirectories(context);
	}

	public GamePackage addPackage(String name, String fileName, int size, String url, String md5, boolean unpack) {
		GamePackage gamePackage = new GamePackage(name, fileName, size, url, md5, unpack);
		packages.add(gamePackage);
		return gamePackage;
	}

	public int getPackagesNb() {
		return packages.size();
	}

	public GamePackage getPackageByIndex(int index) {
		return packages.get(index);
	}

	/** False, after onSdCardError, unless the external storage is mounted. */
	public boolean checkSdCard() {
		if (PackInstaller.s_checkSdCardState()) {
			return true;
		}
		listener.onSdCardError(Environment.getExternalStorageState());
		return false;
	}

	/** True when every package's file is in the game directory with its size and MD5. */
	public boolean checkGameInstallation() {
		// Stops at the first package that is absent or differs; with no packages it returns true.
		for (GamePackage gamePackage : packages) {
			if (!isInstalled(gamePackage)) {
				return false;
			}
		}
		return true;
	}

	private boolean isInstalled(GamePackage gamePackage) {
		File file = new File(gameDirectory, gamePackage.getFileName());
		// The whole file is hashed only when it exists with the right size, since && stops at the
		// first false check.
		return file.isFile() && file.length() == gamePackage.getSize() && gamePackage.getMd5().equalsIgnoreCase(md5(file));
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (params != null && params.length > 0 && "CheckOnly".equals(params[0])) {
			for (GamePackage gamePackage : packages) {
				listener.onPackageExist(gamePackage, isInstalled(gamePackage));
			}
			// A check run reports false to onInstallFinished because it installs nothing.
			return false;
		}
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.onNoInternetError();
			return false;
		}
		Vector<GamePackage> missing = new Vector<GamePackage>();
		// Only missing packages count: sizes of 3000 and 5000 ask for 8000 bytes of free space.
		long needed = 0;
		for (GamePackage gamePackage : packages) {
			if (!isInstalled(gamePackage)) {
				missing.add(gamePackage);
				needed += gamePackage.getSize();
			}
		}
		if (!PackInstaller.isSpaceAvailableBytes((int) needed)) {
			listener.onNoFreeSpaceError((int) needed);
			return false;
		}
		boolean installed = false;
		for (GamePackage gamePackage : packages) {
			if (isCancelled()) {
				// A cancelled task returns here, but AsyncTask then calls onCancelled instead of
				// onPostExecute, so onInstallFinished is not reported.
				return installed;
			}
			if (!missing.contains(gamePackage)) {
				listener.onPackageExist(gamePackage, true);
			} else if (install(gamePackage)) {
				installed = true;
			} else {
				// The first failed package ends the run, and the result still tells whether
				// earlier packages were installed.
				return installed;
			}
		}
		return installed;
	}

	@Override
	protected void onPostExecute(Boolean installed) {
		listener.onInstallFinished(installed);
	}

	/**
	 * Downloads into a ".part" file that only becomes the package's file once its MD5 matches,
	 * so a failed or cancelled download leaves nothing that looks installed.
	 */
	private boolean install(GamePackage gamePackage) {
		listener.onPackageBegin(gamePackage, gamePackage.getSize());
		File file = new File(gameDirectory, gamePackage.getFileName());
		File part = new File(file.getPath() + ".part");
		// status stays 0 when no response arrives, so the error's sub-number is the HTTP status,
		// such as 404, only when the server answered.
		int status = 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(gamePackage.getUrl()).openConnection();
			// Both limits are 20 seconds; the read limit applies to each wait for data, not to the
			// whole download.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[64 * 1024];
				int total = 0;
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled()) {
						throw new IOException("cancelled");
					}
					out.write(buffer, 0, count);
					total += count;
					// total is the running count: reads of 65536 and then 1000 bytes report 65536,
					// then 66536.
					listener.onPackageDownload(gamePackage, total);
				}
			}
		} catch (IOException e) {
			part.delete();
			// A cancel is not reported as a download error.
			if (!isCancelled()) {
				listener.onPackageError(gamePackage, PackInstaller.PACKINSTALLER_ERROR_DOWNLOAD, status);
			}
			return false;
		}
		listener.onPackageVerify();
		// A failed rename is also reported as a verify error, and the partial file is removed in
		// either case.
		if (!gamePackage.getMd5().equalsIgnoreCase(md5(part)) || !part.renameTo(file)) {
			part.delete();
			listener.onPackageError(gamePackage, PackInstaller.PACKINSTALLER_ERROR_VERIFY, 0);
			return false;
		}
		if (gamePackage.isUnpack() && !unpack(file)) {
			listener.onPackageError(gamePackage, PackInstaller.PACKINSTALLER_ERROR_UNPACK, 0);
			return false;
		}
		listener.onPackageDone(gamePackage);
		return true;
	}

	/** Unpacks a downloaded zip into the game directory; an entry that escapes it fails. */
	private boolean unpack(File zip) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			int total = 0;
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File target = PackInstaller.resolveEntry(gameDirectory, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Creates the folders that have no entry of their own in the zip.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[64 * 1024];
					for (int count; (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
						total += count;
					}
				}
				// total runs across all entries, so files of 100 and 50 bytes report 100, then
				// 150. Folder entries report nothing.
				listener.onPackageUnpack(entry.getName(), total);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String md5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			for (int count; (count = in.read(buffer)) != -1; ) {
				digest.update(buffer, 0, count);
			}
			// BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32
			// lowercase digits so leading zero bytes are kept. Comparisons use equalsIgnoreCase,
			// so expected hashes in uppercase also match.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}
}
