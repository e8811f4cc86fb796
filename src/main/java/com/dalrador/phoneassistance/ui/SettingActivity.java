/*
 * Shows the preference screen built from the setting XML; the framework saves its values to the
 * default shared preferences.
 */
package com.dalrador.phoneassistance.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalrador.phoneassistance.R;

// 设置：求援设置、救援号码、求助号码
public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
