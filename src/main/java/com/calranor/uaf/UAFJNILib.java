/*
 * Binds the Java side to the native library "uaf": the static block loads it when the class is
 * first used, and every method is a static native entry point implemented there.
 */
package com.calranor.uaf;

import android.content.Intent;
import android.content.res.AssetManager;

public class UAFJNILib
{
	static
    {		
		// Loaded before any native method can be called; a missing library throws
		// UnsatisfiedLinkError here.
		System.loadLibrary("uaf");
		// Pause briefly after loading the native library
		try
		{        
			// Sleeps one second on whichever thread first touches the class; an interrupt is only
			// printed and loading still counts as done.
			Thread.sleep(1000);        
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
    }
    
	/**
	 * JNI binds these methods by package, class and method name, so renaming or moving any of them
	 * breaks the link to the native symbols.
	 */
	public static native void InitGlobal(Object pContext);
	public static native void init(int w, int h, String keys, int orientation, boolean deviceInfo, boolean isFullScreen, boolean isVSync, int nTextureQuality);
	public static native void InitMobileSDK();
    public static native void exitsystem();   
    public static native void resetsystem();
    public static native void step();
    public static native void pause();
    public static native void resume();
    
    public static native void touch(float x, float y, float pressure, float size, int id, int extra, int timestamp);
    public static native void setGamePadConnected(boolean bConnected);
    public static native void nativeSetPadAxisValues(int iJoy,float x, float y);
    public static native void setDeviceBackPressed();
    
    public static native void setDownladProgress(int nDownloadID, String szFileName, int nNbOctets);

    public static native void setDeviceOrientation(int horizontalOrient,int verticalOrient);
    
    public static native void initNativeEngine(String szGameDir,String szLangue,String apkFilePath,AssetManager am);
    
    public static native void onDownloadDone(int nDownloadID, String fileName, int nSize);

    public static native void onDownloadBegin(int nDownloadID, String fileName, int nSize);
    public static native void onDownloadStopped(int nDownloadID);
    public static native void onDownloadError(int nDownloadID, String fileName, int nSize, int nErrorCode);

    public static native void onPackageExist(int nPackageID, String fileName, boolean bExist);

    public static native void onActivityResult(int nResultCode, int nRequestCode, Intent Data);
    
    public static native void onDLCTaskEnd(int nDlcID, boolean bError);
}
