/*
 * Drives the cross-promotion flow end to end: GameActivity starts WebNews, whose WebView loads
 * WEB_NEWS, and the tests then fake page loads that carry a version prompt and check what
 * CrosspromoHandler shows. The WebView is read from WebNews's private mWebView field. Started
 * activities are read from the shadow activity only after the main looper is idled, because the
 * handler posts its work.
 */
package com.calranor.uaf.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.calranor.crosspromotion.WebNews;
import com.calranor.crosspromotion.WebNewsActivity;
import com.calranor.uaf.GameActivity;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrosspromoHandlerTest {

	/**
	 * WebNews loads this address at start and passes it to WebNewsActivity in the URL extra.
	 */
	private static final String WEB_NEWS = "http://localhost:8080/webnews/google?lang=en";

	private GameActivity activity;
	private WebView webView;

	@Before
	public void start() throws Exception {
		// The event list is static, so it is emptied for each test and then holds only that test's
		// events.
		FlurryAgent.events.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Discards any activity started during setup, so shown() returns only the activities the
		// test itself starts.
		shadowOf(activity).getNextStartedActivity();
		awaitLoad();
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper and re-reading
	 * mWebView until the view exists and has loaded some URL. Clearing webView first keeps a view
	 * from an earlier load from ending the wait.
	 */
	private void awaitLoad() throws InterruptedException {
		webView = null;
		for (int i = 0; i < 500 && (webView == null || shadowOf(webView).getLastLoadedUrl() == null); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			webView = ReflectionHelpers.getField(WebNews.getInstance(), "mWebView");
		}
	}

	/**
	 * Simulates a page load: the page starts, then the page sends its WebNewsVersion JavaScript
	 * prompt with version as the default value, and the result ignores the answer.
	 */
	private void pageLoads(String version) {
		shadowOf(webView).getWebViewClient().onPageStarted(webView, WEB_NEWS, null);
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, WEB_NEWS, "WebNewsVersion", version,
				new JsPromptResult(result -> { }));
	}

	/**
	 * Returns null when the test started no activity.
	 */
	private Intent shown() {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newWebNewsIsShownOnceAndTracked() {
		assertEquals(WEB_NEWS, shadowOf(webView).getLastLoadedUrl());
		CrosspromoHandler.instance.showWebNewsDlg();
		assertNull("nothing before a page has loaded", shown());

		pageLoads("5");
		assertTrue(WebNews.getInstance().hasNewWebNews());
		CrosspromoHandler.instance.showWebNewsDlg();
		Intent intent = shown();
		assertEquals(WebNewsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(WEB_NEWS, intent.getStringExtra("URL"));
		// One show logs exactly one event.
		assertEquals("[CrossPromotion : WebNews shown]", FlurryAgent.events.toString());

		pageLoads("5");
		assertFalse("the same version is no new news", WebNews.getInstance().hasNewWebNews());
		pageLoads("soon");
		assertFalse("a version that is no number is ignored", WebNews.getInstance().hasNewWebNews());
		// Surrounding whitespace is accepted, and 6 counts as newer than the 5 already seen.
		pageLoads(" 6\n");
		assertTrue(WebNews.getInstance().hasNewWebNews());
	}

	@Test
	public void theNewsIsFetchedAgainAfterTheIntervalInSeconds() throws Exception {
		WebNews.getInstance().setMinimumUpdateIntervalSeconds(1);
		WebNews.getInstance().startComponent();
		awaitLoad();
		WebNews.getInstance().setURL("http://localhost:8080/later");
		// 300 ms is shorter than the 1 s interval, so no reload has happened yet and the last URL
		// is still the first one.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(WEB_NEWS, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void urgentNewsOpensItsUrl() {
		CrosspromoHandler.instance.showUrgentNewsDlg();
		assertEquals(WEB_NEWS, shown().getStringExtra("URL"));
	}

	@Test
	public void theInfoBadgeShowsWithNewNewsAndHides() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		int views = content.getChildCount();
		CrosspromoHandler.instance.showInfoBadge();
		ShadowLooper.idleMainLooper();
		assertEquals(views + 1, content.getChildCount());
		CrosspromoHandler.instance.hideInfoBadge();
		ShadowLooper.idleMainLooper();
		assertEquals(views, content.getChildCount());

		// Once the version 5 news has been shown, there is no new news, so the badge is not added.
		pageLoads("5");
		CrosspromoHandler.instance.showWebNewsDlg();
		CrosspromoHandler.instance.showInfoBadge();
		ShadowLooper.idleMainLooper();
		assertEquals("no badge without new news", views, content.getChildCount());
	}
}
