/*
 * Fetches the SOS numbers saved on the server for this IMEI and stores them locally.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;

import com.dalrador.phoneassistance.util.PhoneUtil;

// 从服务器取回保存的求助号码
public class DoGetSosNumbersThread implements Runnable {

	public DoGetSosNumbersThread(Context context) {
	}

	@Override
	public void run() {
		String record = ServerServiceManager.getInstance().getTmSos(PhoneUtil.getInstance().getIMEI());
		if (record != null && !"".equals(record)) {
			// Limit -1 keeps empty fields, so "a::c" gives three entries. Missing entries become
			// empty, which StatusManager stores as removed.
			String[] numbers = record.split(":", -1);
			StatusManager statusManager = StatusManager.getInstance();
			statusManager.setSosNumber1(numbers[0]);
			statusManager.setSosNumber2(numbers.length > 1 ? numbers[1] : "");
			statusManager.setSosNumber3(numbers.length > 2 ? numbers[2] : "");
		}
	}
}
