/*
 * Shows a page's alert() as a native dialog that can only be closed with its OK button.
 */
package com.dalrador.phoneassistance.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalrador.phoneassistance.R;

// 网页的alert以对话框显示
public class MyWebChromeClient extends WebChromeClient {
	private Context mContext;

	public MyWebChromeClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(mContext).setTitle(R.string.title_dialog_hint).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the JsResult lets the page's script, which is blocked in
						// alert(), go on.
						result.confirm();
					}
				}).show();
		// Returning true tells the WebView the alert is handled here, so it shows no dialog of its
		// own.
		return true;
	}
}
