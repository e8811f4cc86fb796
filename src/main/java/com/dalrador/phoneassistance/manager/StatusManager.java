/*
 * Keeps every app setting as a key in the default SharedPreferences, read fresh on each getter
 * call. Values therefore survive restarts and match what services see when they read those
 * preferences directly. Each setter saves through commit, which writes synchronously before
 * returning. Absent keys fall back to fixed defaults: null for strings, false for flags, 0 for
 * most ints, and 10 for shake sensitivity.
 */
package com.dalrador.phoneassistance.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrador.phoneassistance.util.ClientExitApplication;

// 程序的各项状态，保存在默认的SharedPreferences中
public class StatusManager {
	private static StatusManager mInstance;

	public static synchronized StatusManager getInstance() {
		if (mInstance == null) {
			mInstance = new StatusManager();
		}
		return mInstance;
	}

	/**
	 * No preferences object is cached; each call looks up the default file through the application
	 * context.
	 */
	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ClientExitApplication.getInstance());
	}

	private void putString(String key, String value) {
		// commit returns only after the write, so a getter called right after a setter sees the
		// new value.
		getPreferences().edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public String getLocalPhoneNumber() {
		// Returns null while local_number is unset.
		return getPreferences().getString("local_number", null);
	}

	public String getManagerPhoneNumber() {
		return getPreferences().getString("manager_number", null);
	}

	public void setManagerPhoneNumber(String number) {
		putString("manager_number", number);
	}

	public String getSosNumber1() {
		return getPreferences().getString("sos_num1", null);
	}

	public String getSosNumber2() {
		return getPreferences().getString("sos_num2", null);
	}

	public String getSosNumber3() {
		return getPreferences().getString("sos_num3", null);
	}

	// null或空号码删除该号码
	private void putSosNumber(String key, String number) {
		// An empty string is mapped to null, and putString with a null value acts as remove, so
		// the getter returns null afterwards.
		putString(key, "".equals(number) ? null : number);
	}

	public void setSosNumber1(String number) {
		putSosNumber("sos_num1", number);
	}

	public void setSosNumber2(String number) {
		putSosNumber("sos_num2", number);
	}

	public void setSosNumber3(String number) {
		putSosNumber("sos_num3", number);
	}

	public String getPassword() {
		return getPreferences().getString("password", null);
	}

	public void setPassword(String password) {
		putString("password", password);
	}

	public boolean getHelpStatus() {
		return getPreferences().getBoolean("help_status", false);
	}

	public void setHelpStatus(boolean status) {
		putBoolean("help_status", status);
	}

	public boolean getAckPhoneNumberStatus() {
		return getPreferences().getBoolean("ack_local_number_status", false);
	}

	public void setAckPhoneNumberStatus(boolean status) {
		putBoolean("ack_local_number_status", status);
	}

	// 0: 未缴费
	public int getChargeStatus() {
		// CheckPayThread stores 1 here after a positive server answer, and 0 after a negative one.
		return getPreferences().getInt("charge_status", 0);
	}

	public void setChargeStatus(int status) {
		putInt("charge_status", status);
	}

	public int getLocalNumberChargeStatus() {
		return getPreferences().getInt("local_number_charge_status", 0);
	}

	public void setLocalNumberChargeStatus(int status) {
		putInt("local_number_charge_status", status);
	}

	public String getChargeSmsNumber() {
		return getPreferences().getString("charge_sms_number", null);
	}

	public boolean getBindStatus() {
		return getPreferences().getBoolean("bind_status", false);
	}

	public void setBindStatus(boolean status) {
		putBoolean("bind_status", status);
	}

	public boolean getCardChangeStatus() {
		return getPreferences().getBoolean("card_change_status", false);
	}

	public void setCardChangeStatus(boolean status) {
		putBoolean("card_change_status", status);
	}

	public boolean getUserPwdStatus() {
		return getPreferences().getBoolean("user_pwd_status", false);
	}

	public void setUserPwdStatus(boolean status) {
		putBoolean("user_pwd_status", status);
	}

	public boolean getAlertRingingStatus() {
		return getPreferences().getBoolean("alert_ringing_status", false);
	}

	public void setAlertRingingStatus(boolean status) {
		putBoolean("alert_ringing_status", status);
	}

	// 2, 3: 求援中，定位结果以短信发送给求助号码
	public int getBDLocationType() {
		// The default 0 is a type BDLocationManager does not send fixes for.
		return getPreferences().getInt("bd_location_type", 0);
	}

	public void setBDLocationType(int type) {
		putInt("bd_location_type", type);
	}

	// 4: 耳机求援, 5: USB求援
	public int getForHelpMode() {
		// The default 0 matches neither help mode.
		return getPreferences().getInt("for_help_mode", 0);
	}

	public void setForHelpMode(int mode) {
		putInt("for_help_mode", mode);
	}

	public void putHeadsetForHelpTime(long time) {
		// This writes a long directly rather than through a helper, with the same synchronous
		// commit.
		getPreferences().edit().putLong("headset_for_help_time", time).commit();
	}

	public void putUSBForHelpTime(long time) {
		getPreferences().edit().putLong("usb_for_help_time", time).commit();
	}

	public boolean getHadReadSmsStatus() {
		return getPreferences().getBoolean("had_read_sms_status", false);
	}

	public void setHadReadSmsStatus(boolean status) {
		putBoolean("had_read_sms_status", status);
	}

	// 摇晃求援的灵敏度
	public int getHelpSensitivityValue() {
		// OneKeyForHelpService compares this against acceleration magnitude minus gravity. The
		// default 10 means about 10 m/s² beyond gravity, and smaller values trigger on gentler
		// shakes.
		return getPreferences().getInt("help_sensitivity", 10);
	}

	public void setHelpSensitivityValue(int value) {
		putInt("help_sensitivity", value);
	}
}
