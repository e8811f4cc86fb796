/*
 * Gathers phone-level helpers behind one lazily created instance: device and SIM identifiers from
 * TelephonyManager, network state, the local number, number normalising, and sending SMS or
 * storing a copy in the sent box. Every system service and the content resolver are reached
 * through the application object that ClientExitApplication stores. These methods therefore need
 * ClientExitApplication.onCreate to have run first.
 */
package com.dalrador.phoneassistance.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.dalrador.phoneassistance.manager.StatusManager;

import java.util.ArrayList;

public class PhoneUtil {
	private static PhoneUtil mInstance;

	public static synchronized PhoneUtil getInstance() {
		if (mInstance == null) {
			mInstance = new PhoneUtil();
		}
		return mInstance;
	}

	private Context getContext() {
		return ClientExitApplication.getInstance();
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getIMEI() {
		return getTelephonyManager().getDeviceId();
	}

	public String getIMSI() {
		return getTelephonyManager().getSubscriberId();
	}

	public String getPhoneNumber() {
		return getTelephonyManager().getLine1Number();
	}

	public boolean isNetWorkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check comes
		// before isConnected.
		return info != null && info.isConnected();
	}

	public String getLocalPhoneNumber() {
		return StatusManager.getInstance().getLocalPhoneNumber();
	}

	public void saveLocalPhoneNumber(String number) {
		// Stores the number under local_number; commit writes synchronously and returns only once
		// the value is stored.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putString("local_number", number).commit();
	}

	/**
	 * Drops separators and a +86 or 86 prefix. Returns the 11-digit mobile number, or null.
	 */
	public String filterPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// Keeps only digits and plus signs. For example, "+86 139-1234-5678" becomes
		// "+8613912345678", and the +86 branch below turns it into "13912345678".
		String s = number.replaceAll("[^0-9+]", "");
		// A bare 86 is dropped only when the string has 13 digits, so "8613912345678" becomes
		// "13912345678" while shorter strings keep their leading 86.
		if (s.startsWith("+86")) {
			s = s.substring(3);
		} else if (s.startsWith("86") && s.length() == 13) {
			s = s.substring(2);
		}
		// The result must be a 1 followed by ten digits; a short number or a landline number gives
		// null.
		return s.matches("1[0-9]{10}") ? s : null;
	}

	// 发送短信，过长时分条发送
	public void sendMessage(String number, String text) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the text by SMS length; only a text that needs more than one part
		// is sent as multipart, so the receiving phone joins the parts again.
		ArrayList<String> parts = smsManager.divideMessage(text);
		if (parts.size() > 1) {
			smsManager.sendMultipartTextMessage(number, null, parts, null, null);
		} else {
			smsManager.sendTextMessage(number, null, text, null, null);
		}
	}

	public void sendShortMessage(String number, String text) {
		// Sends the text as one SMS with no splitting.
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
	}

	// 写入短信发件箱
	public void writeSmsToSentBox(String number, String text) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", text);
		values.put("date", System.currentTimeMillis());
		// The row goes into the sent box with only address, body and the current time.
		getContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}
}
