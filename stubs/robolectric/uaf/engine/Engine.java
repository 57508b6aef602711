/*
 * Stand-in for the game engine, the native library libuaf, which is not rebuilt. Its Robolectric
 * shadows (registered in robolectric.properties) take the place of every native that the Java code
 * calls: each records the call with its arguments in order and logs it on one line (tag "uaf"), so
 * that a test or a start shows what the engine was told. The engine does nothing else.
 */
package uaf.engine;

import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.calranor.online.NetworkController;
import com.calranor.uaf.UAFJNILib;

import ubisoft.mobile.mobileSDK.Iab.Amazon.IabAmazonUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadow method passes its name and arguments to call, which stores them as one array, name
 * first, in the shared calls list. It then logs the name followed by Arrays.deepToString of the
 * arguments, so array arguments print by content. The list is synchronized for single adds and
 * reads, but iterating it still needs a lock on the list.
 */
public final class Engine {

	/** Every call, in order: the name, then the arguments. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	static void call(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
		Log.i("uaf", name + Arrays.deepToString(args));
	}

	@Implements(value = UAFJNILib.class, isInAndroidSdk = false)
	public static class ShadowUAFJNILib {
		/**
		 * Robolectric runs this empty body in place of the static initializer of UAFJNILib, so
		 * nothing that initializer does takes place here.
		 */
		@Implementation protected static void __staticInitializer__() {}
		@Implementation public static void InitGlobal(Object pContext) { call("InitGlobal", pContext); }
		@Implementation public static void init(int w, int h, String keys, int orientation, boolean deviceInfo, boolean isFullScreen, boolean isVSync, int nTextureQuality) { call("init", w, h, keys, orientation, deviceInfo, isFullScreen, isVSync, nTextureQuality); }
		@Implementation public static void InitMobileSDK() { call("InitMobileSDK"); }
		@Implementation public static void exitsystem() { call("exitsystem"); }
		@Implementation public static void resetsystem() { call("resetsystem"); }
		@Implementation public static void step() { call("step"); }
		@Implementation public static void pause() { call("pause"); }
		@Implementation public static void resume() { call("resume"); }
		@Implementation public static void touch(float x, float y, float pressure, float size, int id, int extra, int timestamp) { call("touch", x, y, pressure, size, id, extra, timestamp); }
		@Implementation public static void setGamePadConnected(boolean bConnected) { call("setGamePadConnected", bConnected); }
		@Implementation public static void nativeSetPadAxisValues(int iJoy, float x, float y) { call("nativeSetPadAxisValues", iJoy, x, y); }
		@Implementation public static void setDeviceBackPressed() { call("setDeviceBackPressed"); }
		@Implementation public static void setDownladProgress(int nDownloadID, String szFileName, int nNbOctets) { call("setDownladProgress", nDownloadID, szFileName, nNbOctets); }
		@Implementation public static void setDeviceOrientation(int horizontalOrient, int verticalOrient) { call("setDeviceOrientation", horizontalOrient, verticalOrient); }
		@Implementation public static void initNativeEngine(String szGameDir, String szLangue, String apkFilePath, AssetManager am) { call("initNativeEngine", szGameDir, szLangue, apkFilePath, am); }
		@Implementation public static void onDownloadDone(int nDownloadID, String fileName, int nSize) { call("onDownloadDone", nDownloadID, fileName, nSize); }
		@Implementation public static void onDownloadBegin(int nDownloadID, String fileName, int nSize) { call("onDownloadBegin", nDownloadID, fileName, nSize); }
		@Implementation public static void onDownloadStopped(int nDownloadID) { call("onDownloadStopped", nDownloadID); }
		@Implementation public static void onDownloadError(int nDownloadID, String fileName, int nSize, int nErrorCode) { call("onDownloadError", nDownloadID, fileName, nSize, nErrorCode); }
		@Implementation public static void onPackageExist(int nPackageID, String fileName, boolean bExist) { call("onPackageExist", nPackageID, fileName, bExist); }
		@Implementation public static void onActivityResult(int nResultCode, int nRequestCode, Intent data) { call("onActivityResult", nResultCode, nRequestCode, data); }
		@Implementation public static void onDLCTaskEnd(int nDlcID, boolean bError) { call("onDLCTaskEnd", nDlcID, bError); }
	}

	@Implements(value = NetworkController.class, isInAndroidSdk = false)
	public static class ShadowNetworkController {
		@Implementation public static void loadComplete(byte[] bc, int length_) { call("loadComplete", new String(bc), length_); }
		@Implementation public static void loadError(int responseCode_) { call("loadError", responseCode_); }
	}

	@Implements(value = IabAmazonUtils.class, isInAndroidSdk = false)
	public static class ShadowIabAmazonUtils {
		@Implementation public static void AmazonInitCallback(String p_userId) { call("AmazonInitCallback", p_userId); }
		@Implementation public static void AmazonGetSkusCallback(int p_error, ArrayList<Sku> p_skus) { call("AmazonGetSkusCallback", p_error, p_skus); }
		@Implementation public static void AmazonBuyCallback(int p_requestId, int p_error, Sku p_responses) { call("AmazonBuyCallback", p_requestId, p_error, p_responses); }
		@Implementation public static void AmazonPurchasedSkusCallback(int p_error, ArrayList<Sku> p_purchasedSkus) { call("AmazonPurchasedSkusCallback", p_error, p_purchasedSkus); }
	}
}
