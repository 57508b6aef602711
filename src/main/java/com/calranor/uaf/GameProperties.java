/*
 * Loads key-value settings from the raw resource game into a Properties table when constructed and
 * reads them back as text, boolean or integer. If loading fails for any reason the table is
 * dropped, and every getter then returns its fallback: null, false or -1. Each construction
 * reopens and parses the resource, so callers that create one per use, such as AppRater, repeat
 * that work each time.
 */
package com.calranor.uaf;

import android.content.Context;
import android.content.res.Resources;

import com.calranor.adventure.valiant_hearts.R;

import java.io.InputStream;
import java.util.Properties;

/// Game properties helper
public final class GameProperties {

	
	/**
	 * Key strings passed to the getters; a key absent from the resource yields the getter's
	 * fallback.
	 */
	public static final String MAIN_PACKAGE_NAME_NAME                = "package.ww1.name";
	public static final String MAIN_PACKAGE_URL_NAME                 = "package.ww1.url";
	public static final String MAIN_PACKAGE_FILE_NAME                = "package.ww1.filename";
	public static final String MAIN_PACKAGE_SIZE_NAME                = "package.ww1.filesize";
	public static final String MAIN_PACKAGE_FILE_MD5                 = "package.ww1.md5";
	public static final String GET_MORE_GAMES_NAME                   = "get_more_games.enable";
	public static final String PUSHWOOSH_NAME                        = "pushwoosh.enable";
	public static final String SOFTWARE_NOTIFICATION_SYSTEM_NAME     = "software_notification_system.enable";
	public static final String THIRD_PARTY_OFFERWAL_NAME             = "third_party_offerwall.enable";
	public static final String ANALYTICS_NAME                        = "analytics.enable";
	public static final String ANALYTICS_ID_NAME                     = "analytics.id";
	public static final String FACEBOOK_POST_NAME                    = "facebook_post.enable";
	public static final String AMAZON_VERSION_NAME                   = "amazon_version.enable";
	public static final String PLAY_LICENSING_NAME                   = "play_licensing.enable";
	public static final String MAGNET_NAME                           = "magnet.enable";
	public static final String WEB_NEWS_GOOGLE_PHONE                 = "web_news_google_phone";
	public static final String WEB_NEWS_GOOGLE_TABLET                = "web_news_google_tablet";
	public static final String WEB_NEWS_AMAZON                       = "web_news_amazon";
	public static final String URGENT_NEWS_GOOGLE_PHONE              = "urgent_news_google_phone";
	public static final String URGENT_NEWS_GOOGLE_TABLET             = "urgent_news_google_tablet";
	public static final String URGENT_NEWS_AMAZON                    = "urgent_news_amazon";
	public static final String INFOBADGE_GOOGLE_PHONE                = "infobadge_google_phone";
	public static final String INFOBADGE_GOOGLE_TABLET               = "infobadge_google_tablet";
	public static final String INFOBADGE_AMAZON                      = "infobadge_amazon";
	public static final String APP_NAME                              = "app_name";
	public static final String DAYS_UNTIL_PROMPT                     = "days_until_prompt";
	public static final String LAUNCHES_UNTIL_PROMPT                 = "launches_until_prompt";
	public static final String SHOW_DBG_INFO                         = "show_dbg_info.enable";

	
	
	/// ******************************************************

	/// List of properties
	private Properties properties;
		
	/// ******************************************************
	
	public GameProperties(Context context) {
		properties = new Properties();
		try {
		    Resources resources = context.getResources();
		    
		    InputStream stream = resources.openRawResource(R.raw.game);
		    properties.load(stream);
		    stream.close();
		} catch (Exception e) {
			// Null marks a failed load, and getProperty checks for it instead of throwing.
			properties = null;
			e.printStackTrace();
		}
	}

	
	/// ******************************************************
	
	public final String getProperty(String name) { 
		
		if (properties != null) // Protection
			return properties.getProperty(name); 
		
		return null;
	}
	
	/// ******************************************************
	
	public final boolean getBooleanProperty(String name) { 
		
		String value = getProperty(name);
		// Boolean.valueOf is true only for "true" in any letter case; for example, "yes" or "1"
		// gives false.
		return (value != null)? Boolean.valueOf(value): false;
	}
	
	/// ******************************************************
	
	public final int getIntegerProperty(String name) { 
		
		String value = getProperty(name);
		// A missing key gives -1, but a present value that is not a decimal integer, such as
		// "ten", makes Integer.valueOf throw NumberFormatException.
		return (value != null)? Integer.valueOf(value): -1;
	}
}
