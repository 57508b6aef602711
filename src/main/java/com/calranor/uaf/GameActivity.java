/*
 * Game screen that prepares the engine, installs the expansion pack and then runs the engine in a
 * GLSurfaceView. onCreate publishes the activity in instance, reads GameProperties and sets up
 * optional services. It then starts a PackInstaller with itself as listener behind a progress
 * dialog that cannot be cancelled. onInstallFinished closes that dialog, starts the native engine
 * on the game directory and builds the view, whose renderer sizes the engine and steps it each
 * frame. Until that happens view is null, so the pause and resume calls do not reach the engine.
 */
package com.calranor.uaf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Toast;

import com.calranor.uaf.crosspromo.CrosspromoHandler;
import com.calranor.uaf.dwnload.DwnloadLauncher;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ubisoft.mobile.mobileSDK.Iab.Amazon.IabAmazonUtils;

/**
 * The game's screen: reads the settings, installs the expansion pack, then starts the engine and
 * feeds it frames and events.
 */
public class GameActivity extends Activity implements PackInstallerProgressListener {

	/** The running game activity, handed on by ubisoft.mobile.mobileSDK.Utils.GetGameActivity. */
	public static GameActivity instance = null;

	/** The DLC downloader that the engine drives. */
	public static DwnloadLauncher dwnloadLauncher = null;

	private ProgressDialog progressDialog;
	private GLSurfaceView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		GameProperties properties = new GameProperties(this);
		AppRater.app_launched(this, properties.getProperty(GameProperties.APP_NAME));
		dwnloadLauncher = new DwnloadLauncher(this);
		UAFJNILib.InitGlobal(this);
		if (properties.getBooleanProperty(GameProperties.MAGNET_NAME)) {
			CrosspromoHandler.initMagnetCrosspromo(this);
		}
		if (properties.getBooleanProperty(GameProperties.AMAZON_VERSION_NAME)) {
			IabAmazonUtils.Iab_Initialization();
		}

		// Without mounted storage no dialog or install starts and onInstallFinished is never
		// called, so neither the engine nor the view is created.
		if (PackInstaller.s_checkSdCardState()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
			new PackInstaller(this, this, properties.getProperty(GameProperties.MAIN_PACKAGE_FILE_NAME)).execute();
		} else {
			onSdCardError(Environment.getExternalStorageState());
		}
	}

	public void onPackageBegin(String packagename, int size) {
	}

	public void onPackageDownload(int bytes) {
	}

	public void onPackageUnpack(final String file, final int percent) {
		// runOnUiThread lets the installer report from any thread, because the dialog may only
		// change on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setMessage(file);
				progressDialog.setProgress(percent);
			}
		});
	}

	public void onPackageError(String packagename, int errorNumber) {
		showMessage("Installing " + packagename + " failed (error " + errorNumber + ")");
	}

	public void onSdCardError(String state) {
		showMessage("The SD card is not available (" + state + ")");
	}

	private void showMessage(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GameActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The engine starts whether or not this run unpacked anything, so a pack that is already in
	 * place goes straight to the game.
	 */
	public void onInstallFinished(boolean bInstallOccured) {
		progressDialog.dismiss();
		UAFJNILib.initNativeEngine(PackInstaller.getGameDirectory(this),
				Locale.getDefault().getLanguage(), getApplicationInfo().sourceDir, getAssets());
		view = new GLSurfaceView(this);
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// The orientation comes from the current configuration each time the surface size
				// changes.
				UAFJNILib.init(width, height, "", getResources().getConfiguration().orientation, false, true, true, 0);
			}

			public void onDrawFrame(GL10 gl) {
				UAFJNILib.step();
			}
		});
		setContentView(view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (view != null) {
			view.onPause();
			UAFJNILib.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (view != null) {
			view.onResume();
			UAFJNILib.resume();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not close the activity on its own; the engine gets the
		// press.
		UAFJNILib.setDeviceBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// There is one engine call per pointer, and all of them carry the same masked action: two
		// fingers moving give two calls with ACTION_MOVE.
		for (int i = 0; i < event.getPointerCount(); i++) {
			UAFJNILib.touch(event.getX(i), event.getY(i), event.getPressure(i), event.getSize(i),
					event.getPointerId(i), event.getActionMasked(), (int) event.getEventTime());
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The engine takes the result code before the request code.
		UAFJNILib.onActivityResult(resultCode, requestCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UAFJNILib.exitsystem();
	}
}
