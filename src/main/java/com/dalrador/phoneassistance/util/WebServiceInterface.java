/*
 * Sends GET requests to the server's phone service and returns the response body as trimmed UTF-8
 * text. request builds the URL from a base address in resources, the method name and URL-encoded
 * name=value pairs. Any exception or any status other than 200 gives null. getVersionUrl and
 * getAppLockUrl are thin wrappers over it.
 */
package com.dalrador.phoneassistance.util;

import android.content.Context;
import android.util.Log;

import com.dalrador.phoneassistance.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 调用服务器的接口：地区网址:8080/service/phone!方法.do?参数
public class WebServiceInterface {
	private static final String TAG = "WebServiceInterface";

	/**
	 * params are name, value pairs. Returns the answer's text, or null when there is no answer.
	 */
	public static String request(Context context, String method, String... params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder(context.getString(R.string.prex_url_for_area));
			url.append(":8080/service/phone!").append(method).append(".do?");
			// Walks the params two at a time, and a trailing name with no value is skipped. For
			// example, ("imei", "123", "num", null) gives imei=123&num=.
			for (int i = 0; i + 1 < params.length; i += 2) {
				String value = params[i + 1] == null ? "" : params[i + 1];
				url.append(i == 0 ? "" : "&").append(params[i]).append("=")
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Ten-second limits on connecting and on reading keep a stalled server from blocking
			// the calling thread without end.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// trim drops leading and trailing whitespace, so a body made only of spaces comes back
			// as an empty string.
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			Log.e(TAG, method + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, including the early return for a status other than 200.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getVersionUrl(Context context) {
		// Stays "0" if the package info can't be read, so the request is still sent.
		String versionCode = "0";
		try {
			versionCode = String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		String url = request(context, "getVersionUrl", "versionCode", versionCode);
		// An empty body means there is no URL, so it becomes null, the same result as a failed
		// request.
		return "".equals(url) ? null : url;
	}

	public static String getAppLockUrl(Context context) {
		return request(context, "getAppLockUrl");
	}
}
