/*
 * Sets up a cross-promotion library for the game activity and forwards its tracking events to
 * Flurry. A caller first runs initCrosspromo or initMagnetCrosspromo, which stores a new handler
 * in the static instance and configures the wrapper in initNow. That configuration covers the
 * activity, this handler as tracking listener, five URLs chosen by the Amazon flag, update timers
 * and badge parameters. The dialog methods post their work to the UI thread, while the badge
 * methods call the wrapper directly.
 */
package com.calranor.uaf.crosspromo;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.calranor.crosspromotion.CrossPromotionWrapper;
import com.calranor.crosspromotion.DataTrackingListener;
import com.calranor.uaf.GameActivity;
import com.calranor.uaf.GameProperties;

import java.util.Locale;
import java.util.Map;

public class CrosspromoHandler implements DataTrackingListener{

	/**
	 * Stays null until initMagnetCrosspromo runs; each later call replaces it and configures the
	 * wrapper again.
	 */
	public static CrosspromoHandler instance = null;
	private GameActivity activity;
	
	public CrosspromoHandler(GameActivity _activity) {
		this.activity = _activity;
	}

	public static void initCrosspromo(GameActivity _activity) {
		initMagnetCrosspromo(_activity);
	}
	
	public static void initMagnetCrosspromo(GameActivity _activity) {
		instance = new CrosspromoHandler(_activity);
		instance.initNow();
	}
	
	private void initNow() {

		GameProperties gameProperties = new GameProperties(activity);
		
		CrossPromotionWrapper _crossPromotion = CrossPromotionWrapper.getInstance();

		// The activity and tracking listener are registered on the wrapper before init() is
		// called.
		CrossPromotionWrapper.setCurrentActivity(activity);
		CrossPromotionWrapper.setDataTrackingListener(this);
		_crossPromotion.init();

		// Build url language
		String language = Locale.getDefault().getLanguage();
		// With a default locale language of "fr" this gives "?lang=fr", which is appended
		// unchanged to every base URL below.
		String url_lang = "?lang=" + language;

		String strWebNews;
		boolean isAmazonVersion = gameProperties.getBooleanProperty(GameProperties.AMAZON_VERSION_NAME);
		// Set web news API URL
		if(isAmazonVersion)
			strWebNews = gameProperties.getProperty(GameProperties.WEB_NEWS_AMAZON);
		else
			strWebNews = gameProperties.getProperty(GameProperties.WEB_NEWS_GOOGLE_PHONE);
		
		// Set URGENT news API URL
		String strUrgentNews;
		String strUrgentNews_hd;
		// The urgent-news URLs, normal and hd alike, reuse the same web-news property as
		// strWebNews.
		if(isAmazonVersion) {
			strUrgentNews = gameProperties.getProperty(GameProperties.WEB_NEWS_AMAZON);
			strUrgentNews_hd = gameProperties.getProperty(GameProperties.WEB_NEWS_AMAZON);
		} else {
			strUrgentNews= gameProperties.getProperty(GameProperties.WEB_NEWS_GOOGLE_PHONE);
			strUrgentNews_hd = gameProperties.getProperty(GameProperties.WEB_NEWS_GOOGLE_PHONE);
		}

		String strInfoBadge;
		String strInfoBadge_hd;
		// Set info badge API URL
		if (isAmazonVersion) {
			strInfoBadge = gameProperties.getProperty(GameProperties.INFOBADGE_AMAZON);
			strInfoBadge_hd = gameProperties.getProperty(GameProperties.INFOBADGE_AMAZON);
		} else {
			strInfoBadge = gameProperties.getProperty(GameProperties.INFOBADGE_GOOGLE_PHONE);
			// Only the Google branch reads a separate tablet property for the hd badge URL.
			strInfoBadge_hd = gameProperties.getProperty(GameProperties.INFOBADGE_GOOGLE_TABLET);
		}

		CrossPromotionWrapper.setURL(
				strWebNews + url_lang,
				strUrgentNews + url_lang,
				strUrgentNews_hd + url_lang,
				strInfoBadge + url_lang,
				strInfoBadge_hd + url_lang
		);

		// Timer settings
		CrossPromotionWrapper.setUpdateTimeInterval(1000 * 60 * 5, 1000 * 60 * 5, 1000 * 60 * 5);

		// Launch Data tracking components
		CrossPromotionWrapper.startComponents(false, false, true);

		CrossPromotionWrapper.setInfoBadgeParameters(4, 0, 0, 0 ,0);

	}
	
	/**
	 * Posts the work to the activity's UI thread, so this returns before the dialog appears and
	 * can be called from any thread.
	 */
	public void showWebNewsDlg() {
	    this.activity.runOnUiThread(new Runnable() {
	        public final void run() {
	        	CrossPromotionWrapper.showWebNewsDialog();
	        }
	    });
	}

	public void showUrgentNewsDlg() {
	    this.activity.runOnUiThread(new Runnable() {
	        public final void run() {
	        	CrossPromotionWrapper.showUrgentNewsDialog();
	        }
	    });
	}
	
	/**
	 * Unlike the dialog methods, this runs on the caller's thread.
	 */
	public void showInfoBadge() {
    	CrossPromotionWrapper.showInfoBadge();
    }
    
    public void hideInfoBadge() {
    	CrossPromotionWrapper.hideInfoBadge();
    }
	
	//Native call
	private native void nativeSetupCrosspromo();
    
    @Override
	public void onLogEvent(String strEvent) {
    	Log.i("GameActivity", "onLogEvent(): " + strEvent);
		FlurryAgent.onEvent(strEvent);
	}

    @Override
	public void onLogEvent(String s, Map<String, String> map) {
    	// The map is appended through its toString form.
    	Log.i("GameActivity", "onLogEvent(): " + s + map);
		FlurryAgent.onEvent(s, map);
	}
}
