// Stand-in for the app-lock module's preference helper, kept in the "applock" preferences file.
package com.dalrador.applock.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

	private SharedPreferences mPrefs;

	public SharedPreferencesUtil(Context context) {
		mPrefs = context.getSharedPreferences("applock", Context.MODE_PRIVATE);
	}

	public Object getPreference(String key, Object defValue) {
		if (defValue instanceof Boolean) {
			return mPrefs.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Integer) {
			return mPrefs.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Long) {
			return mPrefs.getLong(key, (Long) defValue);
		} else if (defValue instanceof Float) {
			return mPrefs.getFloat(key, (Float) defValue);
		}
		return mPrefs.getString(key, defValue == null ? null : defValue.toString());
	}

	public void setPreference(String key, Object value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}
}
