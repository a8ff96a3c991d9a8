/* Stand-in for the old Weibo Android SDK's AccessToken (no registry serves the SDK). */
package com.weibo.net;

public class AccessToken {
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
