package com.dorrinia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrinia.model.DataEngine;
import com.dorrinia.util.Util;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

/**
 * Signs in with Weibo's OAuth2 page in a WebView and catches the redirect that carries the token.
 */
public class WeiboAuthActivity extends CommonActivity {
	public static final String REDIRECT_URL = "http://www.faceapp-server.example/SkinAge/callback";

	public static void loginWeibo(Activity activity) {
		activity.startActivity(new Intent(activity, WeiboAuthActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(REDIRECT_URL)) {
					view.stopLoading();
					handleRedirect(url);
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		webView.loadUrl(Weibo.URL_OAUTH2_AUTHORIZE + "?client_id=" + Weibo.APP_KEY
				+ "&response_type=token&redirect_uri=" + Uri.encode(REDIRECT_URL));
	}

	/**
	 * The values come in the fragment on success; an error, such as a denied sign-in, brings no
	 * token and just closes this screen.
	 */
	private void handleRedirect(String url) {
		Uri uri = Uri.parse(url.replace('#', '?'));
		String token = uri.getQueryParameter("access_token");
		if (token != null) {
			DataEngine.currentData.access_token = token;
			DataEngine.currentData.access_secret = uri.getQueryParameter("access_secret");
			DataEngine.currentData.weiboUserId = uri.getQueryParameter("uid");
			Weibo.getInstance().setAccessToken(new AccessToken(token));
			Util.go(this, SelectActivity.class);
		}
		finish();
	}
}
