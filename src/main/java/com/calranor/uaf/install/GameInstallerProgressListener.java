/*
 * onInstallFinished arrives on the UI thread through onPostExecute, onSdCardError on whichever
 * thread calls checkSdCard, and the others on the task's worker thread.
 */
package com.calranor.uaf.install;

/**
 * What GameInstaller reports while it checks and downloads its packages.
 */
public interface GameInstallerProgressListener {

	void onNoInternetError();

	void onNoFreeSpaceError(int downloadSize);

	void onSdCardError(String errorState);

	void onPackageBegin(GamePackage _gamePackage, int size);

	void onPackageDownload(GamePackage _gamePackage, int bytes);

	void onPackageVerify();

	void onPackageUnpack(String file, int bytes);

	/**
	 * error_sub_no is the HTTP status when a download got one, otherwise 0.
	 */
	void onPackageError(GamePackage _gamePackage, int errorNumber, int error_sub_no);

	void onPackageDone(GamePackage _gamePackage);

	void onPackageExist(GamePackage _gamePackage, boolean check_result);

	void onInstallFinished(boolean bInstallOccured);
}
