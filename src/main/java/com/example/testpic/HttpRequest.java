/*
 * Performs a blocking HTTP GET and returns the body decoded as UTF-8, or "" on any exception.
 * Setting the SERVER_PROPERTY system property redirects the request to another host.
 */
package com.example.testpic;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	/**
	 * 系统属性feimi.server(如http://127.0.0.1:8080)设置时，请求改发到该地址，路径和参数不变
	 * (路径开头重复的斜杠合为一个)。
	 */
	public static final String SERVER_PROPERTY = "feimi.server";

	// GET url?param，返回应答内容，失败返回空串
	public static String sendGet(String url, String param) {
		// "?" is always appended, so an empty param still gives "url?".
		String target = url + "?" + param;
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && server.length() > 0) {
			target = server + target.replaceFirst("^[a-zA-Z]+://[^/?]+/*", "/");
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			// Waits up to 10 s to connect and 20 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// HttpURLConnection throws here for error statuses of 400 and above, so those also
			// return "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpRequest", "GET failed:" + target, e);
			return "";
		}
	}
}
