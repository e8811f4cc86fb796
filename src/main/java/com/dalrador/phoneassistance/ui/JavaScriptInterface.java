/*
 * Turns calls from a page's script into messages on a Handler, so the work they ask for runs on
 * the Handler's thread and not on the WebView's script bridge thread. Every method except
 * inputPhoneNumber sends an empty message whose what code is a constant of HelpServerActivity or
 * PayForWebActivity. The activity argument is not kept.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;

// 网页通过window.Android调用，消息交给页面所在界面的Handler处理
public class JavaScriptInterface {
	/**
	 * Receives every message from the page; its owner decides which what codes it handles.
	 */
	private Handler mHandler;

	public JavaScriptInterface(Activity activity, Handler handler) {
		mHandler = handler;
	}

	@JavascriptInterface
	public void adminSet() {
		mHandler.sendEmptyMessage(HelpServerActivity.DIALOG_ADMIN_SET);
	}

	@JavascriptInterface
	public void exitAdmin() {
		mHandler.sendEmptyMessage(HelpServerActivity.EXIT_ADMIN);
	}

	// numbers: 已管理的号码, "号码1:号码2:号码3"
	@JavascriptInterface
	public void inputPhoneNumber(String numbers) {
		// obtainMessage puts the number list in obj, so the handler reads it from msg.obj.
		mHandler.obtainMessage(HelpServerActivity.DIALOG_INPUT_PHONE_NUMBER, numbers).sendToTarget();
	}

	@JavascriptInterface
	public void doSuccess() {
		mHandler.sendEmptyMessage(HelpServerActivity.DIALOG_DO_SUCCESS);
	}

	@JavascriptInterface
	public void privacySettings() {
		mHandler.sendEmptyMessage(HelpServerActivity.DIALOG_PRIVACY_SETTINGS);
	}

	@JavascriptInterface
	public void isPay() {
		mHandler.sendEmptyMessage(PayForWebActivity.IS_PAY);
	}

	@JavascriptInterface
	public void alert() {
		mHandler.sendEmptyMessage(PayForWebActivity.ALERT);
	}
}
