/*
 * Stand-in for the old Weibo Android SDK's Utility (no registry serves the SDK): plain HTTP
 * through HttpURLConnection, so the JVM's proxy settings apply.
 */
package com.weibo.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utility {
	private static final String BOUNDARY = "weibo-stand-in-boundary";

	/** A GET with the parameters in the query; any failure is a WeiboException. */
	public static String openUrl(Context context, String url, WeiboParameters params) throws WeiboException {
		try {
			return send(url, "GET", params);
		} catch (IOException e) {
			throw new WeiboException(e.toString());
		}
	}

	/**
	 * Returns the body of a 2xx answer, throws WeiboException with the body of any other. A "pic"
	 * parameter names a file, sent as multipart/form-data with the other parameters.
	 */
	static String send(String url, String method, WeiboParameters params) throws IOException, WeiboException {
		HttpURLConnection conn;
		if ("GET".equals(method)) {
			conn = (HttpURLConnection) new URL(url + "?" + params.encode()).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			int pic = params.keys.indexOf("pic");
			byte[] body;
			if (pic < 0) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				body = params.encode().getBytes(StandardCharsets.UTF_8);
			} else {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				body = multipart(params, params.values.get(pic));
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = conn.getResponseCode();
		InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (in != null)
			in.close();
		if (code / 100 != 2)
			throw new WeiboException(text);
		return text;
	}

	private static byte[] multipart(WeiboParameters params, String file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < params.keys.size(); i++) {
			String key = params.keys.get(i);
			boolean isPic = key.equals("pic");
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
					+ (isPic ? "; filename=\"" + Paths.get(file).getFileName() + "\"\r\nContent-Type: image/png" : "")
					+ "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(isPic ? Files.readAllBytes(Paths.get(file)) : String.valueOf(params.values.get(i)).getBytes(StandardCharsets.UTF_8));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
