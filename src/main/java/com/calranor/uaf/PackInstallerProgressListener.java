package com.calranor.uaf;

/**
 * What PackInstaller reports while it installs the expansion pack.
 */
public interface PackInstallerProgressListener {

	void onPackageBegin(String packagename, int size);

	void onPackageDownload(int bytes);

	void onPackageUnpack(String file, int percent);

	void onPackageError(String packagename, int errorNumber);

	void onSdCardError(String state);

	void onInstallFinished(boolean bInstallOccured);
}
