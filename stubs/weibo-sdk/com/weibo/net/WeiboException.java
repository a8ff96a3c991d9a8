/* Stand-in for the old Weibo Android SDK's WeiboException (no registry serves the SDK). */
package com.weibo.net;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
