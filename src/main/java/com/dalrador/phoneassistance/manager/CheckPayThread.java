/*
 * Asks the server whether payment exists for a manager and local number pair, retrying while the
 * answer is -3. It then stores the charge status and reports the outcome through the handler.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.os.Handler;

import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.util.PhoneUtil;

// 检查是否已缴费
public class CheckPayThread implements Runnable {
	private Handler mHandler;
	private String mManagerNumber;

	public CheckPayThread(Context context, Handler handler, String managerNumber) {
		mHandler = handler;
		mManagerNumber = managerNumber;
	}

	@Override
	public void run() {
		String localNumber = PhoneUtil.getInstance().getLocalPhoneNumber();
		// Without a manager number, the local number is checked against itself.
		String managerNumber = mManagerNumber != null ? mManagerNumber : localNumber;
		ServerServiceManager server = ServerServiceManager.getInstance();
		// -3 表示尚未取得查询结果
		int costStatus = server.hasPayment(managerNumber, localNumber);
		// This makes up to ten queries one second apart, because -3 is also what hasPayment
		// returns when no number comes back.
		for (int count = 1; costStatus == -3 && count < 10; count++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			costStatus = server.hasPayment(managerNumber, localNumber);
		}
		mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DISMISS_PROGRESS_DIALOG);
		// Any positive answer counts as paid. A lasting -3 is a timeout and leaves the stored
		// status unchanged. Zero and other values store 0.
		if (costStatus > 0) {
			StatusManager.getInstance().setChargeStatus(1);
			mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DIALOG_CHECK_TAX_SUCCESS);
		} else if (costStatus == -3) {
			mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DIALOG_CHECK_TAX_TIMEOUT);
		} else {
			StatusManager.getInstance().setChargeStatus(0);
			mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DIALOG_CHECK_TAX_FAIL);
		}
	}
}
