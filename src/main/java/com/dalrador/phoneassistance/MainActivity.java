/*
 * Serves as the home screen of a phone-safety app. It shows two toggle buttons, one for a ringing
 * alarm and one for the one-key SOS, above a grid of four feature tiles, and sends taps on them to
 * other screens. The alarm and SOS state is kept in StatusManager and the default
 * SharedPreferences, and onCreate, onResume and a preference listener each redraw the buttons from
 * that state, so changes made elsewhere show up here. Network work runs on worker threads and
 * reports back through mHandler, which does every dialog and toast on the main thread: the
 * password check, the payment check, the app-lock download and reading the SMS inbox. The
 * phone-server tile needs a network connection and a management password, and onStart compares the
 * stored IMSI with the current SIM, blocking with a password dialog when they differ.
 */
package com.dalrador.phoneassistance;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.applock.activity.SelectModelActivity;
import com.dalrador.applock.server.RunServer;
import com.dalrador.applock.util.SharedPreferencesUtil;
import com.dalrador.phoneassistance.adapter.MenuAdapter;
import com.dalrador.phoneassistance.broadcast.AdminReceiver;
import com.dalrador.phoneassistance.data.MenuInfo;
import com.dalrador.phoneassistance.manager.BDLocationManager;
import com.dalrador.phoneassistance.manager.HelpManager;
import com.dalrador.phoneassistance.manager.ReadInboxSmsThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.SetPasswordThread;
import com.dalrador.phoneassistance.manager.SetPhoneActiveStatusThread;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.manager.WallPaperHelper;
import com.dalrador.phoneassistance.service.RecordAllowedAppsRunningTimeService;
import com.dalrador.phoneassistance.ui.AboutPhoneProtector;
import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.ui.FirstTimeUseActivity;
import com.dalrador.phoneassistance.ui.HelpServerActivity;
import com.dalrador.phoneassistance.ui.PayForGDTXActivity;
import com.dalrador.phoneassistance.ui.QuickCallActivity;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;
import com.dalrador.phoneassistance.ui.SettingActivity;
import com.dalrador.phoneassistance.ui.ShareMapActivity;
import com.dalrador.phoneassistance.ui.ShortCutPopupWindow;
import com.dalrador.phoneassistance.ui.TrafficStatsActivity;
import com.dalrador.phoneassistance.util.ClientExitApplication;
import com.dalrador.phoneassistance.util.DES;
import com.dalrador.phoneassistance.util.FileDownloadThreadUtil;
import com.dalrador.phoneassistance.util.PhoneUtil;
import com.dalrador.phoneassistance.util.SingleThread;
import com.dalrador.phoneassistance.util.WebServiceInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Screen width, read in onCreate. It is the target width for every generateBitmap call and
	 * also the density value generateBitmap applies.
	 */
	private static int mWidth = 0;
	private int mMode = 0;
	/**
	 * Grid positions handled in onItemClick. mImageArray and mTitleResArray hold entries for
	 * positions 0 through 3 only.
	 */
	private final static int PHONE_SERVER = 0;
	private final static int SHARE_LOCATION = 1;
	private final static int APP_LOCK = 2;
	private final static int ONE_KEY_SWITCH = 3;
	private final static int QUICK_DIAL = 4;
	private final static int FOR_ALERT = 5;
	private final static int FOR_HELP = 6;
	private final static int RECENTLY_CALL = 7;
	/**
	 * Also used as the request code of the image picker started from onOptionsItemSelected and
	 * matched in onActivityResult.
	 */
	private final static int WALLPAPER = 8;

	/**
	 * Option menu item ids. onCreateOptionsMenu adds only MENU_SETTINGS and MENU_SHARE, so the
	 * other cases in onOptionsItemSelected run only if items with those ids are added.
	 */
	private final static int MENU_SETTINGS = 1000;
	private final static int MENU_SYSTEM_SETTINGS = 1001;
	private final static int MENU_TRAFFIC_STATS = 1002;
	private final static int MENU_WALLPAPER = 1003;
	private final static int MENU_MANAGER_APPLICATION = 1004;
	private final static int MENU_DEFAULT_WALLPAPER = 1005;
	private final static int MENU_SHARE = 1010;

	private final static String MODE = "mode";

	// 点前弹出dialog代号
	private final static int DIALOG_START_HELP = 200;
	private final static int DIALOG_STOP_HELP = 201;

	/**
	 * Preference key that is true once a picked image has been stored through WallPaperHelper.
	 * While it is false, the bundled wallpaper_bg resource is drawn as the background.
	 */
	private final static String WALLPAPER_KEY = "wallpaper";

	private Context mContext;
	private NetworkInfo mWifiInfo;
	private NetworkInfo mDataInfo;

	private ConnectivityManager mConnectivityManager;
	private StatusManager mStatusManager;

	private HelpManager mHelpManager;

	private PackageManager mPackageManager;
	private AudioManager mAudioManager;
	private TelephonyManager mTelephonyManager;
	/**
	 * Device id from TelephonyManager. It is sent with the manager-number lookup in the payment
	 * thread and with setTmSos after an SOS number is saved.
	 */
	private String mIMEI;

	private WallPaperHelper mWallPaperHelper;
	private int mHeight = 0;

	private Button btn_alert;
	private Button btn_sos;
	private TextView txt_alert, txt_sos;

	private ArrayList<MenuInfo> mMenuList = new ArrayList<MenuInfo>();
	MenuAdapter mMenuAapter;
	GridView mMenuView;
	ImageButton mQuickButton;
	LinearLayout mQuickLL;
	String mColorPickerKey;
	
	/**
	 * Process name compared against each running process in killProcess.
	 */
	private String mPackageName = "com.dalrador.phoneassistance";

	// 百度定位相关运行参数
	private BDLocationManager mBDLocationManager;
	private boolean mBDLThreadRunning = false;
	private boolean mBDLocationRunning = false;

	/**
	 * Tile icons, aligned by index with mTitleResArray and with the constants PHONE_SERVER to
	 * ONE_KEY_SWITCH. Reordering one array without the other puts wrong labels on the tiles and
	 * sends taps to the wrong feature.
	 */
	private int[] mImageArray = { 
			R.drawable.ic_launcher_admin,
			R.drawable.ic_launcher_here,
			R.drawable.ic_launcher_applock,
			R.drawable.ic_launcher_switch, 
	};

	private int[] mTitleResArray = { 
			R.string.desk_help_server, 
			R.string.desk_share_location,
			R.string.switch_app_lock,
			R.string.desk_one_key_switch,
	};

	// Handler消息代号
	private final int CHECK_NEW_VERSION = 1;
	private final int RESTART_BDLOCATION = 99;
	private final int GET_BDLOCATION_OVER = 100;
	private final int MSG_SHOW_CHECK_PWD_PROGRESS_DIALOG = 101;
	/**
	 * Public so that classes outside this activity that are handed mHandler, such as
	 * SetPasswordThread, can post these codes.
	 */
	public static final int MSG_DISMISS_PROGRESS_DIALOG = 102;
	private final int MSG_CHECK_PWD_SUCCESS = 103;
	private final int MSG_CHECK_PWD_FAIL = 104;
	private final int MSG_CHECK_SIM_CHANGE = 105;
	private final int MSG_CHECK_PAY = 106;
	private final int MSG_SHOW_SET_PWD_PROGRESS_DIALOG = 107;
	public static final int MSG_SET_PWD_SUCCESS = 108;
	public static final int MSG_SET_PWD_FAIL = 109;
	/**
	 * Step one of the app-lock download. A worker fetches the URL and stores it, then posts
	 * DOWNING_SOFT_APPLOCK so that softDown runs on the main thread.
	 */
	private final int DOWN_SOFT_APPLOCK = 8890;
	private final int DOWNING_SOFT_APPLOCK = 8891;
	
	private ProgressDialog mProgressDialog;
	private String mApkUrl;
	/**
	 * Static, so it outlives this instance. onStart shows the update dialog while it is true, and
	 * either dialog button clears it so the prompt appears only once.
	 */
	public static boolean HAS_NEW_VERSION = false;
	private boolean newVersionFlag = false;
	private String mApkName = "PhoneAssistance.apk";
	private SharedPreferences mSharedPreferences;
	// SharedPreferences只弱引用监听器，需在此保留
	private SharedPreferences.OnSharedPreferenceChangeListener mHelpStatusListener;

	/**
	 * Used in onResume to test whether AdminReceiver is an active device administrator.
	 */
	private DevicePolicyManager mDevicePolicyManager;
	private ComponentName mComponentName;
	
	//接收短信
	private static final int MSG_READ_SMS = 2000;
	private static final String LOG_TAG = "护身福升级提示";
	private final int ID_USER = 9;
	// 系统正在运行的进程（APP）
	private List<ActivityManager.RunningAppProcessInfo> process;
	private ActivityManager activityMan;// 进程管理
	/**
	 * Set to false in onCreate and to true in onDestroy.
	 */
	private Boolean mBooleanActivityDestroyed = false; // 当前activty是否已经destroyed
	
	/**
	 * Expects a Bundle in msg.obj (not in getData) holding "is_controlled" and "number".
	 */
	public static final int MSG_SHOW_CONTROLLED_DIALOG = 2001;
	
	/**
	 * Lists the running processes and kills each one whose name equals mPackageName. Killing the
	 * process this code runs in ends execution at that point.
	 */
	private void killProcess() {
		activityMan = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		process = activityMan.getRunningAppProcesses();
		int len = process.size();// 运行的进程数
		for (int i = 0; i < len; i++) {
			if (process.get(i).processName.equals(mPackageName)) {
				android.os.Process.killProcess(process.get(i).pid);
			}
		}
	}

	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs on the UI
	 * thread. Worker threads post result codes here instead of touching views themselves.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_CHECK_PWD_PROGRESS_DIALOG:
				showPwdProgressDialog("正在验证密码，请稍等...");
				// The server check runs off the main thread. Result 1 and result -1 both open the
				// help server, 0 means a wrong password, and any other value clears all
				// preferences and restarts registration.
				new Thread(new Runnable() {
					public void run() {
						int count = 0;
						String pwd = mStatusManager.getPassword();
						int ret = 0;
						do {
							ret = mServerServiceManager.checkUserPwd(mStatusManager.getLocalPhoneNumber(), pwd);
							Log.e(TAG, "check pwd result = " + ret);
						} while (ret != 1 && ++count < 5);
						// The dismiss message is posted before the outcome message, so the spinner
						// closes whichever branch follows.
						mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
						if (ret == 1) {
							mHandler.sendEmptyMessage(MSG_CHECK_PWD_SUCCESS);
						}
						else if (ret == 0) {
							mHandler.sendEmptyMessage(MSG_CHECK_PWD_FAIL);
						}
						else if (ret == -1) {
							mHandler.sendEmptyMessage(MSG_CHECK_PWD_SUCCESS);
						}
						else {
							// Wipes every key in the default preferences, including binding state
							// and the stored password, before sending the user to
							// CheckPhoneNumberActivity.
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.clear();
							editor.commit();
							
							Intent intent = new Intent();
							intent.setClass(mContext, CheckPhoneNumberActivity.class);
							startActivity(intent);
						}
					}
				}).start();
				break;
			case MSG_DISMISS_PROGRESS_DIALOG:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case MSG_CHECK_PWD_SUCCESS:
				startHelpServerActivity();
				break;
			case MSG_CHECK_PWD_FAIL:
				Toast.makeText(mContext, R.string.text_pwd_error, Toast.LENGTH_SHORT).show();
				CreateCheckPasswordDialog();
				break;
			case MSG_CHECK_SIM_CHANGE:
				// Any difference between the IMSI saved at registration and the current SIM's IMSI
				// opens the blocking password dialog.
				if (!mSharedPreferences.getString("imsi", "").equals(
						PhoneUtil.getInstance().getIMSI())) {
					SimChangeCheckPasswordDialog();
				}
				break;
			case MSG_CHECK_PAY:
				// The payment check is skipped while a SIM change is pending or while an SOS is
				// active.
				if (!mStatusManager.getCardChangeStatus()
						&& !mStatusManager.getHelpStatus()) {

					final String mManageNumber = mSharedPreferences.getString(
							"manager_number", "");
					final String mLocalNumber = mSharedPreferences.getString(
							"local_number", "");

					if (PhoneUtil.getInstance().isNetWorkConnected()) {

						mServerServiceManager.setNetworkState(true);
						// Before querying payment, the worker refreshes the manager number from
						// the server and keeps the preference value when the reply is null or has
						// no match.
						new SingleThread(new Runnable() {
							public void run() {

								// -3 表示尚未取得查询结果
								int costStatus = -3;
								int costStatus_myself = -3;

								int count = 0;
								String ManageNO = mManageNumber;
								// find() takes the first run of 11 digits anywhere in the reply.
								// For example, "id=12345678901;" yields "12345678901", which then
								// replaces manager_number.
								Pattern pattern = Pattern.compile("[0-9]{11}");
								String str = mServerServiceManager
										.getManagerPhoneNumber(mIMEI);

								if (str != null) {
									Matcher matcher = pattern
											.matcher(str);
									if (matcher.find()) {
										ManageNO = matcher.group();
										SharedPreferences.Editor editor = mSharedPreferences
												.edit();
										editor.putString("manager_number",
												ManageNO);
										editor.commit();
									}
								}

								// Polls once a second for up to ten rounds. Each status is queried
								// only while it still holds -3, and when the manager is the local
								// number the first result is reused instead of making a second
								// call.
								do {
									if (costStatus == -3) {
										costStatus = mServerServiceManager
												.hasPayment(ManageNO,
														mLocalNumber);
									}

									if (ManageNO.equals(mLocalNumber)) {
										costStatus_myself = costStatus;
									} else if (costStatus_myself == -3) {

										costStatus_myself = mServerServiceManager
												.hasPayment(mLocalNumber,
														mLocalNumber);

									}
									try {
										Thread.sleep(1000);
										count += 1;
									} catch (Exception e) {
									}
								} while ((costStatus == -3 || costStatus_myself == -3)
										&& count < 10);

								// Acts only when both results arrived (greater than -3) and both
								// are below 1. For example, 0 and -1 zero both charge statuses and
								// replace this screen with PayForGDTXActivity. If either result is
								// still -3 after ten rounds, nothing happens.
								if (costStatus < 1
										&& (costStatus > -3)
										&& costStatus_myself < 1
										&& (costStatus_myself > -3)) {
									mStatusManager.setChargeStatus(0);
									mStatusManager.setLocalNumberChargeStatus(0);
									Intent i = new Intent(mContext, PayForGDTXActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
									finish();
								}
							}
						}, "payThread").start();
					}

				}

				break;
			case MSG_SHOW_SET_PWD_PROGRESS_DIALOG:
				showPwdProgressDialog("正在设置密码，请稍等...");
				break;
			case MSG_SET_PWD_SUCCESS:
				Toast.makeText(mContext, "设置密码成功！", Toast.LENGTH_SHORT).show();
				startHelpServerActivity();
				break;
			case MSG_SET_PWD_FAIL:
				Toast.makeText(mContext, "设置密码失败，请重新设置！", Toast.LENGTH_SHORT).show();
				break;
			// 读取收件箱短信
			case MSG_READ_SMS:
				// The reader thread gets mHandler, so it can post back to this handler, for
				// example MSG_SHOW_CONTROLLED_DIALOG.
				new Thread(new ReadInboxSmsThread(mContext, mHandler)).start();
				break;
			case DOWN_SOFT_APPLOCK:
				Toast.makeText(mContext, R.string.download_software_applock_getting, Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {
					public void run() {
						Log.i(TAG,"DOWN_SOFT_PHONEASSISTANCE");
						String softUrl = WebServiceInterface.getAppLockUrl(mContext);
						Log.i(TAG,"applockurl:"+softUrl);
						// The URL goes through preferences and not the message, and the next step
						// reads it back on the main thread, where softDown can build its
						// ProgressDialog.
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("applockurl", softUrl);
						editor.commit();
						mHandler.sendEmptyMessage(DOWNING_SOFT_APPLOCK);
					}
				}).start();
				break;
			case DOWNING_SOFT_APPLOCK:
				String softUrl = mSharedPreferences.getString("applockurl", "");
				// The download starts only when a non-empty URL was stored. Otherwise the step
				// ends after the earlier toast.
				if (!softUrl.equals("")) {
					softDown(softUrl);
				}
				break;
				
			case MSG_SHOW_CONTROLLED_DIALOG:
				// Both values are kept in fields because the dialog's button handlers read them
				// later. A second message that arrives before the user answers overwrites them.
				Bundle data = (Bundle) msg.obj;
				Log.e(TAG, "MSG_SHOW_CONTROLLED_DIALOG");
				if (data != null) {
					mIsControlled = data.getBoolean("is_controlled");
					mControlledNumber = data.getString("number");
					if (mIsControlled) {
						CreateControlledDialog(mControlledNumber + "要求管理你的手机，同意请接受，否则拒绝");
					} else {
						CreateControlledDialog(mControlledNumber + "想将您设为她/他的管理者，同意请接受，否则拒绝");
					}
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Written by MSG_SHOW_CONTROLLED_DIALOG and read by the two buttons of CreateControlledDialog.
	 */
	Boolean mIsControlled;
	String mControlledNumber;
	private ServerServiceManager mServerServiceManager;
	/**
	 * an spins the alarm button and an2 spins the SOS button, each without end until cancelled.
	 */
	RotateAnimation an;
	RotateAnimation an2;

	// 下载应用锁
	private void softDown(String apkurl) {
		// Shows a non-cancelable horizontal progress dialog and passes it to
		// FileDownloadThreadUtil. The install intent is fired as soon as that constructor returns
		// on the worker thread.
		final String down = apkurl;
		final ProgressDialog pd;
		pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(null);
		pd.setMessage(getString(R.string.download_software_applock_downing));
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();
		Log.i(TAG,"down:"+down);
		new Thread() {
			public void run() {
				// Saves under an exampleApp/download/ folder in the directory getSDFile returns.
				String savePath = getSDFile() + File.separator + "exampleApp/download/";
				@SuppressWarnings("unused")
				FileDownloadThreadUtil downloadThreadUtil = new FileDownloadThreadUtil(
						savePath, down, pd);
				// The file name is the last "/" segment of the URL. For example, "x/y/lock.apk"
				// gives "lock.apk", and because split drops trailing empty strings, "x/y/" gives
				// "y".
				String filename = down.split("/")[(down.split("/").length - 1)];
				installAPK(savePath + filename);
			}
		}.start();
	}

	// 取得sdcard或手机机身存储路径
	public String getSDFile() {
		// Uses external storage only when its state is MEDIA_MOUNTED, and otherwise falls back to
		// the download cache directory.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		String sdDir = null;
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory().toString();// 获取跟目录
		} else {
			sdDir = Environment.getDownloadCacheDirectory().toString();
		}
		Log.e(TAG, "sdDir = " + sdDir.toString());
		return sdDir;
	}

	/**
	 * 安装apk
	 */
	private void installAPK(String mApkFilePath) {
		// An ACTION_VIEW intent with the APK MIME type and a file URI hands the file to the system
		// package installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(mApkFilePath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Toggles the alarm from the persisted AlertRingingStatus. Off becomes on: the alert sound
	 * starts, the button spins and the flag is set. On becomes off: the sound stops and the flag
	 * is cleared.
	 */
	public void foralert() {
		
		Log.e(TAG, "AlertRingingStatus = " + mStatusManager.getAlertRingingStatus());
		
		if (!mStatusManager.getAlertRingingStatus()) {
			Log.e(TAG, "Stop -> ring");
			txt_alert.setText(R.string.desk_stop_alert);
			btn_alert.setBackgroundResource(R.drawable.btn_start);
			btn_alert.startAnimation(an);
			Toast.makeText(mContext, R.string.desk_stop_alert_prompt, Toast.LENGTH_LONG).show();
			mHelpManager.startAlert(R.raw.alert);
			mStatusManager.setAlertRingingStatus(true);
		} else {
			Log.e(TAG, "ring -> stop");
			mHelpManager.stopAlert();
			mStatusManager.setAlertRingingStatus(false);
			
			// The background goes back to btn_stop only when an animation is attached, so a button
			// that was not spinning keeps its current background.
			if(btn_alert.getAnimation()!=null) {
				btn_alert.getAnimation().cancel();
				btn_alert.setBackgroundResource(R.drawable.btn_stop);
			}
			txt_alert.setText(R.string.desk_start_alert);
		}
		// Re-attaching the adapter makes the grid rebuild its item views after the state change.
		mMenuView.setAdapter(mMenuAapter);
	}

	/**
	 * Entry point for the SOS button and the grid, which always asks for confirmation before
	 * starting.
	 */
	public void strartHelp() {
		strartHelp(false);
	}
	
	/**
	 * Picks an SOS number from sos_num1, then sos_num2, then sos_num3. With none set, it falls
	 * back to manager_number when that differs from the local number, copying it into sos_num1.
	 * isNFC true starts help at once with no confirmation dialog.
	 */
	public void strartHelp(boolean isNFC) {
		if (!mStatusManager.getHelpStatus()) {
			String localNumber = mSharedPreferences.getString("local_number",
					null);
			String number = mSharedPreferences.getString("manager_number", null);
			String sosNumber = mSharedPreferences.getString("sos_num1", null);
			// Only null moves the search on to the next key. An empty stored sos_num1 stops the
			// search and then fails the non-empty check below.
			if (sosNumber == null) {
				sosNumber = mSharedPreferences.getString("sos_num2", null);
			}
			if (sosNumber == null) {
				sosNumber = mSharedPreferences.getString("sos_num3", null);
			}
			boolean canStartHelp = false;
			if (sosNumber != null && !"".equals(sosNumber)) {
				canStartHelp = true;
			} else if (TextUtils.equals(localNumber, number)
					|| "".equals(number) || number == null
					|| localNumber == number) {
				canStartHelp = false;
			} else {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString("sos_num1", number);
	            editor.commit();
				canStartHelp = true;
			}
			if (canStartHelp) {
				if (isNFC) {
					txt_sos.setText(R.string.desk_stop_forhelp);
					btn_sos.setBackgroundResource(R.drawable.btn_start);
					btn_sos.startAnimation(an2);
					mMenuView.setAdapter(mMenuAapter);
					mHelpManager.takePhoto();
					// Location types 1, 3 and 4 become 3 and every other type becomes 2. For
					// example, 4 becomes 3 and 0 becomes 2.
					if (mStatusManager.getBDLocationType() == 1
							|| mStatusManager.getBDLocationType() == 3
							|| mStatusManager.getBDLocationType() == 4) {
						mStatusManager
								.setBDLocationType(3);
					} else {
						mStatusManager
								.setBDLocationType(2);
					}
					// help_status is not written here. The preference listener registered in
					// onCreate redraws the button whenever another component changes that key.
					mHelpManager.sendStartForHelpBroadcast();
				} else {
					AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("确定启动一键求援?").setMessage("程序将发送求助信息，并开启后台录音和定位！").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							txt_sos.setText(R.string.desk_stop_forhelp);
							btn_sos.setBackgroundResource(R.drawable.btn_start);
							btn_sos.startAnimation(an2);
							Toast.makeText(mContext,
									R.string.desk_stop_forhelp_prompt, Toast.LENGTH_LONG).show();
							mMenuView.setAdapter(mMenuAapter);
							mHelpManager.takePhoto();
							if (mStatusManager.getBDLocationType() == 1
									|| mStatusManager.getBDLocationType() == 3
									|| mStatusManager.getBDLocationType() == 4) {
								mStatusManager
										.setBDLocationType(3);
							} else {
								mStatusManager
										.setBDLocationType(2);
							}
							mHelpManager.sendStartForHelpBroadcast();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialog.show();
				}
				
			} else if (PhoneUtil.getInstance().isNetWorkConnected()) {
				Toast.makeText(mContext, "请先设置求助号码!", Toast.LENGTH_LONG).show();
				Intent i = new Intent(this, SetSOSNOActivity.class);
				startActivity(i);
			} else {

				AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("温馨提示").setMessage("当前网络不可用,请检查网络配置").setNeutralButton("设置网络", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// API level 10 and below opens the wireless settings, and newer versions
						// open the general settings page.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
							startActivityForResult(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS),
									1);
						} else {
							startActivityForResult(new Intent(
									Settings.ACTION_SETTINGS), 1);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
				dialog.show();

			}
		} else {
			// Stopping always asks for confirmation. Clearing help status fires the preference
			// listener, and the stop broadcast follows.
			AlertDialog dialogStopHelp = new AlertDialog.Builder(mContext)
			.setTitle("确定关闭一键求援?")
			.setMessage("确定关闭求援？程序将关闭后台录音和定位！")
			.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mStatusManager.setHelpStatus(false);
							Log.e(TAG, "desk_start_forhelp");
							txt_sos.setText(R.string.desk_start_forhelp);
							if(btn_sos.getAnimation()!=null) {
								btn_sos.getAnimation().cancel();
								btn_sos.setBackgroundResource(R.drawable.btn_stop);
							}
							mMenuView.setAdapter(mMenuAapter);
							mHelpManager.takePhoto();
							mHelpManager.sendStopForHelpBroadcast();
							
							// 4: 耳机求援, 5: USB求援
							int mode = mStatusManager.getForHelpMode();
							if (mode == 4) {
								mStatusManager
										.putHeadsetForHelpTime(System
												.currentTimeMillis());
								Toast.makeText(
										mContext,
										R.string.toast_remind_unplug_headset_for_help,
										Toast.LENGTH_LONG)
										.show();
							} else if (mode == 5) {
								mStatusManager
										.putUSBForHelpTime(System
												.currentTimeMillis());
								Toast.makeText(
										mContext,
										R.string.toast_remind_unplug_usb_for_help,
										Toast.LENGTH_LONG).show();
							}
							// The mode is reset only after the headset or USB reminder, so that
							// branch still sees the mode that triggered the help.
							mStatusManager.setForHelpMode(0);
						}
					})
			.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).create();
			dialogStopHelp.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, or the framework throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mContext = this;
		mBooleanActivityDestroyed = false;

		// Each button gets its own animation instance, so cancelling the alarm spin does not stop
		// the SOS spin.
		an = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		an.setInterpolator(new LinearInterpolator());
		an.setRepeatCount(Animation.INFINITE);
		an.setDuration(1000);

		an2 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		an2.setInterpolator(new LinearInterpolator());
		an2.setRepeatCount(Animation.INFINITE);
		an2.setDuration(1000);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(R.layout.progress, null);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The listener is registered before mStatusManager is assigned further down, which is why
		// it checks for null. It reacts only to the help_status key.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mHelpStatusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("help_status".equals(key)) {
					if (mStatusManager != null && mStatusManager.getHelpStatus()) {
						txt_sos.setText(R.string.desk_stop_forhelp);
						btn_sos.setBackgroundResource(R.drawable.btn_start);
						btn_sos.startAnimation(an2);
					} else {
						txt_sos.setText(R.string.desk_start_forhelp);
						if(btn_sos.getAnimation()!=null) {
							btn_sos.getAnimation().cancel();
							btn_sos.setBackgroundResource(R.drawable.btn_stop);
						}
					}
					if (mMenuView != null && mMenuAapter != null) {
						mMenuView.setAdapter(mMenuAapter);
						mMenuAapter.notifyDataSetChanged();
					}
				}
			}
		});

		// Screen size in pixels, used to scale wallpapers to fill the whole window.
		mWidth = getWindowManager().getDefaultDisplay().getWidth();
		mHeight = getWindowManager().getDefaultDisplay().getHeight();

		boolean wallPaperEnabled = mSharedPreferences.getBoolean(WALLPAPER_KEY, false);
		mWallPaperHelper = new WallPaperHelper(this);
		View decorView = getWindow().getDecorView();
		// With no stored wallpaper, the bundled image is decoded from the raw resource and scaled
		// to cover the screen.
		if (!wallPaperEnabled) {
			Resources resources = getResources();
			InputStream in = resources.openRawResource(R.drawable.wallpaper_bg);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
			Bitmap newBd = generateBitmap(this, bitmap, mWidth, mHeight);
			decorView.setBackgroundDrawable(new BitmapDrawable(newBd));
		} else {
			Bitmap bm = mWallPaperHelper.getImage();
			decorView.setBackgroundDrawable(new BitmapDrawable(bm));
		}
		
		mPackageManager = getPackageManager();

		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mIMEI = mTelephonyManager.getDeviceId();

		mConnectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mHelpManager = HelpManager.getInstances();

		mBDLocationManager = BDLocationManager.getInstances();

		// StatusManager must be assigned before the button state below is restored from it.
		mStatusManager = StatusManager.getInstance();
		mServerServiceManager = ServerServiceManager.getInstance();
		
		btn_alert = (Button) findViewById(R.id.btn_alert);
		txt_alert = (TextView) findViewById(R.id.txt_alert);
		btn_alert.setOnClickListener(new btn_alert_onclick());

		txt_sos = (TextView) findViewById(R.id.txt_sos);
		btn_sos = (Button) findViewById(R.id.btn_sos);
		btn_sos.setOnClickListener(new btn_start_onclick());

		// Restores the spinning or idle look of the alarm button from the persisted flag. The
		// getAnimation check keeps the animation from being started twice.
		if (mStatusManager.getAlertRingingStatus()) {
			txt_alert.setText(R.string.desk_stop_alert);

			if (btn_alert.getAnimation() == null) {
				btn_alert.setBackgroundResource(R.drawable.btn_start);
				btn_alert.startAnimation(an);
			}

		} else {
			txt_alert.setText(R.string.desk_start_alert);
			if (btn_alert.getAnimation() != null) {
				btn_alert.getAnimation().cancel();
				btn_alert.setBackgroundResource(R.drawable.btn_stop);
			}
		}

		if (mStatusManager.getHelpStatus()) {
			btn_sos.setBackgroundResource(R.drawable.btn_start);
			btn_sos.startAnimation(an2);
			txt_sos.setText(R.string.desk_stop_forhelp);
		} else {
			txt_sos.setText(R.string.desk_start_forhelp);
			if (btn_sos.getAnimation() != null) {
				btn_sos.getAnimation().cancel();
				btn_sos.setBackgroundResource(R.drawable.btn_stop);
			}
		}
		
		mMenuView = (GridView) findViewById(R.id.gridView);
		mMenuAapter = new MenuAdapter(this, mImageArray, mTitleResArray);
		mMenuView.setAdapter(mMenuAapter);
		mMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				Log.d(TAG, "postion = " + postion);
				switch (postion) {
				case PHONE_SERVER:
					// A set children_remote_lock_flag blocks the phone server and shows a toast
					// instead.
					SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(mContext);
					boolean children_remote_lock = (Boolean) preferencesUtil.getPreference("children_remote_lock_flag", false);
					if (children_remote_lock) {
						Toast.makeText(mContext, getString(R.string.txt_admin_children_remote_lock), Toast.LENGTH_LONG).show();
					} else {
						startPhoneServer();
					}
					break;
				case SHARE_LOCATION:	
					if (!PhoneUtil.getInstance().isNetWorkConnected()) {
						showNetWorkUnavailableToast();
					} else {
						Intent mapIntent = new Intent(mContext, ShareMapActivity.class);
						mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mapIntent);
					}
					break;
					
				case APP_LOCK:
					if (PhoneUtil.getInstance().isNetWorkConnected()) {
						mServerServiceManager.setNetworkState(true);
						// LOCK_NOW is set before SelectModelActivity opens.
						RunServer.LOCK_NOW = true;
						Intent switchApp = new Intent(mContext, SelectModelActivity.class);
						switchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(switchApp);
					} else {
						mServerServiceManager.setNetworkState(false);
						showNetWorkUnavailableToast();
					}
					break;

				// Opens the shortcut popup anchored to the window's decor view.
				case ONE_KEY_SWITCH:
					ShortCutPopupWindow popupWindow = new ShortCutPopupWindow(
							mContext);
					View v = ((Activity) mContext).getWindow().getDecorView();
					popupWindow.showAtLocation(v, Gravity.CENTER_VERTICAL, 0, 0);
					popupWindow.update();
					popupWindow.showAsDropDown(v);
					break;

				case QUICK_DIAL:
					
					Intent quickIntent = new Intent(mContext, QuickCallActivity.class);
					quickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(quickIntent);
					
					break;
				case FOR_ALERT:
					foralert();
					break;
				case FOR_HELP:
					strartHelp();
					break;
				case RECENTLY_CALL:
					Intent recentlyCallIntent = new Intent();
					recentlyCallIntent.setAction(Intent.ACTION_CALL_BUTTON);
					startActivity(recentlyCallIntent);
					break;
				}
			}
		});
		
		
       
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(this, AdminReceiver.class);
		
		
		// The flag is saved after the first broadcast, so the home-screen shortcut is requested
		// only once per install data.
		if (!mSharedPreferences.getBoolean("create_shortcut", false)) {
			createShortcut();
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			edit.putBoolean("create_shortcut", true);
			edit.commit();
		}
		
        // The inbox is read two seconds after creation, and only while the phone is unbound and
        // the SMS has not yet been handled. Accepting in CreateControlledDialog sets the handled
        // flag.
        if (!mStatusManager.getBindStatus() && !mStatusManager.getHadReadSmsStatus()) {
        	Message msg = new Message();
        	msg.what = MSG_READ_SMS;
        	mHandler.sendMessageDelayed(msg, 2000);
        }
              
		// Starts the running-time recording service every time the activity is created.
		Intent recordAppInfoIntent = new Intent(mContext,RecordAllowedAppsRunningTimeService.class);
		mContext.startService(recordAppInfoIntent);
		
		
		Intent i = getIntent();
		if (i !=null) {
			// A starthelp extra starts help without confirmation. Otherwise a startPhoneServer
			// extra opens the password flow, and the two are never both handled.
			if (i.getBooleanExtra("starthelp", false)) {
				strartHelp(true);
			} else if (i.getBooleanExtra("startPhoneServer", false)) {
				startPhoneServer();
			}
		}
		
		// Runs after the launch extras are handled, so FirstTimeUseActivity opens on top of any
		// screen they started.
		firstTimeUse();
		
		ClientExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onNewIntent(Intent i) {
		if (i !=null) {
			if (i.getBooleanExtra("starthelp", false)) {
				strartHelp(true);
			} else if (i.getBooleanExtra("startPhoneServer", false)) {
				startPhoneServer();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Both branches start SetPhoneActiveStatusThread(1). The branch without an active admin
		// first prompts the user to activate device admin.
		if (mDevicePolicyManager.isAdminActive(mComponentName)) {
			new Thread(new SetPhoneActiveStatusThread(1)).start();
			
		} else {
			Toast.makeText(mContext, "请激活设备管理器", Toast.LENGTH_SHORT).show();
			activeAdminPermission();
			new Thread(new SetPhoneActiveStatusThread(1)).start();
		}

		// Repeats the button restore from onCreate, so state changed while the screen was hidden
		// shows on return. The alarm toast appears only when the spin actually restarts.
		if (mStatusManager != null && mStatusManager.getAlertRingingStatus()) {
			txt_alert.setText(R.string.desk_stop_alert);

			if (btn_alert.getAnimation() == null) {
				btn_alert.setBackgroundResource(R.drawable.btn_start);
				btn_alert.startAnimation(an);
				Toast.makeText(mContext, R.string.desk_stop_alert_prompt,
						Toast.LENGTH_LONG).show();
			}

		} else {
			txt_alert.setText(R.string.desk_start_alert);
			if (btn_alert.getAnimation() != null) {
				btn_alert.getAnimation().cancel();
				btn_alert.setBackgroundResource(R.drawable.btn_stop);
			}
		}

		if (mStatusManager != null && mStatusManager.getHelpStatus()) {
			txt_sos.setText(R.string.desk_stop_forhelp);
			btn_sos.setBackgroundResource(R.drawable.btn_start);
			btn_sos.startAnimation(an2);
		} else {
			txt_sos.setText(R.string.desk_start_forhelp);
			if (btn_sos.getAnimation() != null) {
				btn_sos.getAnimation().cancel();
				btn_sos.setBackgroundResource(R.drawable.btn_stop);
			}
		}

		if (mMenuView != null && mMenuAapter != null) {
			mMenuView.setAdapter(mMenuAapter);
			mMenuAapter.notifyDataSetChanged();
		}

		Intent i = getIntent();
		if (i != null) {
			// With an update_version extra and a stored sw_url, an ID_USER message with arg1 set
			// to 1 is posted to mHandler.
			if (i.getBooleanExtra("update_version", false)) {
				mApkUrl = mSharedPreferences.getString("sw_url", null);
				if (mApkUrl != null) {
					Log.e(TAG, "Display dialog");
					Message msgb = new Message();
					msgb.what = ID_USER;
					msgb.arg1 = 1;
					Bundle data = new Bundle();
					msgb.setData(data);
					mHandler.sendMessage(msgb);
				}
			}
		}
	}

	@Override
	public void onStart() {
		// The SIM check is posted on every start, so returning from Home after cancelling the SIM
		// dialog shows it again.
		super.onStart();
		mHandler.sendEmptyMessage(MSG_CHECK_SIM_CHANGE);
		if (HAS_NEW_VERSION) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setMessage(R.string.msg_exist_new_version).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							HAS_NEW_VERSION = false;
							Intent updateIntent = new Intent(mContext, AboutPhoneProtector.class);
							updateIntent.putExtra("update_version_now", true);
							startActivity(updateIntent);
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							HAS_NEW_VERSION = false;
						}
					});
			dialog.show();
		}
	}

	/**
	 * Only two items are added, and the share item sits in group 1.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings)
				.setIcon(R.drawable.ic_menu_yaoyiyao_settings);
		menu.add(1, MENU_SHARE, Menu.NONE, R.string.desk_share_app).setIcon(
				R.drawable.ic_menu_share);
		return true;

	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent settingIntent = new Intent(mContext, SettingActivity.class);
			settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(settingIntent);
			break;
		case MENU_SYSTEM_SETTINGS:
			startActivity(new Intent(Settings.ACTION_SETTINGS));
			break;
		case MENU_TRAFFIC_STATS:
			Intent trafficIntent = new Intent(mContext,
					TrafficStatsActivity.class);
			trafficIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(trafficIntent);
			break;
		case MENU_MANAGER_APPLICATION:
			startActivity(new Intent(
					android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
			break;

		case MENU_WALLPAPER:
			// Opens a chooser for any openable image. The result comes back under request code
			// WALLPAPER.
			i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(
					Intent.createChooser(i, getString(R.string.select_picture)),
					WALLPAPER);
			break;
		case MENU_DEFAULT_WALLPAPER:
			// Clears the flag and redraws the bundled image. The stored image is not deleted, but
			// with the flag false the next pick takes the insert path in onActivityResult.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(WALLPAPER_KEY, false);
			editor.commit();

			Resources resources = getResources();
			InputStream in = resources.openRawResource(R.drawable.wallpaper_bg);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
			Bitmap newBd = generateBitmap(this, bitmap, mWidth, mHeight);
			getWindow().getDecorView().setBackgroundDrawable(
					new BitmapDrawable(newBd));
			break;

		case MENU_SHARE:

			// Shares plain text through a chooser, so the user picks the target app.
			Intent msgIntent = new Intent(Intent.ACTION_SEND);

			msgIntent.setType("text/plain");
			msgIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.desk_share_app));
			msgIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"我在使用手机护身福，它能在你最危急的时刻帮助你，推荐你也用一下，下载地址为：http://download.example/d");
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(msgIntent, "分享"));

			break;
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode = " + requestCode);

		switch (requestCode) {

		case 6:
			// Reads the returned component, logs its label and package, then launches the returned
			// intent itself.
			ComponentName componentName = data.getComponent();
			Log.d(TAG, "Package name = " + data.getPackage());
			ActivityInfo activityInfo = null;
			try {
				activityInfo = mPackageManager.getActivityInfo(componentName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Couldn't find ActivityInfo for selected application", e);
			}
			if (activityInfo != null) {
				ApplicationInfo applicationInfo = new ApplicationInfo();
				String label = (String) activityInfo.loadLabel(mPackageManager);
				String packageName = activityInfo.packageName;
				
				MenuInfo info = new MenuInfo();
								
				Log.e("AppPicker", "Title = " + activityInfo.loadLabel(mPackageManager));
				Log.e("AppPicker", "packageName = " + activityInfo.packageName);
			}
			startActivity(data);
			break;
		case WALLPAPER:
			Log.d(TAG, "WALLPAPER");
			if (data != null) {

				// Resolves the content URI to a file path through the MediaStore DATA column, then
				// decodes and scales the file to the screen.
				Uri uri = data.getData();
				if (uri != null) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					Bitmap bmp = BitmapFactory.decodeFile(path);
					Log.d(TAG, "Width = " + bmp.getWidth());
					Log.d(TAG, "Height = " + bmp.getHeight());
					Bitmap newBmp = generateBitmap(mContext, bmp, mWidth,
							mHeight);
					// The first pick inserts a new row. Once the flag is set, later picks
					// overwrite the row with id 1.
					if (!mSharedPreferences.getBoolean(WALLPAPER_KEY, false)) {
						long id = mWallPaperHelper.insertImage(newBmp);
						Log.d(TAG, "ID = " + id);
					} else {
						mWallPaperHelper.updateImage(1, newBmp);
					}
					getWindow().getDecorView().setBackgroundDrawable(
							new BitmapDrawable(newBmp));
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putBoolean(WALLPAPER_KEY, true);
					editor.commit();
				}
			}

			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Stops any running location request when the screen is destroyed.
		mBooleanActivityDestroyed = true;
		if (mBDLocationManager != null) {
			mBDLocationManager.stopBDLocation();
		}
	}

	/**
	 * Scales bm to cover a width by height RGB_565 bitmap, keeping its aspect ratio, centring it
	 * and cropping the overflow. For example, 1000x1000 on a 480x800 screen: xScale is 0.48 and
	 * yScale is 0.8, so the rect becomes 800x800, shifts left by 160 and is cut to 480 wide. A
	 * null bm returns null.
	 */
	static Bitmap generateBitmap(Context context, Bitmap bm, int width,
			int height) {

		if (bm != null) {

			// The target width is used as the density of the source bitmap, the result bitmap and
			// the canvas.
			int density = width;

			bm.setDensity(density);
			Bitmap newbm = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			newbm.setDensity(density);

			Canvas c = new Canvas(newbm);
			c.setDensity(density);

			Rect targetRect = new Rect();
			targetRect.top = 0;
			targetRect.left = 0;
			targetRect.right = bm.getWidth();
			targetRect.bottom = bm.getHeight();

			int deltaw = 0, deltah = 0;

			// Guards the divisions below. A zero-sized bitmap skips scaling and is drawn with a
			// zero-sized rect at the origin.
			if ((targetRect.right > 0) && (targetRect.bottom > 0)) {
				float xScale = (float) width / targetRect.right;
				float yScale = (float) height / targetRect.bottom;

				// Taking the larger scale makes the image cover both dimensions, so one side
				// overflows rather than leaving bars.
				if (xScale > yScale) {
					targetRect.right = (int) (targetRect.right * xScale);
					targetRect.bottom = (int) (targetRect.bottom * xScale);

				} else {
					targetRect.right = (int) (targetRect.right * yScale);
					targetRect.bottom = (int) (targetRect.bottom * yScale);

				}

				deltaw = width - targetRect.right;
				deltah = height - targetRect.bottom;
			}

			// A negative delta moves the rect left or up by half the overflow, so equal amounts
			// are cut from each side.
			targetRect.offset(deltaw / 2, deltah / 2);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setDither(true);

			// A null source rect draws the whole bitmap, stretched into targetRect, with filtering
			// and dithering.
			c.drawBitmap(bm, null, targetRect, paint);

			bm = newbm;
		}
		return bm;
	}

	private static Intent getImageClipIntent() {

		// Image picker intent with crop extras asking for a 3:5 aspect and the image returned as
		// data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 5);
		intent.putExtra("return-data", true);
		return intent;
	}

	private boolean checkNewVersion() {
		// The result is true whenever the web service returns a non-null URL.
		mApkUrl = WebServiceInterface.getVersionUrl(getApplicationContext());
		Log.e(TAG, "url = " + mApkUrl);
		return mApkUrl != null ? true : false;
	}

	private boolean checkApp() {
		// Returns true when some activity resolves an explicit intent for the settings
		// InstalledAppDetails screen, with mApkName passed as the package extra.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.android.settings",
				"com.android.settings.InstalledAppDetails");
		intent.putExtra("com.android.settings.ApplicationPkgName", mApkName);
		List<ResolveInfo> acts = this.getPackageManager().queryIntentActivities(intent, 0);
			return acts.size() > 0 ? true : false;
	}

	private void createShortcut() {
		// Asks the launcher through its install-shortcut broadcast for an icon that opens
		// CheckPhoneNumberActivity as a launcher entry.
		Intent addIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);

		Intent myIntent = new Intent(this, CheckPhoneNumberActivity.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
		sendBroadcast(addIntent);
	}

	private void activeAdminPermission() {
		// Opens the system device-admin prompt for AdminReceiver with an explanation string.
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.activate_lock_screen_func));
		startActivityForResult(intent, 0);
	}

	private void showNetWorkUnavailableToast() {
		Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_SHORT).show();
	}

	private boolean wifiIsConnected() {
		// Refreshes both cached NetworkInfo fields and returns only the Wi-Fi connection state.
		mDataInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifiInfo != null && mWifiInfo.isConnected();
	}

	/**
	 * Button listener that toggles the alarm through foralert.
	 */
	class btn_alert_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			foralert();
		}
	}

	/**
	 * Button listener that uses the confirming, non-NFC SOS path.
	 */
	class btn_start_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			strartHelp();
		}

	}

	/**
	 * Keeps only ASCII digits and dots. For example, "+1 (55) 5.2" becomes "155.2". address must
	 * be non-null.
	 */
	private static String filterNumericSugar(String address) {
		StringBuilder builder = new StringBuilder();
		int len = address.length();
		for (int i = 0; i < len; i++) {
			char c = address.charAt(i);
			if ((c >= '0' && c <= '9') || c == '.')
				builder.append(c);
		}
		return builder.toString();
	}
	
	/**
	 * Asks for the SOS number twice and reopens itself after each rejected entry. Both entries are
	 * trimmed, must be 11 characters and must match, and the number must differ from local_number.
	 */
	private void CreateInputSosNumberDialog() {
		final View v = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_input_sos_number, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("设置救助号码");
		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText pwdET1 = (EditText) v.findViewById(R.id.et_pwd_1);
				EditText pwdET2 = (EditText) v.findViewById(R.id.et_pwd_2);
				final String pwd1 = pwdET1
						.getText().toString().trim();
				String pwd2 = pwdET2.getText().toString().trim();
				if (pwd1 == null || pwd2 == null) {
					Toast.makeText(mContext, "输入的号码为空，请重新输入", Toast.LENGTH_SHORT).show();
						CreateInputSosNumberDialog();
				}

				else if (pwd1.length() != 11 || pwd2.length() != 11) {
					Toast.makeText(mContext, "输入的号码长度不对", Toast.LENGTH_SHORT).show();
						CreateInputSosNumberDialog();
				} else if (pwd1 == null || !pwd1.equals(pwd2)) {
					Toast.makeText(mContext, "两次输入的号码不一致，请重新输入",
							Toast.LENGTH_SHORT).show();
						CreateInputSosNumberDialog();
				} else {
					String localNumber = mSharedPreferences.getString(
							"local_number", null);
					if (pwd1.equals(localNumber)) {
						Toast.makeText(mContext, "不允许救助号码与本机号码一样，请输入其他号码",
								Toast.LENGTH_LONG).show();
							CreateInputSosNumberDialog();
					} else {
						// After saving sos_num1, a worker texts the new number the text_sos
						// message and registers it with the server under mIMEI.
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString("sos_num1", pwd1);
						editor.commit();
						Toast.makeText(mContext, "设置救助号码成功",
								Toast.LENGTH_SHORT).show();
						new SingleThread(new Runnable() {
							public void run() {
								PhoneUtil.getInstance().sendMessage(
										pwd1,
										mContext.getString(R.string.text_sos));
								ServerServiceManager.getInstance().setTmSos(
										mIMEI, pwd1, "", "");
							}
						}, "updatePWD").start();
					}
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	
	/**
	 * Replaces this screen with the payment activity, on a new task.
	 */
	private void startApplyActivity() {
		Intent i = new Intent(this, PayForGDTXActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	private void startHelpServerActivity() {
		// Uses the same sos_num1, sos_num2, sos_num3 search as strartHelp. With none set, the user
		// goes to set one instead of opening the help server.
		String sosNumber = mSharedPreferences.getString("sos_num1", null);
		if (sosNumber == null) {
			sosNumber = mSharedPreferences.getString("sos_num2", null);
		}
		if (sosNumber == null) {
			sosNumber = mSharedPreferences.getString("sos_num3", null);
		}
		if (sosNumber == null) {
			Intent i = new Intent(this, SetSOSNOActivity.class);
			startActivity(i);
		} else {
			Intent serverIntent = new Intent(mContext, HelpServerActivity.class);
			serverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(serverIntent);
		}
	}

	/**
	 * Network first, then password: with a stored password the server check runs, and otherwise
	 * the user must create one.
	 */
	public void startPhoneServer() {
		if (PhoneUtil.getInstance().isNetWorkConnected()) {
			mServerServiceManager.setNetworkState(true);
			if(mStatusManager.getUserPwdStatus()) {
				mHandler.sendEmptyMessage(MSG_SHOW_CHECK_PWD_PROGRESS_DIALOG);
			}
			else {
				CreatePasswordDialog();
			}
		} else {
			mServerServiceManager.setNetworkState(false);
			showNetWorkUnavailableToast();
		}
	}
	
	/**
	 * Rejects a first entry shorter than 6 characters before comparing the two entries. For
	 * example, "abc12" fails on length, and "abcdef" against "abcdeg" fails as a mismatch.
	 */
	private void CreatePasswordDialog() {
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.title_dialog_set_pwd);
		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText pwdET1 = (EditText) v.findViewById(R.id.et_pwd_1);
				EditText pwdET2 = (EditText) v.findViewById(R.id.et_pwd_2);
				String pwd1 = pwdET1.getText().toString().trim();
				String pwd2 = pwdET2.getText().toString().trim();
				if (pwd1 == null || pwd2 == null) {
					Toast.makeText(mContext, R.string.text_pwd_error_null, Toast.LENGTH_SHORT).show();
					CreatePasswordDialog();
                } else if (pwd1 != null && pwd1.length() < 6) {
                	Toast.makeText(mContext, R.string.text_pwd_error_length, Toast.LENGTH_SHORT).show();
                	CreatePasswordDialog();
				} else if (pwd1 != null && pwd1.equals(pwd2)) {
					String number = mStatusManager.getLocalPhoneNumber();
					// Shows the spinner, then SetPasswordThread runs with mHandler. The
					// MSG_SET_PWD_SUCCESS case toasts and opens the help server, and
					// MSG_SET_PWD_FAIL only toasts.
					mHandler.sendEmptyMessage(MSG_SHOW_SET_PWD_PROGRESS_DIALOG);
					new Thread(new SetPasswordThread(mContext, mHandler, number, pwd1)).start();
				} else {
					Toast.makeText(mContext, R.string.text_pwds_error, Toast.LENGTH_SHORT).show();
					CreatePasswordDialog();
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	private void CreateCheckPasswordDialog() {
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_check_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.title_dialog_input_pwd);
		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText pwdET = (EditText) v.findViewById(R.id.et_pwd);
				String pwd = pwdET.getText().toString().trim();
				String savePwd = mStatusManager.getPassword();
				if (pwd == null || pwd.equals(savePwd)) {
					Toast.makeText(mContext, R.string.text_pwd_error, Toast.LENGTH_SHORT).show();
					CreateCheckPasswordDialog();
				} else {
					// The entered value is stored before the check is reposted, because the worker
					// reads the password back through getPassword.
					mStatusManager.setPassword(pwd);
					mHandler.sendEmptyMessage(MSG_SHOW_CHECK_PWD_PROGRESS_DIALOG);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Not cancelable, so only a button closes it. Cancel only sends the user to the home screen
	 * with the stored IMSI kept, so the next onStart asks again.
	 */
	private void SimChangeCheckPasswordDialog() {
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_check_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("机卡分离");
		builder.setMessage("如果您已经抛弃旧手机卡,确认使用此手机卡,请输入管理密码:");
		builder.setCancelable(false);
		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText pwdET = (EditText) v.findViewById(R.id.et_pwd);
				String pwd = pwdET.getText().toString().trim();

				String savePwd = mStatusManager.getPassword();
				// Empty input or input that differs from the stored management password is
				// rejected, and the dialog reopens.
				if ("".equals(pwd) || pwd == null || !pwd.equals(savePwd)) {
					Toast.makeText(mContext, R.string.text_pwd_error, Toast.LENGTH_SHORT).show();
					SimChangeCheckPasswordDialog();
				} else {
					Toast.makeText(mContext, "密码正确!", Toast.LENGTH_LONG).show();
					
					// Removes the binding keys, including the stored IMSI, so registration starts
					// again with the new SIM. The simChange_re extra is passed to
					// CheckPhoneNumberActivity.
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.remove("local_number");
					editor.remove("imei");
					editor.remove("imsi");
					editor.remove("ack_local_number_status");
					editor.remove("charge_status");
					editor.remove("bind_status");
					editor.remove("card_change_status");
					editor.remove("user_pwd_status");
					editor.remove("used");
					editor.commit();

					Intent intent = new Intent(mContext, CheckPhoneNumberActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("simChange_re", true);
					intent.putExtras(bundle);
					mStatusManager.setCardChangeStatus(false);
					startActivity(intent);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
			}
		}).show();
	}
	
	/**
	 * The buttons branch on mIsControlled. Accepting in the is_controlled case sends a
	 * HANDLE_COMMAND broadcast. Every other case texts mControlledNumber a DES-encrypted command
	 * string, and the plain-text message built first is sent instead only if encryption throws.
	 */
	private void CreateControlledDialog(String title) {
		Log.e(TAG, "CreateControlledDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mIsControlled) {
					Intent i = new Intent();
					i.setAction("com.dalrador.action.HANDLE_COMMAND");
					i.putExtra("command", "4405");
					i.putExtra("number", mControlledNumber);
					i.putExtra("byself", false);
					mContext.sendBroadcast(i);
					Log.d(TAG, "CMD_ACCEPT_BE_CONTROLLED");
				} else {
					String message = mStatusManager.getLocalPhoneNumber() + mContext.getString(R.string.command_accept_be_controller);
					try {
						message = DES.getDes().encryptDES("4406:" + mControlledNumber +":0:0") + "[示例公司]";
					} catch (Exception e) {
						e.printStackTrace();
					}
					PhoneUtil.getInstance().sendMessage(mControlledNumber, message);
				}
				// Only accepting marks the SMS as handled, so after a rejection onCreate still
				// schedules the inbox read.
				mStatusManager.setHadReadSmsStatus(true);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mIsControlled) {
					String message = mStatusManager.getLocalPhoneNumber() + mContext.getString(R.string.command_reject_be_controlled);
					try {
						message = DES.getDes().encryptDES("4410:" + mControlledNumber+":0:0") + "[示例公司]";
					} catch (Exception e) {
						e.printStackTrace();
					}
					PhoneUtil.getInstance().sendMessage(mControlledNumber, message);
				} else {
					String message = mStatusManager.getLocalPhoneNumber() + mContext.getString(R.string.command_reject_be_controller);
					try {
						message = DES.getDes().encryptDES("4409:" + mControlledNumber +":0:0") + "[示例公司]";
					} catch (Exception e) {
						e.printStackTrace();
					}
					PhoneUtil.getInstance().sendMessage(mControlledNumber, message);
				}
			}
		}).show();
	}

	/**
	 * Builds a new spinner each time and replaces the field, so MSG_DISMISS_PROGRESS_DIALOG closes
	 * only the latest one. Cancelling closes the dialog but does not stop the worker.
	 */
	public void showPwdProgressDialog(String title) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(title);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	}
	
	
	/**
	 * The firstTimeUse flag is saved before the intro opens, so FirstTimeUseActivity is shown only
	 * once.
	 */
	private void firstTimeUse() {
    	boolean firstTime = mSharedPreferences.getBoolean("firstTimeUse", false);
    	if (!firstTime) {
    		mSharedPreferences.edit().putBoolean("firstTimeUse", true).commit();
    		Intent i = new Intent(this, FirstTimeUseActivity.class);
			startActivity(i);
    	}
	}
	
		
}
