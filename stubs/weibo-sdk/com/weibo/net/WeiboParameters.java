/* Stand-in for the old Weibo Android SDK's WeiboParameters (no registry serves the SDK): keys and values in order. */
package com.weibo.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {
	final List<String> keys = new ArrayList<String>();
	final List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/** The pairs as application/x-www-form-urlencoded text. */
	String encode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (sb.length() > 0)
				sb.append('&');
			String value = values.get(i) == null ? "" : values.get(i);
			sb.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}
