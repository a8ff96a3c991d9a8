/*
 * Stand-in for the old Weibo Android SDK's AsyncWeiboRunner (no registry serves the SDK): sends
 * an API request with the signed-in account's access token on a new thread and answers the
 * listener there.
 */
package com.weibo.net;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
	private final Weibo weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		this.weibo = weibo;
	}

	public void request(Context context, final String url, final WeiboParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				params.add("access_token", weibo.getAccessToken().getToken());
				try {
					listener.onComplete(Utility.send(url, httpMethod, params));
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}
}
