/*
 * Sets a number's password on the server off the UI thread. Only a reply of 1 stores the password
 * and the password-set flag locally. Any other reply, including -1 for no answer, is reported as
 * failure after the dialog is dismissed.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.os.Handler;

import com.dalrador.phoneassistance.MainActivity;

// 在服务器上设置管理密码
public class SetPasswordThread implements Runnable {
	private Handler mHandler;
	private String mNumber;
	private String mPassword;

	public SetPasswordThread(Context context, Handler handler, String number, String password) {
		mHandler = handler;
		mNumber = number;
		mPassword = password;
	}

	@Override
	public void run() {
		int ret = ServerServiceManager.getInstance().setUserPwd(mNumber, mPassword);
		mHandler.sendEmptyMessage(MainActivity.MSG_DISMISS_PROGRESS_DIALOG);
		if (ret == 1) {
			StatusManager statusManager = StatusManager.getInstance();
			statusManager.setPassword(mPassword);
			statusManager.setUserPwdStatus(true);
			mHandler.sendEmptyMessage(MainActivity.MSG_SET_PWD_SUCCESS);
		} else {
			mHandler.sendEmptyMessage(MainActivity.MSG_SET_PWD_FAIL);
		}
	}
}
