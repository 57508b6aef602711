package com.calranor.uaf.dwnload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calranor.adventure.valiant_hearts.R;
import com.calranor.uaf.GameActivity;
import com.calranor.uaf.UAFJNILib;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.install.GameInstallerProgressListener;
import com.calranor.uaf.install.GamePackage;

/**
 * Class launching game content download and installation
 */
public class DwnloadLauncher implements GameInstallerProgressListener {
	/**
	 * Class name for debug
	 */
	private static final String	class_tag = "DwnloadLauncher";

	/**
	 * Installer handling the current DLC download
	 */
	private GameInstaller gameInstaller = null;
	
	/**
	 * DLC ID
	 */
	private int m_dlc_id;

	/**
	 * Flag telling that an installer is running
	 */
	private boolean bInstallerRunning = false;
		
	/**
	 * Flag telling that an error occured when downloading a package
	 */
	private boolean mErrorOcurred;
	
	/**
	 * size of the downloaded package in bytes
	 */
	private int packageSize;
	/**
	 * Last byte count from onPackageDownload, reset to 0 when each package begins, and reported by
	 * the error and done callbacks.
	 */
	private int mReceivedSize;

	GameActivity main_activity = null; 
	
	/**
	 * Constructor
	 * @param context Application presentation layer reference
	 */
	public DwnloadLauncher(Activity context)
	{
		// The context must be a GameActivity, or the cast throws ClassCastException.
		main_activity = (GameActivity)context;
		
		// Load some properties
		loadProperties();
	}

	/**
	 * Method of reading application properties
	 */
	private void loadProperties() {
	}

	/**
	 * Create download content. Should be call first.
	 * 
	 * @param _dlc_id - ID
	 * @return boolean true for ready, false for buzzy downloader
	 */
	public boolean createDownloadContent(int _dlc_id) {
		// If installer is NOT running
		if (bInstallerRunning == false) {
			// A new installer replaces any earlier one that has not started, so packages added
			// before this call are dropped.
			m_dlc_id = _dlc_id;
			gameInstaller = new GameInstaller(main_activity, this);
			gameInstaller.createRequiredDirectories();
			return true;
		} else {
			Log.e(DwnloadLauncher.class_tag, "PackageDownloader is buzzy !!!");
			return false;
		}
	}
	
	/**
	 * Add a not yet available package.
	 *
	 * @param _file_id - download ID of the package
	 */
	public void addDownloadContent(int _file_id, String dwnldurl, String filename, String filemd5, int filesize) {
		// Packages are only accepted after createDownloadContent and before the download starts. A
		// null URL is skipped silently.
		if (gameInstaller == null || bInstallerRunning) {
			Log.e(DwnloadLauncher.class_tag, "PackageDownloader is buzzy !!!");
			return;
		}
		if (dwnldurl!=null) {
			GamePackage gamePackage = gameInstaller.addPackage(filename, filename, filesize, dwnldurl, filemd5, false);
			// This id is the one every native callback reports for the package.
			gamePackage.setDownloadId(_file_id);
		}
	}
	
	/**
	 * Start launch download presence check and download of missing packages 
	 */
	public void startDownloadContent(boolean _checkonly) {
		// If there are no packages, or the installer is missing or running, the installer is
		// discarded and native code gets no onDLCTaskEnd.
		if ((gameInstaller != null) && (bInstallerRunning == false)) {
			if (gameInstaller.getPackagesNb() > 0) {
				launchPackageDownload(_checkonly);
			} else {
				bInstallerRunning = false;
		        gameInstaller = null;
		        System.gc();
			}
		} else {
			bInstallerRunning = false;
	        gameInstaller = null;
	        System.gc();
		}
	}

	/**
	 * Launch package download
	 * @param _checkonly_action 
	 */
	private void launchPackageDownload(final boolean _checkonly_action)
	{	
		// Reset for each launch; its value is what onDLCTaskEnd reports.
		mErrorOcurred = false;
		main_activity.runOnUiThread(new Runnable() {
			public final void run() {
				gameInstaller.checkSdCard();
				if (_checkonly_action) {
					bInstallerRunning = true;
					gameInstaller.execute(new String[] {"CheckOnly"});
				} else {
					// Check if game installation is valid
					if (gameInstaller.checkGameInstallation() == true) {
						// The installation is already valid, so each package is reported as
						// present and the task ends without a download.
						Log.i(DwnloadLauncher.class_tag, "!!! No download initiated !!!!");
						GamePackage current_package;
						for(int i=0;i < gameInstaller.getPackagesNb(); i++) {
							current_package = gameInstaller.getPackageByIndex(i);
							UAFJNILib.onPackageExist( current_package.getDownloadId(), current_package.getName(), true);
						}
						UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);
						gameInstaller = null;
				        System.gc();
						return;
					}

					// Acquire the handle for the wifi manager and info
	        		WifiManager wfm = (WifiManager)main_activity.getSystemService(Context.WIFI_SERVICE);
	        		WifiInfo wfi = null;
	        		String ssid = null;
	        		boolean bWifi = wfm.isWifiEnabled();
	        		if(bWifi)
	        		{
	        			wfi = wfm.getConnectionInfo();
	        			if(wfi != null)
	        			{
	        				ssid = wfi.getSSID();
	        			}
	        		}
	        
	        		// If Wi-Fi is off or no SSID can be read, the user is asked before
	        		// downloading. Already on the UI thread here, so runOnUiThread runs the dialog
	        		// code at once.
	        		if( (bWifi == false) || (wfi == null) || (ssid == null) )
	        		{
						try {
							main_activity.runOnUiThread(new Runnable() {
								 public final void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(main_activity);
									builder.setMessage(R.string.DOWNLOAD_PROMPT)
												.setCancelable(false)
												.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														// Yes starts the full install. No ends the task with
														// the current error flag.
														bInstallerRunning = true;
														gameInstaller.execute((String[])null);
													}
												})
												.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														Log.i("InstallActivity","on click NO");
														UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);
														gameInstaller = null;
														System.gc();
													}
												});
									
									AlertDialog alert = builder.create();
									alert.show();
								 }
							});
	        			} catch(Exception e) {
	        				// Without the prompt no download starts, so the task ends here.
	        				e.printStackTrace();
	        				UAFJNILib.onDLCTaskEnd(m_dlc_id, true);
	        			}
	        		}
	        		else
	        		{
	        			bInstallerRunning = true;
	        			gameInstaller.execute((String[])null);
	        		}
				}
			}
		});	
	}


	//********************************
	// GameInstallerProgressListener implementation
	//********************************
	
    /**
     * No Internet connection error handling 
     */
    public void onNoInternetError() {
    	Log.i(DwnloadLauncher.class_tag, "onNoInternetError()");
    	// Fixed codes: 1 no internet, 2 no free space, 3 SD card. Package errors are offset by 4
    	// past these.
    	UAFJNILib.onDownloadError(m_dlc_id, null, mReceivedSize, 1);
    }
    
    /**
     * No free space for download (+game installation) error handling 
     */
    public void onNoFreeSpaceError(int downloadSize) {
        Log.i(DwnloadLauncher.class_tag, "onNoFreeSpaceError()");
        // The size reported here is the download size needed, not the bytes received.
        UAFJNILib.onDownloadError(m_dlc_id, null, downloadSize, 2);
    }
        
    /**
     * SD card availability/usage error handling 
     */
    public void onSdCardError(String errorState) {
        Log.i(DwnloadLauncher.class_tag, "onSdCardError()");
        UAFJNILib.onDownloadError(m_dlc_id, null, mReceivedSize, 3);
    }
    
    /**
     * Notify when a package download has begun
     */
    public void onPackageBegin(GamePackage _gamePackage, int size) {
    	packageSize = size;
    	mReceivedSize = 0;
        UAFJNILib.onDownloadBegin(_gamePackage.getDownloadId(), _gamePackage.getName(), size);
    }
    
    /**
     * Notify of package download progress
     */
    public void onPackageDownload(GamePackage _gamePackage, int bytes) {    	

        UAFJNILib.setDownladProgress(_gamePackage.getDownloadId(), _gamePackage.getName(), bytes);
    	// bytes is taken as the running total for the package.
    	mReceivedSize = bytes;

    	updateProgressText(_gamePackage.getName() + " : " + (bytes / 1024) + " KB...");
    	// 100L forces long math. For example, 30,000,000 * 100 would overflow int; with
    	// packageSize 60,000,000 the result is 50. A zero size skips the bar.
    	if(packageSize > 0)
    		updateProgressBar((int) (bytes * 100L / packageSize));
    }
    
    /**
     * Notify when a package is downloaded and before
     * starting installation.
     */
	public void onPackageVerify() {        
	}

    /**
     * Notify of package installation progress
     */
	public void onPackageUnpack(String file, int bytes) {
	}

    /**
     * Notify when a package download has met with an error
     */
	public void onPackageError(GamePackage _gamePackage, int errorNumber, int error_sub_no) {
		Log.i(DwnloadLauncher.class_tag, String.format("onPackageError(%d, %d)", errorNumber, error_sub_no));
		// Errors arriving after stopDownload has cleared the flag are not reported.
		if(bInstallerRunning == true)
		{
			mErrorOcurred = true;
			UAFJNILib.onDownloadError(_gamePackage.getDownloadId(), _gamePackage.getName(), mReceivedSize, errorNumber + 4);
		}
	}

    /**
     * Notify when a package is downloaded
     */
	public void onPackageDone(GamePackage _gamePackage) {
		Log.i(DwnloadLauncher.class_tag, "package_size = " + mReceivedSize);
		UAFJNILib.onDownloadDone(_gamePackage.getDownloadId(), _gamePackage.getName(), mReceivedSize);
	}

    /**
     * Notify when package is found
     */
	public void onPackageExist(GamePackage _gamePackage, boolean check_result) {
		Log.i(DwnloadLauncher.class_tag, "onPackageExist()");
		UAFJNILib.onPackageExist( _gamePackage.getDownloadId(), _gamePackage.getName(), check_result);
	}
	
	
    /**
     * Notify when downloads have ended
     *
     * @param bInstallOccured - flag telling if some installation occured
     */
	@Override
	public void onInstallFinished(boolean bInstallOccured) {
		Log.i(DwnloadLauncher.class_tag, "onInstallFinished(" + bInstallOccured + ")");
		UAFJNILib.onDLCTaskEnd(m_dlc_id, mErrorOcurred);
		// Clearing the flag and the installer lets the next createDownloadContent succeed.
		bInstallerRunning = false;
        gameInstaller = null;
        System.gc();
	}
	
	/**
     * Cancels all downloads
     */
	public void cancelAll() {
    	Log.i(DwnloadLauncher.class_tag,"cancelAll() ");
		try {
			if (gameInstaller != null) {
				// Unlike stopDownload, this keeps bInstallerRunning and the installer reference
				// and sends nothing to native code.
				gameInstaller.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Stops all downloads
     */
	public void stopDownload() {
    	Log.i(DwnloadLauncher.class_tag,"stopDownload() ");
		try {
			if (gameInstaller != null) {
		        // The task is ended with the error flag set to true. Nothing is reported when no
		        // installer exists.
		        UAFJNILib.onDownloadStopped(m_dlc_id);
				UAFJNILib.onDLCTaskEnd(m_dlc_id, true);
				bInstallerRunning = false;
		        gameInstaller.cancel(true);
		        gameInstaller = null;
		        System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// progress display hooks, currently unused
	private void updateProgressBar(int percent) {
	}
	
	private void updateProgressText(String text) {
	}
	
}
