package com.calranor.uaf.install;

/**
 * What GameInstaller reports while it checks and downloads its packages.
 */
public interface GameInstallerProgressListener {

	void onNoInternetError();

	void onNoFreeSpaceError(int downloadSize);

	void onSdCardError(String errorState);

	void onPackageBegin(GamePackage _pakij, int size);

	void onPackageDownload(GamePackage _pakij, int bytes);

	void onPackageVerify();

	void onPackageUnpack(String file, int bytes);

	void onPackageError(GamePackage _pakij, int errorNumber, int error_sub_no);

	void onPackageDone(GamePackage _pakij);

	void onPackageExist(GamePackage _pakij, boolean check_result);

	void onInstallFinished(boolean bInstallOccured);
}
