/*
 * Runs the active part of a call for help. On the start broadcast it marks help as active, texts
 * the SOS numbers, records microphone audio to a timestamped 3GP file, and starts location
 * updates. The stop broadcast or destruction ends recording and location. The help receiver is
 * registered in onCreate. The accelerometer listener is added by a start command with
 * action_start_shake_service, and a strong shake opens MainActivity to begin help.
 */
package com.dalrador.phoneassistance.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.BDLocationManager;
import com.dalrador.phoneassistance.manager.HelpManager;
import com.dalrador.phoneassistance.manager.StatusManager;

import java.io.File;

// 一键求援：求助短信、后台录音和定位；摇晃手机启动求援
public class OneKeyForHelpService extends Service {
	private static final String TAG = "OneKeyForHelpService";
	private MediaRecorder mMediaRecorder;
	private SensorManager mSensorManager;
	// 求援定位自用一个实例，主界面关闭时不会被停止
	private BDLocationManager mBDLocationManager = new BDLocationManager();

	private BroadcastReceiver mHelpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (HelpManager.ACTION_START_FOR_HELP.equals(intent.getAction())) {
				startForHelp();
			} else {
				stopForHelp();
			}
		}
	};

	private SensorEventListener mShakeListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// This is the acceleration magnitude minus standard gravity. A phone lying still reads
			// about 9.81 and gives about 0, while a shake reaching 22 m/s² gives about 12.2, which
			// passes the default sensitivity of 10.
			double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
			StatusManager statusManager = StatusManager.getInstance();
			// The shake switch is read on every event, so turning it off takes effect at once.
			// While help is already active, no further launch happens.
			if (PreferenceManager.getDefaultSharedPreferences(OneKeyForHelpService.this).getBoolean("shake_for_help_key", false)
					&& force > statusManager.getHelpSensitivityValue() && !statusManager.getHelpStatus()) {
				Intent i = new Intent(OneKeyForHelpService.this, MainActivity.class);
				i.putExtra("starthelp", true);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(HelpManager.ACTION_START_FOR_HELP);
		filter.addAction(HelpManager.ACTION_STOP_FOR_HELP);
		registerReceiver(mHelpReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check keeps a repeated command from registering the listener twice. The intent
		// is null when the system restarts this sticky service.
		if (intent != null && "action_start_shake_service".equals(intent.getAction()) && mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mShakeListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mHelpReceiver);
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mShakeListener);
		}
		// This ends any recording and location still running when the service goes away.
		stopForHelp();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startForHelp() {
		// The flag is set first, so shake and plug triggers stop launching help again.
		StatusManager.getInstance().setHelpStatus(true);
		HelpManager.getInstances().sendMessageToSosNumbers(getString(R.string.text_help_sms));
		try {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(new File(getFilesDir(), "record_" + System.currentTimeMillis() + ".3gp")
					.getPath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "start recording", e);
		}
		mBDLocationManager.startBDLocation();
	}

	private void stopForHelp() {
		if (mMediaRecorder != null) {
			// stop throws when the recorder never started or captured no data, so it is caught to
			// let release still run.
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
				Log.e(TAG, "stop recording", e);
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mBDLocationManager.stopBDLocation();
	}
}
