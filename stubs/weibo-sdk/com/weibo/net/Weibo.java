/*
 * Stand-in for the Weibo class of the old Weibo Android SDK, which no registry serves: only the
 * members the app calls. The addresses are Weibo's own; the JVM's http.proxyHost / http.proxyPort
 * settings send them to stubs/server/StandInServer.java.
 */
package com.weibo.net;

public class Weibo {
	/** The app's key: a placeholder, since the app's real key is not part of its source. */
	public static String APP_KEY = "app-key-placeholder";
	public static String SERVER = "http://api.weibo.com/2/";
	public static String URL_OAUTH2_AUTHORIZE = "http://api.weibo.com/oauth2/authorize";

	private static Weibo instance;
	private AccessToken accessToken = new AccessToken("");

	public static synchronized Weibo getInstance() {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}
}
