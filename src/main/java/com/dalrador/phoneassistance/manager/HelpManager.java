/*
 * Provides the alarm actions used during a call for help. These are a looping alarm sound at full
 * alarm volume, one still photo saved to internal storage, an SMS to each stored SOS number, and
 * broadcasts that start or stop help handling. The sound player is the only state kept between
 * calls, and stopAlert releases what startAlert created on the shared instance from getInstances.
 */
package com.dalrador.phoneassistance.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.dalrador.phoneassistance.util.ClientExitApplication;
import com.dalrador.phoneassistance.util.PhoneUtil;

import java.io.File;
import java.io.FileOutputStream;

// 警报声、拍照和求援广播
public class HelpManager {
	private static final String TAG = "HelpManager";
	/**
	 * OneKeyForHelpService registers for these two actions: the start action begins recording and
	 * location, and the stop action ends them.
	 */
	public static final String ACTION_START_FOR_HELP = "com.dalrador.action.START_FOR_HELP";
	public static final String ACTION_STOP_FOR_HELP = "com.dalrador.action.STOP_FOR_HELP";

	private static HelpManager mInstance;
	private MediaPlayer mMediaPlayer;

	public static synchronized HelpManager getInstances() {
		if (mInstance == null) {
			mInstance = new HelpManager();
		}
		return mInstance;
	}

	// 以闹钟音量循环播放警报声
	public void startAlert(int rawId) {
		// Releasing any current player first means a second call replaces the alarm instead of
		// leaving the old player running.
		stopAlert();
		Context context = ClientExitApplication.getInstance();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The flag 0 sets the volume without showing the volume panel or playing a feedback sound.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			// The android.resource URI, built from the package name and raw id, lets MediaPlayer
			// read the sound from the app's own resources.
			mMediaPlayer.setDataSource(context,
					Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "startAlert", e);
		}
	}

	public void stopAlert() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// 拍一张照片保存到程序的文件目录
	public void takePhoto() {
		final File dir = ClientExitApplication.getInstance().getFilesDir();
		try {
			final Camera camera = Camera.open();
			// A dummy SurfaceTexture serves as the preview target, because the camera needs a
			// running preview before takePicture.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera c) {
					try {
						FileOutputStream out = new FileOutputStream(new File(dir,
								"photo_" + System.currentTimeMillis() + ".jpg"));
						out.write(data);
						out.close();
					} catch (Exception e) {
						Log.e(TAG, "save photo", e);
					}
					// The camera is released in the callback, after the write has finished or
					// failed.
					camera.release();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "takePhoto", e);
		}
	}

	// 给保存的求助号码发短信
	public void sendMessageToSosNumbers(String message) {
		StatusManager statusManager = StatusManager.getInstance();
		for (String number : new String[] { statusManager.getSosNumber1(), statusManager.getSosNumber2(),
				statusManager.getSosNumber3() }) {
			// Null or empty slots are skipped, so zero to three messages go out depending on how
			// many numbers are saved.
			if (number != null && !"".equals(number)) {
				PhoneUtil.getInstance().sendMessage(number, message);
			}
		}
	}

	public void sendStartForHelpBroadcast() {
		ClientExitApplication.getInstance().sendBroadcast(new Intent(ACTION_START_FOR_HELP));
	}

	public void sendStopForHelpBroadcast() {
		ClientExitApplication.getInstance().sendBroadcast(new Intent(ACTION_STOP_FOR_HELP));
	}
}
