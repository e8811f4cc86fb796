/*
 * Registers this phone's number and IMEI as a manager on the server, retrying while the answer is
 * -1. It then tells the handler to close the dialog and show success or timeout.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.os.Handler;

import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.util.PhoneUtil;

// 将本机号码注册为管理员
public class CheckAndRegisterAsManagerThread implements Runnable {
	private Handler mHandler;

	public CheckAndRegisterAsManagerThread(Context context, Handler handler) {
		mHandler = handler;
	}

	@Override
	public void run() {
		PhoneUtil phoneUtil = PhoneUtil.getInstance();
		ServerServiceManager server = ServerServiceManager.getInstance();
		int ret = server.registerManager(phoneUtil.getLocalPhoneNumber(), phoneUtil.getIMEI());
		// This makes at most ten calls, one second apart. Note that -1 is also the value returned
		// when no number comes back from the server.
		for (int count = 1; ret == -1 && count < 10; count++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			ret = server.registerManager(phoneUtil.getLocalPhoneNumber(), phoneUtil.getIMEI());
		}
		mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DISMISS_PROGRESS_DIALOG);
		mHandler.sendEmptyMessage(ret == 1 ? CheckPhoneNumberActivity.MSG_CHECK_REGISTER_AS_MANAGER_SUCCESS
				: CheckPhoneNumberActivity.DIALOG_CHECK_REGISTER_AS_MANAGER_TIMEOUT);
	}
}
