/*
 * Keeps one shared instance that periodically loads a news page in an off-screen WebView and
 * tracks whether that page carries a version not yet shown. createInstance must run before
 * getInstance and startComponent. startComponent builds the WebView on the UI thread and starts a
 * timer whose task posts each load back to the UI thread. When a page finishes loading, injected
 * JavaScript passes the page's version text through a prompt that the chrome client intercepts and
 * hands to receiveVersionFromJs. showWebNewsDialog saves the current version as seen and opens
 * WebNewsActivity on the same URL.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class WebNews extends NewsManagerBase {
	private static final String TAG = "WebNews";
	private static final String PREFS_NAME = "WebNewsPrefFile";
	private static final String PREFS_ID_ADS_ID = "WebNews_ID";
	private static final String VERSION_PROMPT = "WebNewsVersion";

	/**
	 * Single shared instance; createInstance replaces it and cancels the old instance's timer so
	 * it stops fetching.
	 */
	private static WebNews mObjWebNews;

	private WebView mWebView;
	private Timer mTimer;
	/**
	 * Milliseconds between fetches, set from seconds by setMinimumUpdateIntervalSeconds; it is
	 * read only when startComponent runs, so set it first.
	 */
	private long mUpdateInterval;
	private String mURL;
	private boolean mIsNewsAvailable;
	private boolean mHasNewWebNews;
	/**
	 * Version last reported by the page, or -1 until one arrives; showWebNewsDialog stores it as
	 * the seen version.
	 */
	private int mCurAdOnServer;

	public boolean isNewsAvailable() {
		return mIsNewsAvailable;
	}

	public boolean hasNewWebNews() {
		return mHasNewWebNews;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public void setMinimumUpdateIntervalSeconds(long update_interval) {
		// Example: 30 seconds becomes 30000 ms.
		mUpdateInterval = update_interval * 1000;
	}

	private WebNews(Context _context, String uiResource) {
		super(_context, uiResource);

		SharedPreferences prefs = _context.getSharedPreferences(PREFS_NAME, _context.MODE_PRIVATE);
		int iPrevAdID = prefs.getInt(PREFS_ID_ADS_ID, -1);
		// No stored id, or a stored -1, counts as news to show.
		mHasNewWebNews = (iPrevAdID == -1);

		mIsNewsAvailable = false;
		mCurAdOnServer = -1;
	}

	public static void createInstance(Context _context, String uiResource) {
		if (mObjWebNews != null) {
			if (mObjWebNews.mTimer != null) {
				mObjWebNews.mTimer.cancel();
			}
			mObjWebNews = null;
		}

		mObjWebNews = new WebNews(_context, uiResource);
	}

	@Override
	void downloadingCompleted(boolean isCompleted, Vector<Integer> pIdVector) {
		// deliberately empty
	}

	private void createWebView() {
		try{
			mWebView = new WebView(context);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(new WebChromeClient(){

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
					// Only prompts with this exact message are consumed; confirming ends the
					// JavaScript prompt call, and other prompts fall through to default handling.
					if (VERSION_PROMPT.equals(message)) {
						receiveVersionFromJs(defaultValue);
						result.confirm();
						return true;
					}
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}

			});
			mWebView.setWebViewClient(new WebViewClient(){

				public void onPageFinished(WebView view, String url){
					Log.v(TAG, "onPageFinished");
					// The text inside the element with id 'version' comes back through prompt,
					// which onJsPrompt intercepts, so the page must contain such an element.
					view.loadUrl("javascript:prompt('" + VERSION_PROMPT + "', document.getElementById('version').innerHTML);");
				}

				public void onPageStarted(WebView view, String url, Bitmap favicon){
					Log.v(TAG, "onPageStarted ");
					// Availability turns true as soon as any load begins, before it is known to
					// succeed.
					mIsNewsAvailable = true;
				}

			});

		}
		catch(Exception e){   Log.e(TAG, "exception "+e.getMessage());}

	}

	void fetchNewsFromServer() {
		Log.d(TAG, "fetchNewsFromServer started");
		Activity currentActivity = (Activity)context;
		
		// The timer thread calls this, so the load is posted to the UI thread that owns the
		// WebView; context must be an Activity or the cast throws ClassCastException.
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl(mURL);
				}
			}
		});
	}

	public void receiveVersionFromJs(String sVersion){
		Log.v(TAG, "receiveVersionFromJs "+sVersion);

		// The version text must be a decimal integer once trimmed; anything else is ignored.
		int iAdID;
		try {
			iAdID = Integer.parseInt(sVersion.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad version " + sVersion);
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		int iPrevAdID = prefs.getInt(PREFS_ID_ADS_ID, -1);
		mCurAdOnServer = iAdID;

		// Example: with 5 stored and the page reporting " 7 ", which parses to 7, the flag is set;
		// only showWebNewsDialog clears it.
		if( iPrevAdID != iAdID )
		{
			mHasNewWebNews = true;
		}
	}

	public static WebNews getInstance() {
		if (mObjWebNews == null) {
			Log.e(TAG, "Web News Instance is not created. : ");
		}
		return mObjWebNews;
	}

	public void startComponent() {

		// Starts only when the inherited memory check passes and createInstance has run.
		if (isMemoryCriteriaSatisfied(context) && mObjWebNews != null) {
			Log.v(TAG, TAG+" Started");
			Activity currentActivity = (Activity)context;
			
			currentActivity.runOnUiThread(new Runnable(){
				public void run(){
					createWebView();

					// Zero means no page is ever fetched. Otherwise the first fetch is immediate
					// and then repeats every mUpdateInterval milliseconds. A restart replaces the
					// previous timer.
					if( mUpdateInterval != 0 )
					{
						if (mTimer != null) {
							mTimer.cancel();
						}
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								fetchNewsFromServer();
							}
						}, 0, mUpdateInterval);
					}
				}
			});
			
		}

	}

	public void showWebNewsDialog() {
		Log.v(TAG, "showWebNewsDialog");

		if( mIsNewsAvailable )
		{
			m_counter++;
			if(dataTrackingListener != null)
			{
				dataTrackingListener.onLogEvent("CrossPromotion : WebNews shown");
			}
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();  
			// Saving the current version means a later page reporting the same number no longer
			// raises hasNewWebNews; if no version has arrived yet, -1 is saved.
			editor.putInt(PREFS_ID_ADS_ID, mCurAdOnServer);  
			editor.commit();  

			Intent intent = new Intent(context, WebNewsActivity.class);
			intent.putExtra("URL", mURL);

			context.startActivity(intent);

			Log.v(TAG, "Started WebNewsActivity Intent");

			mHasNewWebNews = false;
		}
	}
}
