/*
 * Verifies the local number by texting itself a random code, then polling the SMS inbox for a
 * message containing that code. On a match it marks the number as confirmed in StatusManager.
 * Either way, the handler is told to close the dialog and show success or timeout.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.util.PhoneUtil;

import java.util.Random;

// 给本机号码发送验证码短信，在收件箱中收到该短信即校验成功
public class CheckNumberThread implements Runnable {
	private Context mContext;
	private Handler mHandler;

	public CheckNumberThread(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void run() {
		// nextInt(900000) gives 0 to 899999, so the code always has six digits, from 100000 to
		// 999999.
		String code = String.valueOf(100000 + new Random().nextInt(900000));
		PhoneUtil.getInstance().sendMessage(PhoneUtil.getInstance().getLocalPhoneNumber(),
				mContext.getString(R.string.text_check_number, code));
		boolean received = false;
		// The inbox is queried once per second for up to TIMES_FOR_VERIFY_NUMBER rounds, and the
		// loop stops on the first hit. An interrupted sleep just moves on to the query.
		for (int i = 0; i < CheckPhoneNumberActivity.TIMES_FOR_VERIFY_NUMBER && !received; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "_id" }, "body like ?", new String[] { "%" + code + "%" }, null);
			if (cursor != null) {
				received = cursor.getCount() > 0;
				cursor.close();
			}
		}
		if (received) {
			StatusManager.getInstance().setAckPhoneNumberStatus(true);
		}
		mHandler.sendEmptyMessage(CheckPhoneNumberActivity.DISMISS_PROGRESS_DIALOG);
		mHandler.sendEmptyMessage(received ? CheckPhoneNumberActivity.DIALOG_CHECK_NUMBER_SUCCESS
				: CheckPhoneNumberActivity.DIALOG_CHECK__NUMBER_TIMEOUT);
	}
}
