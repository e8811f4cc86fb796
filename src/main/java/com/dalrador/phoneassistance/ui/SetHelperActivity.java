/*
 * Lets the user set, replace or delete up to three SOS helper numbers, shown on three buttons and
 * kept in the StatusManager singleton. A click or long click stores the button's slot (1 to 3) in
 * mIndex, which the input and delete dialogs later read to decide which number to write. The input
 * dialog can launch the contacts picker; onActivityResult fills the dialog's EditText (mETNumber)
 * directly, or through a choice list when the contact has several numbers. Each successful save or
 * delete sends all three numbers with the device IMEI to ServerServiceManager.setTmSos. A saved
 * number also gets a text message. mIndex survives activity recreation through the saved state
 * bundle.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

public class SetHelperActivity extends Activity {

	private static final String TAG = "SetHelperActivity";

	/**
	 * Not referenced in this class; only CONTACT_NUMBERS_DIALOG goes through showDialog.
	 */
	private static final int DIALOG_INPUT_NUMBER = 1002;

	private static final int PICK_CONTACT = 100;

	private static final int CONTACT_NUMBERS_DIALOG = 1001;

	private Context mContext;

	private Button mTVNumber1;
	private Button mTVNumber2;
	private Button mTVNumber3;

	private StatusManager mStatusManager;

	private ServerServiceManager mServerServiceManager;

	/**
	 * Slot currently being edited: 1, 2 or 3. It stays 0 until a button is pressed, and at 0 the
	 * save and delete handlers write no slot.
	 */
	private int mIndex = 0;

	/**
	 * Field of the most recently inflated input dialog, and the target for numbers taken from a
	 * picked contact.
	 */
	private EditText mETNumber;
	private ConnectivityManager mConnectivityManager;

	private String mContactName;

	/**
	 * Numbers of the last picked contact, rebuilt on each pick and used as the item list of the
	 * choice dialog.
	 */
	private List<String> mNumbers = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_helper_number);

		mContext = this;
		// 界面重建时恢复正在设置的号码位置
		if (savedInstanceState != null) {
			mIndex = savedInstanceState.getInt("index");
		}

		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mStatusManager = StatusManager.getInstance();

		mServerServiceManager = ServerServiceManager.getInstance();

		mTVNumber1 = (Button) findViewById(R.id.tvHelper1);
		mTVNumber1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIndex = 1;
				// A non-null stored value opens the dialog with modify=false, and null opens it
				// with true. The flag only selects the title text and is passed on when the dialog
				// reopens after bad input.
				if (mStatusManager.getSosNumber1() != null) {
					CreateInputNumberDialog(false);
				} else {
					CreateInputNumberDialog(true);
				}
			}
		});

		mTVNumber1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIndex = 1;
				createDeleteNumberDialog();
				return true;
			}
		});

		mTVNumber2 = (Button) findViewById(R.id.tvHelper2);
		mTVNumber2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIndex = 2;
				if (mStatusManager.getSosNumber2() != null) {
					CreateInputNumberDialog(false);
				} else {
					CreateInputNumberDialog(true);
				}
			}
		});
		mTVNumber2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIndex = 2;
				createDeleteNumberDialog();
				return true;
			}
		});

		mTVNumber3 = (Button) findViewById(R.id.tvHelper3);
		mTVNumber3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIndex = 3;
				if (mStatusManager.getSosNumber3() != null) {
					CreateInputNumberDialog(false);
				} else {
					CreateInputNumberDialog(true);
				}
			}
		});
		mTVNumber3.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mIndex = 3;
				createDeleteNumberDialog();
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", mIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Labels refresh only when a network is connected. Otherwise isNetworkConnected shows its
		// prompt and the buttons keep their current text.
		Log.e(TAG, "OnResume");

		if (isNetworkConnected()) {
			// A value of null or the literal string "null" counts as unset and leaves the button
			// text alone.
			if (null != mStatusManager.getSosNumber1()
					&& !"null".equals(mStatusManager.getSosNumber1())) {
				mTVNumber1.setText("救援号码1: " + mStatusManager.getSosNumber1());
			}

			if (null != mStatusManager.getSosNumber2()
					&& !"null".equals(mStatusManager.getSosNumber2())) {
				mTVNumber2.setText("救援号码2: " + mStatusManager.getSosNumber2());
			}

			if (null != mStatusManager.getSosNumber3()
					&& !"null".equals(mStatusManager.getSosNumber3())) {
				mTVNumber3.setText("救援号码3: " + mStatusManager.getSosNumber3());
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		Log.d(TAG, "reqCode = " + reqCode);
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// 界面重建后原输入框已不在, 重新打开输入对话框接收号码
				if (mETNumber == null) {
					CreateInputNumberDialog(false);
				}
				Uri contactData = data.getData();
				// Reads _ID, DISPLAY_NAME and HAS_PHONE_NUMBER from the first row of the picked
				// contact's URI; the phone numbers themselves come from a second query on the
				// Phone table.
				Cursor c = managedQuery(contactData, null, null, null, null);
				String id = null;
				if (c.moveToFirst()) {
					id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					mContactName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER is compared with "1" and mapped to "true" or "false" before
					// parseBoolean, so any other value is treated as no phone.
					if (hasPhone.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}

					if (Boolean.parseBoolean(hasPhone)) {
						// Selects every phone row whose CONTACT_ID equals the picked contact's
						// _ID.
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

						Log.d(TAG, "Phone numbers = " + phones.getCount());

						String phoneNumber = null;
						mNumbers.clear();
						while (phones.moveToNext()) {
							phoneNumber = phones.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							mNumbers.add(phoneNumber);
						}
						
						phones.close();
						
						// Several numbers: let the user pick one
						if (mNumbers.size() > 1) {
							// Removing first forces onCreateDialog to run again, so the list and
							// title reflect this contact rather than a dialog cached from an
							// earlier pick.
							removeDialog(CONTACT_NUMBERS_DIALOG);
							showDialog(CONTACT_NUMBERS_DIALOG);
						} else {
							// With a single number, phoneNumber holds the last row read. Dashes
							// are stripped before filling the field, e.g. "138-0000-0000" becomes
							// "13800000000".
							phoneNumber = phoneNumber.replace("-", "");
							phoneNumber.trim();
							mETNumber.setText(phoneNumber);
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;

		switch (which) {
		case CONTACT_NUMBERS_DIALOG:
			// Returning null for an empty list means no dialog is built.
			if (mNumbers.size() == 0) {
				dialog = null;
				break;
			}

			AlertDialog.Builder numBuilder = new AlertDialog.Builder(this);
			numBuilder.setIcon(R.drawable.ic_contact);
			numBuilder.setTitle(mContactName);

			ArrayAdapter<String> numAdapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, mNumbers);

			DialogInterface.OnClickListener numListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "which = " + which);

					// `which` is the tapped row position, which matches the index in mNumbers
					// because the adapter is built from that same list.
					String number = mNumbers.get(which);
					if (null != number) {
						number = number.replace("-", "");
						number.trim();
						mETNumber.setText(number);
					}
				}
			};

			numBuilder.setAdapter(numAdapter, numListener);
			dialog = numBuilder.create();
			break;

		default:
			break;

		}
		return dialog;
	}

	/**
	 * Returns true only when there is an active network in the connected state. Otherwise it shows
	 * a toast and a dialog whose button opens settings, then returns false.
	 */
	private boolean isNetworkConnected() {
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			return true;
		} else {
			Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_SHORT).show();

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("温馨提示")
					.setMessage("当前网络不可用,请检查网络配置")
					.setNeutralButton("设置网络", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// API level 10 and below opens the wireless settings screen; newer
							// releases open the main settings screen. Request code 1 falls to the
							// default case in onActivityResult.
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // 2.3
								startActivityForResult(
										new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 1);
							} else {
								startActivityForResult(
										new Intent(android.provider.Settings.ACTION_SETTINGS), 1);
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			dialog.show();
		}
		return false;
	}

	/**
	 * Each call inflates a new view and repoints mETNumber at it. A retry after bad input
	 * therefore shows an empty field, and later contact picks land in the newest dialog.
	 */
	private void CreateInputNumberDialog(final boolean modify) {
		final View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_input_phone_number, null);

		mETNumber = (EditText) v.findViewById(R.id.et_phone_number);
		Button mBtnSelect = (Button) v.findViewById(R.id.btn_select_number);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (modify) {
			builder.setTitle("请输入新的救援号码");
		} else {
			builder.setTitle("请输入救援号码");
		}

		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Input is trimmed before the checks, so a value of only spaces counts as empty.
				String number = mETNumber.getText().toString().trim();

				if (number == null || "".equals(number)) {
					Toast.makeText(mContext, "输入的号码为空，请重新输入", Toast.LENGTH_SHORT).show();
					CreateInputNumberDialog(modify);
				} else if (number.length() != 11) {
					Toast.makeText(mContext, "输入的号码长度不对", Toast.LENGTH_SHORT).show();
					CreateInputNumberDialog(modify);
				} else {
					if (mIndex == 1) {
						mStatusManager.setSosNumber1(number);
					} else if (mIndex == 2) {
						mStatusManager.setSosNumber2(number);
					} else if (mIndex == 3) {
						mStatusManager.setSosNumber3(number);
					}
					// All three labels are refreshed, not just the edited slot, using the same
					// null / "null" rule as onResume.
					if (null != mStatusManager.getSosNumber1()
							&& !"null".equals(mStatusManager.getSosNumber1())) {
						mTVNumber1.setText("救援号码1: " + mStatusManager.getSosNumber1());
					}

					if (null != mStatusManager.getSosNumber2()
							&& !"null".equals(mStatusManager.getSosNumber2())) {
						mTVNumber2.setText("救援号码2: " + mStatusManager.getSosNumber2());
					}

					if (null != mStatusManager.getSosNumber3()
							&& !"null".equals(mStatusManager.getSosNumber3())) {
						mTVNumber3.setText("救援号码3: " + mStatusManager.getSosNumber3());
					}

					// Sends the new helper a text message using R.string.text_sos, before the
					// server sync.
					PhoneUtil.getInstance().sendMessage(number, getString(R.string.text_sos));

					// The server receives all three slots each time, including unset ones,
					// together with the device IMEI.
					mServerServiceManager.setTmSos(PhoneUtil.getInstance().getIMEI(),
							mStatusManager.getSosNumber1(), mStatusManager.getSosNumber2(),
							mStatusManager.getSosNumber3());

					Toast.makeText(mContext, "添加救援号码成功", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();

		// The listener is attached after show() on the same inflated view, so the button in the
		// visible dialog launches the contact picker with PICK_CONTACT.
		mBtnSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT);
			}
		});
	}

	/**
	 * On confirmation, the slot in mIndex is set to null, its button goes back to the default
	 * "add" text, and the remaining numbers are re-sent to the server. With mIndex at 0, no slot
	 * is cleared but the sync still runs.
	 */
	private void createDeleteNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");

		builder.setMessage("是否删除该救援号码")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (mIndex == 1) {
							mStatusManager.setSosNumber1(null);
							mTVNumber1.setText(R.string.text_default_add_helper_number);
						} else if (mIndex == 2) {
							mStatusManager.setSosNumber2(null);
							mTVNumber2.setText(R.string.text_default_add_helper_number);
						} else if (mIndex == 3) {
							mStatusManager.setSosNumber3(null);
							mTVNumber3.setText(R.string.text_default_add_helper_number);
						}
						mServerServiceManager.setTmSos(PhoneUtil.getInstance().getIMEI(),
								mStatusManager.getSosNumber1(), mStatusManager.getSosNumber2(),
								mStatusManager.getSosNumber3());
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
}
