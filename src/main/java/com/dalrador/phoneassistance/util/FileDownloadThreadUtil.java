/*
 * Downloads a URL into savePath from inside its constructor. The file is named after the URL's
 * last path segment, and the progress dialog's bar moves as bytes arrive. The dialog is dismissed
 * whether the download succeeds or fails; a failure is only logged.
 */
package com.dalrador.phoneassistance.util;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 下载文件到savePath，下载过程显示在进度框中
public class FileDownloadThreadUtil {
	private static final String TAG = "FileDownloadThreadUtil";

	public FileDownloadThreadUtil(String savePath, String url, ProgressDialog progressDialog) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			progressDialog.setMax(conn.getContentLength());
			File dir = new File(savePath);
			dir.mkdirs();
			InputStream in = conn.getInputStream();
			// Takes the name after the last slash, so a URL ending in /app.apk is saved as
			// app.apk.
			FileOutputStream out = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf("/") + 1)));
			byte[] buffer = new byte[4096];
			int count = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				// Progress counts bytes received, the same unit as the content length passed to
				// setMax.
				progressDialog.setProgress(count);
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + url, e);
		}
		progressDialog.dismiss();
	}
}
