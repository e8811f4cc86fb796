/*
 * Sends a bind request off the UI thread. It asks the server to bind the stored local number and
 * this device's IMEI to the given manager number, then reports back through the handler using
 * RegisterActivity message codes.
 */
package com.dalrador.phoneassistance.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalrador.phoneassistance.ui.RegisterActivity;
import com.dalrador.phoneassistance.util.PhoneUtil;

// 绑定管理号码
public class BindOneselfThread implements Runnable {
	private Handler mHandler;
	private String mManagerNumber;

	public BindOneselfThread(Handler handler, String managerNumber) {
		mHandler = handler;
		mManagerNumber = managerNumber;
	}

	@Override
	public void run() {
		StatusManager statusManager = StatusManager.getInstance();
		int ret = ServerServiceManager.getInstance().bindManager(statusManager.getLocalPhoneNumber(),
				mManagerNumber, PhoneUtil.getInstance().getIMEI());
		// The dismiss message is queued before the result, so the dialog closes first.
		mHandler.sendEmptyMessage(RegisterActivity.MSG_DISMISS_PROGRESS_DIALOG_REBIND);
		// On 1 the manager number and bind flag are saved. On -1 the number goes back in the
		// bundle. Any other code, such as -99 for no answer, is reported as a timeout.
		if (ret == 1) {
			statusManager.setManagerPhoneNumber(mManagerNumber);
			statusManager.setBindStatus(true);
			mHandler.sendEmptyMessage(RegisterActivity.MSG_REBIND_SUCCESS);
		} else if (ret == -1) {
			Message msg = mHandler.obtainMessage(RegisterActivity.MSG_REBIND_ADMIN_ERR);
			Bundle data = new Bundle();
			data.putString("ManagerNumber", mManagerNumber);
			msg.setData(data);
			mHandler.sendMessage(msg);
		} else {
			mHandler.sendEmptyMessage(RegisterActivity.MSG_REBIND_TIMEOUT);
		}
	}
}
