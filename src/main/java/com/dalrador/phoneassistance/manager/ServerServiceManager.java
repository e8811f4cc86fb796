/*
 * Wraps each server method as one WebServiceInterface.request call with alternating parameter
 * names and values, through a shared instance. Numeric calls parse the reply and fall back to a
 * per-method value when the reply is missing or not an integer, so callers compare against that
 * value to detect no answer. After setNetworkState(false), every call returns that fallback, or
 * null for string calls, without contacting the server.
 */
package com.dalrador.phoneassistance.manager;

import com.dalrador.phoneassistance.util.ClientExitApplication;
import com.dalrador.phoneassistance.util.WebServiceInterface;

// 服务器接口的调用，无应答时返回各接口的失败值
public class ServerServiceManager {
	private static ServerServiceManager mInstance;
	/**
	 * This starts as true, so requests go out until the state is switched off.
	 */
	private boolean mNetworkState = true;

	public static synchronized ServerServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new ServerServiceManager();
		}
		return mInstance;
	}

	public void setNetworkState(boolean state) {
		mNetworkState = state;
	}

	private String request(String method, String... params) {
		if (!mNetworkState) {
			return null;
		}
		return WebServiceInterface.request(ClientExitApplication.getInstance(), method, params);
	}

	private int requestInt(int noAnswer, String method, String... params) {
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a null reply ends in
			// noAnswer too. For example, "1" gives 1, while "" or "ok" gives noAnswer.
			return Integer.parseInt(request(method, params));
		} catch (NumberFormatException e) {
			return noAnswer;
		}
	}

	// 1: 密码正确, 0: 密码错误, -2: 号码未注册
	public int checkUserPwd(String number, String pwd) {
		// A missing or non-numeric reply gives -1, which is outside the codes listed above.
		return requestInt(-1, "checkUserPwd", "phoneNo", number, "password", pwd);
	}

	public int setUserPwd(String number, String pwd) {
		return requestInt(-1, "setUserPwd", "phoneNo", number, "password", pwd);
	}

	public String getManagerPhoneNumber(String imei) {
		return request("getManager", "imei", imei);
	}

	// 1: 已缴费, 0: 未缴费, -3: 尚未取得查询结果
	public int hasPayment(String managerNumber, String localNumber) {
		return requestInt(-3, "hasPayment", "managerNo", managerNumber, "phoneNo", localNumber);
	}

	public int getCostState(String localNumber) {
		return requestInt(-1, "getCostState", "phoneNo", localNumber);
	}

	public int setTmSos(String imei, String sos1, String sos2, String sos3) {
		return requestInt(-1, "setTmSos", "imei", imei, "sos1", sos1, "sos2", sos2, "sos3", sos3);
	}

	// "号码1:号码2:号码3"
	public String getTmSos(String imei) {
		return request("getTmSos", "imei", imei);
	}

	public int toChgCard(String imei, int type, String number) {
		// The type is sent as its decimal string, and -99 marks no answer.
		return requestInt(-99, "toChgCard", "imei", imei, "type", String.valueOf(type), "phoneNo", number);
	}

	public int registerManager(String number, String imei) {
		return requestInt(-1, "registerManager", "phoneNo", number, "imei", imei);
	}

	// 1: 绑定成功, -1: 管理号码未注册, -99: 无应答
	public int bindManager(String number, String managerNumber, String imei) {
		return requestInt(-99, "bindManager", "phoneNo", number, "managerNo", managerNumber, "imei", imei);
	}

	public int setActiveStatus(String imei, int status) {
		return requestInt(-1, "setActiveStatus", "imei", imei, "status", String.valueOf(status));
	}
}
