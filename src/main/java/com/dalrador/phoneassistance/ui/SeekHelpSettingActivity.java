/*
 * Settings screen for the help triggers (one key, shake, headset, USB, SMS reminder), backed by
 * the shared StatusManager singleton. onCreate loads the preference XML, looks up each preference
 * by key and registers the activity as its click listener, so every click goes through
 * onPreferenceClick. Clicking any of the four trigger checkboxes first checks that at least one of
 * the three SOS numbers is stored. The NFC entry opens its own screen, and the sensitivity entry
 * opens a dialog that reads and writes the shake sensitivity in StatusManager.
 */
package com.dalrador.phoneassistance.ui;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.broadcast.AdminReceiver;
import com.dalrador.phoneassistance.manager.StatusManager;

public class SeekHelpSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener{

	private Context mContext;
	private String  TAG = "SeekHelpSettingActivity";
	
	private StatusManager mStatusManager;
	private CheckBoxPreference mOnekeyForHelpPref;
	private CheckBoxPreference mShakeForHelpPref;
	private CheckBoxPreference mHeadsetForHelpPref;
	private CheckBoxPreference mUSBForHelpPref;
	private CheckBoxPreference mRemindSmsForHelpPref;
	
	private PreferenceScreen mNfcHelpPreference;
	private PreferenceScreen mSetForHelpShakeSensitiyPreference;
	
	private DevicePolicyManager mDevicePolicyManager;
	private ComponentName mComponentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.perference_set_activity);
		getListView().setBackgroundResource(R.color.white); 
		// A fully transparent cache colour hint stops the list from painting a solid default
		// colour behind rows while scrolling, so the white background stays visible.
		getListView().setCacheColorHint(Color.parseColor("#00000000")); 

		// The preference XML must be loaded before any findPreference call below; otherwise each
		// lookup returns null and setting its click listener fails.
		addPreferencesFromResource(R.xml.seek_help_setting_2);
		mContext = this;
		
		getListView().setDivider(mContext.getResources().getDrawable(R.drawable.one_line_small));
		
		// Shared state holder; the SOS numbers and the shake sensitivity are read from and written
		// to it, not stored in this activity.
		mStatusManager = StatusManager.getInstance();
		mOnekeyForHelpPref = (CheckBoxPreference)findPreference("onekey_for_help_key");
		mOnekeyForHelpPref.setOnPreferenceClickListener(this);
		
		mShakeForHelpPref = (CheckBoxPreference)findPreference("shake_for_help_key");
		mShakeForHelpPref.setOnPreferenceClickListener(this);
		
		mHeadsetForHelpPref = (CheckBoxPreference)findPreference("headset_for_help_key");
		mHeadsetForHelpPref.setOnPreferenceClickListener(this);
		
		mUSBForHelpPref = (CheckBoxPreference)findPreference("usb_for_help_key");
		mUSBForHelpPref.setOnPreferenceClickListener(this);
		
		mNfcHelpPreference = (PreferenceScreen) findPreference("key_nfc_help_set");
		mNfcHelpPreference.setOnPreferenceClickListener(this);
		
		mSetForHelpShakeSensitiyPreference = (PreferenceScreen)findPreference("key_for_help_menu");
		mSetForHelpShakeSensitiyPreference.setOnPreferenceClickListener(this);
		
		mRemindSmsForHelpPref = (CheckBoxPreference)findPreference("remind_sms_for_help_key");
		mRemindSmsForHelpPref.setOnPreferenceClickListener(this);

		// Device policy manager and the admin receiver component are prepared here for
		// device-admin use.
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(this,AdminReceiver.class);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		// Only these four checkboxes are gated on an SOS number. The SMS reminder checkbox matches
		// none of the branches, so its click only returns true.
		if(preference == mShakeForHelpPref 
				|| preference == mOnekeyForHelpPref
				|| preference == mHeadsetForHelpPref
				|| preference == mUSBForHelpPref
				)
		{
			// These triggers need at least one SOS number; send the user to set one up first
			if((mStatusManager.getSosNumber1() == null || "null".equals(mStatusManager.getSosNumber1()))
					&& (mStatusManager.getSosNumber2() == null || "null".equals(mStatusManager.getSosNumber2()))
					&& (mStatusManager.getSosNumber3() == null || "null".equals(mStatusManager.getSosNumber3())))
			{
				// Reached when each number is null or the literal string "null", in any mix.
				Toast.makeText(mContext, "您未设定救援者号码，请先添加!", Toast.LENGTH_SHORT).show();
				Intent i = new Intent(this, SetSOSNOActivity.class);
				// NEW_TASK is set on this launch, as on the NFC launch below.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}else if(preference == mNfcHelpPreference)
		{
			Intent i = new Intent(this,NFCActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else if(preference == mSetForHelpShakeSensitiyPreference)
		{
			CreateSetForHelpShakeSensitivityDialog();
		}
		// Returns true for every preference, reporting each click as handled by this listener.
		return true;
	}
	
	/**
	 * Builds a fresh dialog around a newly inflated seek bar on every call, so no seek bar state
	 * carries over between openings.
	 */
	private void CreateSetForHelpShakeSensitivityDialog(){
		
		final View v = LayoutInflater.from(mContext)
				.inflate(R.layout.dialog_shake_sensitivity_for_help,
						null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.title_dialog_set_sensitivity_for_help);

		builder.setView(v).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The bar is looked up through the captured dialog view when OK is
						// pressed, so the value saved is its position at that moment.
						SeekBar seekBar = (SeekBar)v.findViewById(R.id.seekbarShakeForHelp);
						Log.d(TAG, "progress = "+seekBar.getProgress());
						mStatusManager.setHelpSensitivityValue(seekBar.getProgress());
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		// Runs after show() but on the same inflated view, so the bar opens at the stored value.
		// For example, a stored 5 shows at 5; dragging to 8 and pressing OK stores 8, while Cancel
		// leaves 5 unchanged.
		SeekBar seekBar = (SeekBar)v.findViewById(R.id.seekbarShakeForHelp);
		seekBar.setProgress(mStatusManager.getHelpSensitivityValue());
		
	}
}
