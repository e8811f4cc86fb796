/*
 * Finds the newest inbox SMS whose body contains either request command text. It sends the sender
 * and the request kind to the handler; with no match, nothing is sent.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.util.PhoneUtil;

// 读取收件箱中最新的管理请求短信
public class ReadInboxSmsThread implements Runnable {
	private Context mContext;
	private Handler mHandler;

	public ReadInboxSmsThread(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void run() {
		String forManager = mContext.getString(R.string.command_request_for_manager);
		String forManaged = mContext.getString(R.string.command_request_for_managed);
		Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "address", "body" }, "body like ? or body like ?",
				new String[] { "%" + forManager + "%", "%" + forManaged + "%" }, "date desc");
		if (cursor == null) {
			return;
		}
		// Sorting by date descending makes the first row the latest matching message.
		if (cursor.moveToFirst()) {
			String address = cursor.getString(0);
			String number = PhoneUtil.getInstance().filterPhoneNumber(address);
			Bundle data = new Bundle();
			// 对方要求管理本机
			data.putBoolean("is_controlled", cursor.getString(1).contains(forManager));
			// If filterPhoneNumber gives null, the raw sender address is sent instead.
			data.putString("number", number != null ? number : address);
			// The Bundle travels in the message's obj field, not its data, so the receiver must
			// read it from obj.
			mHandler.obtainMessage(MainActivity.MSG_SHOW_CONTROLLED_DIALOG, data).sendToTarget();
		}
		cursor.close();
	}
}
