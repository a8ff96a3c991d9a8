package com.dorrinia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.dorrinia.model.Constants;
import com.dorrinia.model.DataEngine;
import com.dorrinia.util.Util;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Starts the stand-in server for each test, points the JVM's proxy settings at it and resets the
 * app's static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Util.init();
		DataEngine.content = "";
		DataEngine.relogin = false;
		Weibo.getInstance().setAccessToken(new AccessToken(""));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Opens the sign-in screen and plays the browser's part: fetches the address its WebView was
	 * given from the stand-in and hands the redirect to the screen's WebViewClient.
	 */
	protected WeiboAuthActivity signIn() throws Exception {
		WeiboAuthActivity auth = Robolectric.buildActivity(WeiboAuthActivity.class).setup().get();
		WebView webView = auth.findViewById(R.id.webView);
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		redirect(auth, conn.getHeaderField("Location"));
		return auth;
	}

	protected static void redirect(WeiboAuthActivity auth, String url) {
		WebView webView = auth.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
	}

	/** The result screen for the given photo, with the girls' challenger at index 6. */
	protected static ResultActivity openResult() {
		DataEngine.currentData.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		DataEngine.currentData.sex = Constants.Sex.gril;
		DataEngine.currentData.result = 6;
		return Robolectric.buildActivity(ResultActivity.class).setup().get();
	}

	protected static void assertStarted(Activity from, Class<? extends Activity> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	/** Waits, boundedly, for the worker threads, running what they post to the main looper. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
