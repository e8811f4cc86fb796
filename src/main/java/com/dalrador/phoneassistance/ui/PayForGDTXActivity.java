/*
 * Runs a monthly SMS-subscription order for the local phone number. It screens the stored number
 * by prefix and checks connectivity, then on the pay button asks a server to start the order.
 * Every background step reports back by sending message codes to mHandler, which runs on the main
 * thread and opens the progress and alert dialogs in turn. Two polling runnables read
 * StatusManager every 3 seconds for up to 60 rounds: first for the charge SMS number, then, after
 * a "Y" confirmation SMS is sent, for a non-zero charge status. A server failure or a timeout
 * redirects to web payment; success leads to manager registration.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.applock.util.SharedPreferencesUtil;
import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.data.GdPay;
import com.dalrador.phoneassistance.manager.CheckAndRegisterAsManagerThread;
import com.dalrador.phoneassistance.manager.DoGetSosNumbersThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.GsonUtils;
import com.dalrador.phoneassistance.util.PhoneUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 电信短信包月订购
 * 
 */
public class PayForGDTXActivity extends Activity {

	/**
	 * Holds the connectivity service. The two NetworkInfo fields below are re-read on each
	 * checkNetwork call and hold only the last result.
	 */
	private ConnectivityManager mConnectivityManager;
	private Context mContext;
	private NetworkInfo mDataInfo;
	private NetworkInfo mWifiInfo;

	/**
	 * Holds only the most recently created progress dialog, which is the one
	 * DISMISS_PROGRESS_DIALOG closes. It stays null until showProgressDialog first runs, and the
	 * handler checks for that.
	 */
	private ProgressDialog mProgressDialog;
	private StatusManager mStatusManager;

	private ServerServiceManager mServerServiceManager;

	/**
	 * Message codes switched on in mHandler.handleMessage. The public ones can also be sent by
	 * classes given this handler, such as the registration thread started in
	 * checkAndRegisterAsManager.
	 */
	private static final int DIALOG_ACK_APPLY = 1002;
	private static final int PROGRESS_DIALOG_APPLY_ONGOING = 1001;
	private static final int PROGRESS_DIALOG_ACK_SUCCESS = 1003;
	private static final int DIALOG_APPLY_SUCCESS = 1004;
	private static final int DIALOG_APPLY_TIMEOUT = 1005;
	private static final int DIALOG_HAVE_APPLY = 1006;
	public static final int DISMISS_PROGRESS_DIALOG = 1008;
	public static final int DIALOG_CHECK_REGISTER_AS_MANAGER_TIMEOUT = 1014;
	public static final int MSG_CHECK_REGISTER_AS_MANAGER_SUCCESS = 1015;
	public static final int RECEIVE_SMS_SUCCESS = 1016;
	private static final int FREE_APPLYING = 1020;
	private static final int FREE_APPLYED = 1022;
	private static final int FREE_APPLY_FAIL = 1042;
	private static final int FREE_APPLY_SUCCESS = 1040;

	/**
	 * Set in onDestroy and read by showProgressDialog, so no new progress dialog is attached to a
	 * destroyed activity's window.
	 */
	private Boolean mBooleanActivityDestroyed = false;
	private Button pay;
	private TextView pay_start_time;
	private String TAG = "PayForGDTXActivity";

	private TextView phone_number;

	private SharedPreferences mSharedPreferences;

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed on the main
	 * thread, so it binds to the main looper. Worker threads can post codes here and every dialog
	 * is built on the UI thread. Codes without a case are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_DIALOG_ACK_SUCCESS:

				// The cost state read here is only logged; the progress text is shown whatever its
				// value.
				int ok = mServerServiceManager.getCostState(mStatusManager
						.getLocalPhoneNumber());
				Log.e(TAG, "PROGRESS_DIALOG_ACK_SUCCESS----------------------------"
						+ ok);
				// 打开进度框
				showProgressDialog("已发送确定订购短信，正在确认中，预计时间约1-3分钟，请耐心等候...");
				break;
			case PROGRESS_DIALOG_APPLY_ONGOING:
				// 打开进度框
				showProgressDialog("已发送申请，正在确认中，预计时间约1-3分钟，请耐心等候...");
				break;
			case FREE_APPLY_FAIL:
				Toast.makeText(mContext, "订购申请失败！", Toast.LENGTH_LONG).show();
				// Failure first closes the spinner and then, as a separate queued message, shows
				// the dialog that redirects to web payment.
				mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				mHandler.sendEmptyMessage(DIALOG_APPLY_TIMEOUT);
				break;
			case DIALOG_APPLY_SUCCESS:
				// Reached when CheckApplyStatusThread ends before its 60-round limit. Confirming
				// stores gddx_pay_flag as true and starts manager registration.
				AlertDialog tmpAppDlg  = new AlertDialog.Builder(mContext)
				.setMessage(getText(R.string.pay_cdma_pay_ok_body))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								//修改支付标志位
								new SharedPreferencesUtil(mContext).setPreference("gddx_pay_flag", true);
								checkAndRegisterAsManager();
							}
						}).create();
				tmpAppDlg.show();
				break;
			case DIALOG_APPLY_TIMEOUT:
				// Confirming opens PayForWebActivity and finishes this activity, so the user
				// leaves the SMS flow.
				showAlertDialog("短信订制业务失败,请使用页面支付!", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {	
						startActivity(new Intent(mContext,
								PayForWebActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						finish();
					}
				});

				break;

			case DISMISS_PROGRESS_DIALOG:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;

			case MSG_CHECK_REGISTER_AS_MANAGER_SUCCESS:
				int state = mServerServiceManager.getCostState(mStatusManager
						.getLocalPhoneNumber());
				Log.e(TAG, "开通业务状态--------" + state);
				if (state != 0 || state != 1) {
					Log.e(TAG, "-----进入主界面");
					startMainActivity();
				}
				mHandler.sendEmptyMessage(DIALOG_ACK_APPLY);
				break;
			case DIALOG_HAVE_APPLY:
				if("http://fj.vendor.example".contains("sos.vendor.example") || "http://fj.vendor.example".contains("gd.vendor.example"))
					showAlertDialog("您已定制了手机护身福");
					 
				break;
			case DIALOG_ACK_APPLY:
				int ok1 = mServerServiceManager.getCostState(mStatusManager
						.getLocalPhoneNumber());
				// A cost state of 1 suppresses the confirmation dialog. Any other value, including
				// 0, prompts the user to send the confirmation SMS.
				if (ok1 != 1) {
					showACKApplyDialog("您的短信申请已收到，请发送确认短信(手机护身福10元/月)");
				}
				break;
			// Polling must stay off the main thread because CheckApplyStatusThread sleeps 3
			// seconds per round.
			case RECEIVE_SMS_SUCCESS:
				new Thread(new CheckApplyStatusThread()).start();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mStatusManager = StatusManager.getInstance();
		mServerServiceManager = ServerServiceManager.getInstance();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.pay_for_gddx);
		// The managers and preferences are fetched before the network check because checkNo and
		// init read them. Without a connection the prefix check and button setup are both skipped,
		// so the pay button gets no listener.
		if (checkNetwork()) {

			check_phoneNO();
			init();
		}
	}

	private void init() {
		pay_start_time = (TextView) findViewById(R.id.pay_for_date);
		phone_number = (TextView) findViewById(R.id.phone_number);

		date();
		pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int state = mServerServiceManager.getCostState(mStatusManager
						.getLocalPhoneNumber());
				Log.e(TAG, "开通业务状态--------" + state);
				Log.e(TAG, "支付按钮已被点击了");
				// A charge status of 3 or more skips the server request and goes straight to
				// registration. CheckApplySuccessThread sets status 3, so after a confirmed order
				// a later tap takes this branch. Otherwise the spinner is queued and the HTTP
				// request is started.
				if (mStatusManager.getChargeStatus() >= 3) {
					Log.e(TAG, "发送订购请求");
					checkAndRegisterAsManager();
				} else {
					Log.e(TAG, "发送订购请求");
					mHandler.sendEmptyMessage(PROGRESS_DIALOG_APPLY_ONGOING);

					initData();
				}

			}
		});
	}

	/**
	 * 检测手机是否是电信的
	 */
	private void check_phoneNO() {
		if (checkNo()) {
			Toast.makeText(mContext, "很抱歉，由于您不是电信用户，将跳转到支付宝页面！", Toast.LENGTH_LONG)
					.show();
			Intent intent = new Intent(this, PayForWebActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Returns true when the user should be redirected: no number saved, or no listed prefix
	 * matches. For example "18912345678" starts with "189" and returns false, while "13812345678"
	 * matches none and returns true. The four-character "1349" entry admits only that sub-range of
	 * 134.
	 */
	private boolean checkNo() {

		List<String> list = new ArrayList<String>();

		list.add("133");
		list.add("153");
		list.add("180");
		list.add("181");
		list.add("189");
		list.add("177");
		list.add("1349");

		// Reads the number from default shared preferences under "local_number", not from
		// StatusManager as the rest of the class does.
		String number = mSharedPreferences.getString("local_number", null);			
				
		
		Log.e("检查号码：", "" + number);

		if (number != null) {

			for (String mNo : list) {

				if (number.startsWith(mNo)) {

					return false;
				}
			}

		} else {
			return true;
		}

		return true;
	}

	/**
	 * Sends an asynchronous GET carrying the local number and OpType=2. ProcessData turns a
	 * successful reply into handler codes.
	 */
	private void initData() {
		HttpUtils http = new HttpUtils();

		http.send(
				HttpRequest.HttpMethod.GET,
				"http://fj.vendor.example:8080/service/pay!paygzdx.do?phoneNo="
						+ mStatusManager.getLocalPhoneNumber() + "&OpType=2",
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.d(responseInfo.result);
						Log.d(TAG,
								"------本机号码"
										+ mStatusManager.getLocalPhoneNumber());
						ProcessData(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}

				});

	}

	/**
	 * Parses the reply into GdPay. Result "0" maps to FREE_APPLY_FAIL and "1" to
	 * RECEIVE_SMS_SUCCESS. Any other number sends nothing, so the spinner stays open. A
	 * non-numeric result makes Integer.parseInt throw NumberFormatException.
	 */
	private void ProcessData(String json) {
		GdPay gd = GsonUtils.jsonToBean(json, GdPay.class);
		Log.d(TAG, "-------------------" + gd.result + "------------------"
				+ gd.msg);

		if (Integer.parseInt(gd.result) == 0) {
			mHandler.sendEmptyMessage(FREE_APPLY_FAIL);
		}

		if (1 == Integer.parseInt(gd.result)) {
			mHandler.sendEmptyMessage(RECEIVE_SMS_SUCCESS);
		}

	}

	/**
	 * Fills the header once from init with the number from StatusManager and, as the start time,
	 * the moment the screen is built, formatted as yyyy-MM-dd HH:mm:ss.
	 */
	private void date() {
		// 手机号码
		phone_number.setText("手机号码：" + mStatusManager.getLocalPhoneNumber());
		// 开始时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String time = sDateFormat.format(new Date());
		Log.d(TAG, "--------------" + time);
		pay_start_time.setText("开始时间：" + time);
	}

	/**
	 * NEW_TASK plus finish replaces this screen with MainActivity instead of stacking it.
	 */
	private void startMainActivity() {
		Intent i = new Intent(PayForGDTXActivity.this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Queues the manager-check progress code defined in CheckPhoneNumberActivity, then starts two
	 * independent threads. The registration thread receives mHandler to report back; the
	 * SOS-number fetch gets only the context. Neither thread waits for the other.
	 */
	private void checkAndRegisterAsManager() {

		mHandler.sendEmptyMessage(CheckPhoneNumberActivity.PROGRESS_DIALOG_CHECK_MANAGER);
		new Thread(new CheckAndRegisterAsManagerThread(mContext, mHandler))
				.start();

		new Thread(new DoGetSosNumbersThread(mContext)).start();
	}

	private void showAlertDialog(String msg,
			DialogInterface.OnClickListener ok_btn_listener) {
		AlertDialog tmpAlertDlg = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_dialog_hint).setMessage(msg)
				.setPositiveButton(R.string.ok, ok_btn_listener).create();
		tmpAlertDlg.show();

	}

	/**
	 * The dialog is not cancelable, so only a DISMISS_PROGRESS_DIALOG message closes it.
	 */
	private void showProgressDialog(String msg) {

		if (!mBooleanActivityDestroyed) {
			Log.e(TAG, "showProgressDialog");
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Variant whose OK button just finishes the activity.
	 */
	private void showAlertDialog(String msg) {
		showAlertDialog(msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	/**
	 * Shows the confirm step. OK queues the confirmation spinner, sends "Y" to the charge SMS
	 * number from StatusManager, and starts CheckApplySuccessThread to wait for the resulting
	 * charge status. Cancel only closes any open spinner.
	 */
	private void showACKApplyDialog(String msg) {
		AlertDialog tmpAlertDlg = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_dialog_hint)
				.setMessage(msg)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.sendEmptyMessage(PROGRESS_DIALOG_ACK_SUCCESS);
								String number = mStatusManager
										.getChargeSmsNumber();
								PhoneUtil.getInstance().sendShortMessage(
										number, "Y");
								Log.e("短信号码：",
										"--------------------------------------"
												+ number);
								// From KitKat on, the system records SMS sent by apps that are not
								// the default SMS app, so the manual sent-box write is limited to
								// older versions.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
									// Record the sent message in the sent box
									PhoneUtil.getInstance().writeSmsToSentBox(
											number, "Y");
								}

								new Thread(new CheckApplySuccessThread())
										.start();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
							}
						}).create();
		tmpAlertDlg.show();

	}

	/**
	 * Returns true if either the Wi-Fi or the mobile network is connected; a null NetworkInfo
	 * counts as not connected. On false it shows a toast and a dialog offering network settings,
	 * whose Cancel button only closes the dialog.
	 */
	private boolean checkNetwork() {

		boolean mConnected = false;
		mDataInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mWifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if ((mWifiInfo != null && mWifiInfo.isConnected())
				|| (mDataInfo != null && mDataInfo.isConnected())) {
			mConnected = true;
		} else {// 网络不可用
			Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_SHORT)
					.show();
			AlertDialog networkAlertDlg = new AlertDialog.Builder(this)
					.setTitle("温馨提示").setMessage("当前网络不可用,请检查网络配置")
					.setNeutralButton("设置网络", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// API 10 and below open the wireless settings screen; newer versions
							// open the general settings screen.
							if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) { // 2.3以下版本使用这个
								startActivityForResult(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS), 1);
							} else {
								startActivityForResult(new Intent(
										Settings.ACTION_SETTINGS), 1);
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			networkAlertDlg.show();
		}

		return mConnected;

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBooleanActivityDestroyed = true;
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; the dismiss message is still handled afterwards on the main
		// looper.
		super.onBackPressed();
		mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
	}

	/**
	 * 检查是否成功接收到申请成功的短信，如果成功收到短信，则说明已经成功申请业务
	 * 
	 */
	public class CheckApplyStatusThread implements Runnable {
		/**
		 * Polls every 3 seconds for up to 60 rounds, about 180 seconds, which matches the 1-3
		 * minute wait in the progress text. A non-zero charge status ends the loop as success. A
		 * known charge SMS number instead sends DIALOG_ACK_APPLY and returns without sending the
		 * dismiss and result messages below.
		 */
		int count = 0;
		boolean receiveApplySms = false;

		@Override
		public void run() {
			while (true) {
				if (mStatusManager.getLocalNumberChargeStatus() != 0

				) {
					receiveApplySms = true;
					break;
				}

				Log.d(TAG, "Waiting for message...");
				String number = mStatusManager.getChargeSmsNumber();
				if (number != null) {
					Log.e("短信号码：", "Number = " + number);
					mHandler.sendEmptyMessage(DIALOG_ACK_APPLY);
					receiveApplySms = true;
					return;
				}
				receiveApplySms = false;
				try {
					// An interrupted sleep skips count++, so an interruption lengthens the wait
					// rather than shortening it.
					Thread.sleep(3000);
					count++;
				} catch (Exception e) {
				}

				if (receiveApplySms || count >= 60)
					break;
			}
			mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			// count reaches 60 only through the round limit, since each round adds at most one.
			// Any earlier exit means a non-zero charge status and is reported as success.
			if (count == 60) {
				mHandler.sendEmptyMessage(DIALOG_APPLY_TIMEOUT);
			} else {
				mHandler.sendEmptyMessage(DIALOG_APPLY_SUCCESS);
			}
		}

	}

	/**
	 * 检查是否成功接收到申请成功的短信，如果成功收到短信，则说明已经成功申请业务
	 * 
	 */
	public class CheckApplySuccessThread implements Runnable {
		/**
		 * Marks charge status 3 before polling, which sends later pay-button taps straight to
		 * registration. It then waits the same 60 rounds of 3 seconds for a non-zero charge
		 * status. The cost state read first is only logged.
		 */
		int count = 0;
		boolean receiveApplySms = false;
		@Override
		public void run() {
			int state = mServerServiceManager.getCostState(mStatusManager
					.getLocalPhoneNumber());
			Log.e(TAG, "开通业务状态--------" + state);
			mStatusManager.setChargeStatus(3);
			while (true) {
				if (mStatusManager.getLocalNumberChargeStatus() != 0

				) {
					receiveApplySms = true;
					break;
				}
				receiveApplySms = false;
				try {
					Thread.sleep(3000);
					count++;
				} catch (Exception e) {
				}

				if (receiveApplySms || count >= 60)
					break;
			}
			mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			if (count == 60) {
				mHandler.sendEmptyMessage(DIALOG_APPLY_TIMEOUT);
			} else {
				// Status 1 restarts CheckApplyStatusThread through RECEIVE_SMS_SUCCESS; its first
				// check sees the non-zero status and reports DIALOG_APPLY_SUCCESS. Status 2 sends
				// DIALOG_HAVE_APPLY. Other non-zero values send nothing further.
				if (mStatusManager.getLocalNumberChargeStatus() == 1) {
					mHandler.sendEmptyMessage(RECEIVE_SMS_SUCCESS);
				} else if (mStatusManager.getLocalNumberChargeStatus() == 2) {
					mHandler.sendEmptyMessage(DIALOG_HAVE_APPLY);
				}
			}
		}
	}
}
