/*
 * Android screen where the user enters this phone's number and a manager number, then binds them.
 * onCreate fills the fields from StatusManager and builds mHandler, which turns message codes into
 * dialogs. The register button validates the input and posts one of the REBIND codes to mHandler.
 * Confirmed dialogs start worker threads that check payment through ServerServiceManager (CanPay)
 * and start BindOneselfThread, which is handed mHandler. onResume checks connectivity and restores
 * the stored manager number. onDestroy sets a flag that the handler and the dialog helpers check
 * before showing any window.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.BindOneselfThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.PhoneUtil;

public class RegisterActivity extends Activity {
	private static final String TAG = "RegisterActivity";
	private static final int TIMES_FOR_VERIFY_NUMBER = 30;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	private TextView mBindInfoTextView;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private EditText mLocalNumberET;
	private EditText mManagerNumberET;
	private Button mRegisterButton;
	private ConnectivityManager mConnectivityManager;

	private TelephonyManager mTelephonyManager;

	private String mIMEI;
	private String mIMSI;
	private Context mContext;
	/**
	 * mLocalNumber and mManagerNumber hold the current entries and are overwritten from the text
	 * fields on every register click; mSaveLocalNumber and mSaveManagerNumber hold what
	 * StatusManager reported when the screen was created or when getNumbers ran.
	 */
	private String mLocalNumber;
	private String mManagerNumber;
	private String mSaveLocalNumber;
	private String mSaveManagerNumber;
	private NetworkInfo mDataInfo;
	private NetworkInfo mWifiInfo;
	private ServerServiceManager mServerManager;
	private StatusManager mStatusManager;

	private static final int MSG_SHOW_PROGRESS_DIALOG_REBIND = 1003;
	/**
	 * These result codes are public so that code holding mHandler, such as BindOneselfThread, can
	 * post them; MSG_REBIND_ADMIN_ERR must carry the number under the "ManagerNumber" bundle key.
	 */
	public static final int MSG_DISMISS_PROGRESS_DIALOG_REBIND = 1004;
	public static final int MSG_REBIND_TIMEOUT = 1005;
	public static final int MSG_REBIND_SUCCESS = 1006;
	public static final int MSG_REBIND_ADMIN_ERR = 1007;
	private String mBindManagerNumber = null;
	private String mBindNumber = null;
	private boolean mHasNumber = false;

	/**
	 * Codes the register button posts to mHandler, each of which opens a confirmation or notice
	 * dialog.
	 */
	private static final int REBIND_MYSELF = 1008;
	private static final int REBIND_OTHER = 1009;
	private static final int REBIND_OTHER_FAIL = 1010;
	private static final int REBIND_OTHER_NOMANAGER = 1011;
	private static final int REBIND_OTHER_REPEAT = 1012;

	/**
	 * Set only in onDestroy; handleMessage, showProgressDialog and showAlertDialog read it so no
	 * window is opened for a finished activity.
	 */
	private Boolean mBooleanActivityDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires requestWindowFeature before setContentView, and setFeatureInt for
		// the custom title only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.register_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		mContext = this;
		mBooleanActivityDestroyed = false;
		mLocalNumberET = (EditText) findViewById(R.id.phoneNumberLocal);
		mManagerNumberET = (EditText) findViewById(R.id.phoneNumberAdmin);
		mRegisterButton = (Button) findViewById(R.id.registerButton);
		mBindInfoTextView = (TextView) findViewById(R.id.bindInfoTextView);

		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Initial value only; getTextViewString replaces it with the field text when the button is
		// pressed.
		mLocalNumber = PhoneUtil.getInstance().getPhoneNumber();
		mServerManager = ServerServiceManager.getInstance();
		mStatusManager = StatusManager.getInstance();

		mSaveLocalNumber = mStatusManager.getLocalPhoneNumber();
		mSaveManagerNumber = mStatusManager.getManagerPhoneNumber();
		Log.e(TAG, "mSaveLocalNumber = " + mSaveLocalNumber
				+ ", mSaveManagerNumber = " + mSaveManagerNumber);
		// A saved local number locks the local field, so only the manager number can be changed
		// afterwards.
		if (mSaveLocalNumber != null) {
			mLocalNumberET.setText(mSaveLocalNumber);
			mLocalNumberET.setEnabled(false);
		}

		if (mSaveManagerNumber != null) {
			mManagerNumberET.setText(mSaveManagerNumber);
		}
		// The bound-status text appears only when both saved numbers exist.
		if (mSaveLocalNumber != null && mSaveManagerNumber != null) {
			mBindInfoTextView.setText("您的手机已绑定管理号码" + mSaveManagerNumber
					+ ", 通过管理号码和密码可以登录管理平台进行管理." + "\n"
					+ "(如果你需要改变管理者,请直接修改管理号码.)");
		}

		// Snapshot at creation; onResume reads both again before deciding whether the network is
		// usable.
		mDataInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so the dialogs below are built on the UI thread even when worker threads send
		// the messages.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 界面已销毁时不再显示对话框
				if (mBooleanActivityDestroyed) {
					return;
				}
				switch (msg.what) {
				case MSG_SHOW_PROGRESS_DIALOG_REBIND:
					showProgressDialog("提示", "在绑定本机号码为管理号码，请稍等...");
					break;
				case MSG_DISMISS_PROGRESS_DIALOG_REBIND:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					break;
				case MSG_REBIND_ADMIN_ERR:
					// Bundle value supplied by the sender; it is captured as final so the OK
					// listener can send the help SMS to that same number.
					final String managerNumber = msg.getData().getString(
							"ManagerNumber");
					new AlertDialog.Builder(mContext)
							.setMessage(
									managerNumber
											+ "未注册无法绑定,将下发短信到"
											+ managerNumber
											+ ",帮助完成免费注册!")
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											PhoneUtil.getInstance()
													.sendMessage(
															managerNumber,
															getString(R.string.add_manager_err_sendsms));
										}
									})

							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					break;
				case MSG_REBIND_TIMEOUT:
					showAlertDialog("设置管理号码失败，请重试！");
					break;
				case MSG_REBIND_SUCCESS:
					showAlertDialog("设置管理号码成功!");
					break;
				case REBIND_MYSELF:
					AlertDialog dialog = new AlertDialog.Builder(mContext)
							.setTitle("温馨提示")
							.setMessage("确认设置为本机号码，请确定，否则取消！")
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The progress dialog opens on the UI thread before
											// the worker starts; the worker may block for up to
											// about ten seconds inside CanPay.
											showProgressDialog("提示", "正在处理中,请稍等...");
											new Thread(new Runnable() {
												@Override
												public void run() {
													// Looper.prepare lets this worker thread create the
													// alert dialogs that showAlertDialog builds.
													// Looper.loop at the end then keeps the thread
													// processing messages.
													Looper.prepare();
													// Binding to itself checks payment with the local
													// number as both manager and local number; any
													// status that is not positive shows the failure
													// text.
													if (CanPay(mLocalNumber,
															mLocalNumber) != true) {
														showAlertDialog("设置失败!\n您没有购买我们产品!");
													} else {
														// showProgressDialog dismisses the current dialog
														// first, so this message replaces the "processing"
														// dialog with the rebind dialog.
														mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG_REBIND);
														new Thread(
																new BindOneselfThread(
																		mHandler,
																		mLocalNumber))
																.start();
														try {
															// Sleeps 2 s before the dismissal below;
															// BindOneselfThread keeps running on its own thread
															// regardless.
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
													dismissProgressDialog();
													Looper.loop();
												}
											}, "REBIND_MYSELF").start();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();

					dialog.show();
					break;
				case REBIND_OTHER:
					AlertDialog dialog1 = new AlertDialog.Builder(mContext)
							.setTitle("温馨提示")
							.setMessage("管理号码将改变，确认修改请确认，否则取消！")
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											showProgressDialog("提示", "正在处理中,请稍等...");
											new Thread(new Runnable() {
												@Override
												public void run() {
													Looper.prepare();
													// Unlike REBIND_MYSELF, this path has no payment
													// check and binds using the manager number that was
													// entered.
													new Thread(
															new BindOneselfThread(
																	mHandler,
																	mManagerNumber))
															.start();
													dismissProgressDialog();
													Looper.loop();
												}
											}, "REBIND_OTHER").start();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();

					dialog1.show();
					break;
				case REBIND_OTHER_NOMANAGER:
					AlertDialog dialog3 = new AlertDialog.Builder(mContext)
							.setTitle("温馨提示")
							.setMessage("确定将" + mManagerNumber
									+ "作为管理号码，将发短信给她/他，否则取消！")
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Sends the request-for-managed command text as an SMS
											// to the entered manager number; the notice then tells
											// that person to accept it from their notification
											// bar.
											PhoneUtil.getInstance()
													.sendMessage(
															mManagerNumber,
															mContext.getString(R.string.command_request_for_managed));
											showAlertDialog("信息已发送,请"
													+ mManagerNumber
													+ "查看手机通知栏,点同意完成绑定流程.");
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();

					dialog3.show();
					break;
				case REBIND_OTHER_REPEAT:
					// Shown when the device is already bound and the entered manager equals the
					// saved one, so no request is sent.
					AlertDialog dialog4 = new AlertDialog.Builder(mContext)
							.setTitle("温馨提示")
							.setMessage("已被" + mManagerNumber + "绑定")
							.setNeutralButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();

					dialog4.show();
					break;
				}
			}
		};
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTextViewString();
				// Validation runs in a fixed order: an empty field, then a length other than 11
				// characters (characters, not digits, are counted), then the equality cases.
				// Example: both fields hold the same 11 characters and they differ from
				// mSaveManagerNumber, so REBIND_MYSELF is posted. If they equal it, a notice says
				// the phone is already bound.
				if ((mLocalNumber == null || mManagerNumber == null)
						|| mLocalNumber.equals("") || mManagerNumber.equals("")) {
					Toast.makeText(getApplication(),
							R.string.input_number_is_null, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (mLocalNumber.length() != 11
							|| mManagerNumber.length() != 11) {
						Toast.makeText(getApplication(),
								R.string.input_number_length_error,
								Toast.LENGTH_SHORT).show();
					} else {
						if (mManagerNumber.equals(mLocalNumber)) {
							if (!mLocalNumber.equals(mSaveManagerNumber)) {
								mHandler.sendEmptyMessage(REBIND_MYSELF);
							} else {
								new AlertDialog.Builder(mContext).setTitle("温馨提示")
										.setMessage("已经与本机绑定,无需再绑定！")
										.setNeutralButton(R.string.ok, null)
										.show();
							}
						} else {
							// A different manager number gives REBIND_OTHER unless the phone is
							// bound and the number equals the saved manager, which gives
							// REBIND_OTHER_REPEAT.
							if (mStatusManager.getBindStatus()
									&& mManagerNumber
											.equals(mSaveManagerNumber)) {
								mHandler.sendEmptyMessage(REBIND_OTHER_REPEAT);
							} else {
								mHandler.sendEmptyMessage(REBIND_OTHER);
							}
						}
					}
				}
			}
		});
		// Above API 10, disk and network access on the main thread is only logged (penaltyLog), so
		// violations do not stop the app.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The button is enabled when either Wi-Fi or mobile data is connected; otherwise the
		// screen shows a toast and a dialog offering the settings screen.
		mDataInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mWifiInfo != null && mWifiInfo.isConnected())
				|| (mDataInfo != null && mDataInfo.isConnected())) {
			mRegisterButton.setEnabled(true);
			mServerManager.setNetworkState(true);
		} else {
			Toast.makeText(this, R.string.network_is_unavailable,
					Toast.LENGTH_SHORT).show();
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("温馨提示")
					.setMessage("当前网络不可用,请检查网络配置")
					.setNeutralButton("设置网络",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// API 10 and below open the wireless settings; newer versions
									// open the general settings. Both use request code 1.
									if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
										startActivityForResult(
												new Intent(
														Settings.ACTION_WIRELESS_SETTINGS),
												1);
									} else {
										startActivityForResult(
												new Intent(
														Settings.ACTION_SETTINGS),
												1);
									}

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dialog.show();
		}
		// Overrides the manager entry with the stored "manager_number" value when that key exists;
		// a missing key returns null and the field is left as set in onCreate.
		mManagerNumber = mSharedPreferences.getString("manager_number", null);
		if (mManagerNumber != null) {
			mManagerNumberET.setText(mManagerNumber);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy; messages still queued on mHandler are ignored from then on.
		mBooleanActivityDestroyed = true;
	}

	private void savePhoneAndSimInfo() {
		// Writes both keys in one commit, which blocks until they are on disk.
		mEditor = mSharedPreferences.edit();
		mEditor.putString("imei", mIMEI);
		mEditor.putString("imsi", mIMSI);
		mEditor.commit();
	}

	/**
	 * NEW_TASK plus finish means MainActivity replaces this screen instead of stacking above it.
	 */
	private void startMainActivity() {
		Intent i = new Intent(this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		this.finish();
	}

	private void startApplyChargeActivity() {
		// PayForGDTXActivity is opened only when the charge status is 0.
		if (mStatusManager.getChargeStatus() == 0) {
			// Stored under "manager_number" so onResume restores the entered number when this
			// activity comes back from PayForGDTXActivity.
			mManagerNumber = mManagerNumberET.getText().toString().trim();
			if (mManagerNumber != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString("manager_number", mManagerNumber);
				editor.commit();
			}
			Intent i = new Intent(mContext, PayForGDTXActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}

	}

	/**
	 * Reloads the saved numbers from StatusManager and logs them, for use in the equality checks
	 * made by the register button.
	 */
	private void getNumbers() {
		mSaveLocalNumber = mStatusManager.getLocalPhoneNumber();
		mSaveManagerNumber = mStatusManager.getManagerPhoneNumber();
		Log.e(TAG, "mSaveLocalNumber = " + mSaveLocalNumber
				+ ", mSaveManagerNumber = " + mSaveManagerNumber);
	}

	/**
	 * The local number is written only while mHasNumber is false. The manager number is always
	 * written. A third commit then removes the three sos_num keys, so saving new numbers also
	 * clears the stored SOS numbers.
	 */
	private void saveNumbers() {
		if (!mHasNumber) {
			mLocalNumber = mLocalNumberET.getText().toString().trim();
			if (mLocalNumber != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString("local_number", mLocalNumber);
				editor.commit();
			}
		}

		mManagerNumber = mManagerNumberET.getText().toString().trim();
		if (mManagerNumber != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("manager_number", mManagerNumber);
			editor.commit();
		}

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove("sos_num1");
		editor.remove("sos_num2");
		editor.remove("sos_num3");
		editor.commit();
	}

	/**
	 * Both entries are trimmed, so surrounding spaces do not count toward the 11-character check.
	 */
	private void getTextViewString() {
		mLocalNumber = mLocalNumberET.getText().toString().trim();
		mManagerNumber = mManagerNumberET.getText().toString().trim();
	}

	/**
	 * The previous dialog is dismissed first, so mProgressDialog always refers to the newest one.
	 * The dialog is not cancelable and closes only through dismissProgressDialog or
	 * MSG_DISMISS_PROGRESS_DIALOG_REBIND.
	 */
	private void showProgressDialog(String title, String msg) {
		Log.e(TAG, "showProgressDialog");
		if (!mBooleanActivityDestroyed) {
			dismissProgressDialog();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Keeps the reference after dismissing, so later calls dismiss the same dialog again.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Pressing OK finishes the activity unless the message contains "绑定失败!". Example:
	 * "设置管理号码失败，请重试！" does not contain it, so OK closes the screen.
	 */
	private void showAlertDialog(final String msg) {
		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_dialog_hint)
				.setMessage(msg)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (msg.contains("绑定失败!")) {
									// stay on this screen so the user can retry
								} else {
									finish();
								}
							}
						}).create();
		// The dialog is always built but shown only while the activity has not been destroyed.
		if (!mBooleanActivityDestroyed) {
			dialog.show();
		}
	}

	/**
	 * OK goes to MainActivity through startMainActivity, which also finishes this screen.
	 */
	private void showInputAlertDialog(String msg) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_dialog_hint)
				.setMessage(msg)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startMainActivity();
							}
						}).create();
		dialog.show();
	}

	/**
	 * Returns -2 without contacting the server when there is no connection or either number is
	 * null or empty. Otherwise it calls hasPayment and sleeps 1 s after each call, repeating while
	 * the answer is -3, for at most 10 calls. Example: a server that always answers -3 gets 10
	 * calls, which take about 10 s, and -3 is returned. This blocks the calling thread, so it is
	 * called from a worker thread.
	 */
	public int CanPay_byCostStatus(String MangerNO, String LoclaNO) {
		int iPayStatus = -2;
		if ((PhoneUtil.getInstance().isNetWorkConnected()) && (MangerNO != null)
				&& !"".equals(MangerNO) && (LoclaNO != null) && !"".equals(LoclaNO)) {
			int i = 0;
			// Query again while the server answers -3, at most 10 times
			do {
				iPayStatus = mServerManager.hasPayment(MangerNO, LoclaNO);
				try {
					Thread.sleep(1000);
					i++;
				} catch (Exception e) {

				}
			} while ((iPayStatus == -3) && (i < 10));
		}
		return iPayStatus;
	}

	/**
	 * Only a positive status passes; -2, -3, 0 and any other non-positive value give false.
	 */
	public boolean CanPay(String MangerNO, String LoclaNO) {
		Boolean pay_pass = false;
		int iPayStatus = CanPay_byCostStatus(MangerNO, LoclaNO);
		if (iPayStatus > 0) {
			pay_pass = true;
		}
		return pay_pass;
	}
}
