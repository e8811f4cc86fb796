/*
 * Uploads the given activation status for this device's IMEI to the server and ignores the reply.
 */
package com.dalrador.phoneassistance.manager;

import com.dalrador.phoneassistance.util.PhoneUtil;

// 上传设备管理器的激活状态
public class SetPhoneActiveStatusThread implements Runnable {
	private int mStatus;

	public SetPhoneActiveStatusThread(int status) {
		mStatus = status;
	}

	@Override
	public void run() {
		ServerServiceManager.getInstance().setActiveStatus(PhoneUtil.getInstance().getIMEI(), mStatus);
	}
}
