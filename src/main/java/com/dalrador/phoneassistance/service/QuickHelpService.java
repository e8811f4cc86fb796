/*
 * Watches for a headset being plugged in or external power being connected. When the matching
 * preference switch is on and no help is active, it stores the trigger mode and opens MainActivity
 * with the starthelp extra. The receiver lives from onCreate to onDestroy.
 */
package com.dalrador.phoneassistance.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.manager.StatusManager;

// 插入耳机或连接USB时启动求援
public class QuickHelpService extends Service {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 注册时收到的耳机状态不是插入动作
			if (isInitialStickyBroadcast()) {
				return;
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// The headset broadcast also fires on unplug with state 0, so only state 1 counts.
				if (intent.getIntExtra("state", 0) == 1 && preferences.getBoolean("headset_for_help_key", false)) {
					startForHelp(4);
				}
			} else if (preferences.getBoolean("usb_for_help_key", false)) {
				startForHelp(5);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 4: 耳机求援, 5: USB求援
	private void startForHelp(int mode) {
		StatusManager statusManager = StatusManager.getInstance();
		// Skipping while help is active keeps repeated plugs from relaunching help or overwriting
		// the stored mode.
		if (!statusManager.getHelpStatus()) {
			statusManager.setForHelpMode(mode);
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("starthelp", true);
			// A service has no task of its own, so NEW_TASK is needed to start an activity from
			// it.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
}
