/*
 * Screen for editing up to three emergency (SOS) phone numbers. It fills the fields from
 * StatusManager on start, and it can fill any field from a contact chosen in the system picker.
 * Confirming first needs an active network. validateNO then checks each entry, texts only the
 * numbers that were not saved before, and hands the set to updateSOSNO, which stores it locally,
 * sends it to the server with the device IMEI and closes the screen. Which field a picked contact
 * fills is carried across the picker round trip in the static GET_NO_INDEX.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.PhoneUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetSOSNOActivity extends Activity {

    private static final String TAG = "SetSOSNOActivity";
    private static final int UPDATE = 0xCB6;
    /**
     * Request code passed to the contact picker; onActivityResult handles results only under this
     * code.
     */
    private static final int PICK_CONTACT = 100;
    /**
     * Target field for the next picked number: 1 to 3 select a field, and 0 (the start value)
     * makes getNO2view write nothing. Being static, it is shared by every instance of this screen.
     */
    private static int GET_NO_INDEX = 0;

    private EditText txt_sos1;
    private EditText txt_sos2;
    private EditText txt_sos3;
    private ImageView img_cls1;
    private ImageView img_cls2;
    private ImageView img_cls3;
    private ImageView img_select1;
    private ImageView img_select2;
    private ImageView img_select3;

    private Button btn_cancel;
    private Button btn_ok;

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private ServerServiceManager mServerServiceManager;
    private StatusManager mStatusManager;

    private SharedPreferences mSharedPreferences;

    private ProgressDialog mProgressDialog;

    /**
     * Numbers of the most recently picked contact, cleared before each fill; the chooser dialog
     * indexes straight into this list.
     */
    private ArrayList<String> mNumbers = new ArrayList<String>();
    /**
     * Numbers as last loaded or saved, indexed 0 to 2 for the three fields. validateNO compares
     * new entries against this array to decide who gets an SMS, then replaces it. Slots stay null
     * when StatusManager had nothing for them.
     */
    String NOs[] = new String[3];

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_sosno);

        mContext = this;
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mStatusManager = StatusManager.getInstance();
        mServerServiceManager = ServerServiceManager.getInstance();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        initWidget();
        getSOSNO();
    }

    /**
     * Looks up the three fields, their clear and pick icons and the two buttons. Every clickable
     * view gets its own BTN_OnClickListener, which tells views apart by id.
     */
    public void initWidget() {

        txt_sos1 = (EditText) findViewById(R.id.txt_sos1);
        txt_sos2 = (EditText) findViewById(R.id.txt_sos2);
        txt_sos3 = (EditText) findViewById(R.id.txt_sos3);
        img_cls1 = (ImageView) findViewById(R.id.img_cls1);
        img_cls2 = (ImageView) findViewById(R.id.img_cls2);
        img_cls3 = (ImageView) findViewById(R.id.img_cls3);
        img_select1 = (ImageView) findViewById(R.id.img_select1);
        img_select2 = (ImageView) findViewById(R.id.img_select2);
        img_select3 = (ImageView) findViewById(R.id.img_select3);

        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_ok = (Button) findViewById(R.id.btn_ok);
        img_cls1.setOnClickListener(new BTN_OnClickListener());
        img_cls2.setOnClickListener(new BTN_OnClickListener());
        img_cls3.setOnClickListener(new BTN_OnClickListener());
        btn_cancel.setOnClickListener(new BTN_OnClickListener());
        btn_ok.setOnClickListener(new BTN_OnClickListener());
        img_select1.setOnClickListener(new BTN_OnClickListener());
        img_select2.setOnClickListener(new BTN_OnClickListener());
        img_select3.setOnClickListener(new BTN_OnClickListener());
    }

    /**
     * Copies each stored number into NOs and its field, skipping both a null value and the literal
     * text "null". A skipped slot keeps its null in NOs and leaves its field as the layout defined
     * it.
     */
    public void getSOSNO() {
        if ((mStatusManager.getSosNumber1() != null) && !"null".equals(mStatusManager.getSosNumber1())) {
            NOs[0] = mStatusManager.getSosNumber1();
            txt_sos1.setText(NOs[0]);
        }
        if ((mStatusManager.getSosNumber2() != null) && !"null".equals(mStatusManager.getSosNumber2())) {
            NOs[1] = mStatusManager.getSosNumber2();
            txt_sos2.setText(NOs[1]);
        }
        if ((mStatusManager.getSosNumber3() != null) && !"null".equals(mStatusManager.getSosNumber3())) {
            NOs[2] = mStatusManager.getSosNumber3();
            txt_sos3.setText(NOs[2]);
        }
    }

    /**
     * Opens the system contact picker; the chosen contact's URI comes back in onActivityResult
     * with request code PICK_CONTACT.
     */
    public void getPhoneContacts() {

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Log.d(TAG, "reqCode = " + reqCode);
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    String phones = null;
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    // Only the first row of the picked contact is read; an empty cursor ends
                    // handling with no change.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String hasPhone = c.getString(c
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER comes back as text, so "1" is mapped to "true" before
                        // parsing; any other value means no phone lookup at all.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            hasPhone = "true";
                        } else {
                            hasPhone = "false";
                        }
                        if (Boolean.parseBoolean(hasPhone)) {
                            Cursor phones_c = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[] { id }, null);

                            // Cleared so a contact picked earlier leaves no numbers behind; after
                            // the loop, phones holds the last number read, or null if no rows came
                            // back.
                            mNumbers.clear();
                            while (phones_c.moveToNext()) {
                                phones = phones_c.getString(phones_c
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                mNumbers.add(phones);
                            }
                            phones_c.close();

                            // With several numbers, a chooser dialog opens and only its click fills
                            // the field.
                            if (mNumbers.size() > 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                // Dialog title asking the user to choose one phone number.
                                builder.setTitle("请选择一个手机号码:");
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                        android.R.layout.select_dialog_item, mNumbers);

                                DialogInterface.OnClickListener listener =
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                Log.i(TAG, "which = " + which);
                                                // which is the tapped row's position in the adapter,
                                                // which is built from mNumbers, so the same index
                                                // returns the shown number. This path skips
                                                // filterPhoneNumber; getNO2view strips only dashes.
                                                String phoneno = mNumbers.get(which);
                                                getNO2view(phoneno);
                                            }

                                        };

                                builder.setAdapter(adapter, listener);
                                builder.create();
                                builder.show();
                                // Returns now because the field is filled later by the dialog
                                // click, not by the code below.
                                return;
                            } else {
                                phones = PhoneUtil.getInstance().filterPhoneNumber(phones);
                            }
                            Log.d(TAG, "Phone numbers = " + phones);
                            if (phones != null) {
                                getNO2view(phones);
                            } else {
                                // Toast shown when the filtered single number is null.
                                Toast.makeText(mContext, "很抱歉,android 5.0版本暂时不支持快速选择联系人功能！", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Removes every dash, so "138-0013-8000" becomes "13800138000", then writes it into the field
     * that GET_NO_INDEX selects.
     */
    public void getNO2view(String phoneNo) {
        String NO_str = phoneNo.replace("-", "");
        if (GET_NO_INDEX == 1) {
            txt_sos1.setText(NO_str);
        } else if (GET_NO_INDEX == 2) {
            txt_sos2.setText(NO_str);
        } else if (GET_NO_INDEX == 3) {
            txt_sos3.setText(NO_str);
        }
    }

    /**
     * Validation and saving run only with an active network. Otherwise isNetworkConnected shows
     * its dialog and nothing is saved.
     */
    public void saveSOSNO() {
        if (isNetworkConnected()) {
            validateNO();
        }
    }

    /**
     * Reads all three fields and stops at the first failing rule, with a toast naming the field by
     * position. Empty fields are counted, not checked. A non-empty entry must differ from the
     * local number, match the pattern and not equal any later non-empty entry.
     */
    public void validateNO() {
        String nNOs[] = new String[3];
        nNOs[0] = txt_sos1.getText().toString();
        nNOs[1] = txt_sos2.getText().toString();
        nNOs[2] = txt_sos3.getText().toString();
        // Accepts 11 digits starting with 13x, 15x except 154, 170 or 18x. For example,
        // "13812345678" matches and "15412345678" does not; spaces or a leading + fail.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(170)|(18[0-9]))\\d{8}$");
        int nullnum = 0;
        for (int n = 0; n < nNOs.length; n++) {
            if (!"".equals(nNOs[n])) {
                if (PhoneUtil.getInstance().getLocalPhoneNumber().equals(nNOs[n])) {
                    Toast.makeText(mContext, "第" + (n + 1) + "个号码不能为本机号码,请重新输入!", Toast.LENGTH_LONG).show();
                    return;
                }
                Matcher m = p.matcher(nNOs[n]);
                if (!m.matches()) {
                    Toast.makeText(mContext, "第" + (n + 1) + "个号码不正确,请重新输入!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Each entry is compared only with later ones, which covers every pair exactly
                // once. For example, fields 1 and 3 both holding "13900000000" gives a repeat
                // error naming fields 1 and 3.
                for (int j = n + 1; j < nNOs.length; j++) {
                    if (!"".equals(nNOs[j])) {
                        if (nNOs[j].equals(nNOs[n])) {
                            Toast.makeText(mContext, "第" + (n + 1) + "个号码与第" + (j + 1) + "个号码重复,请重新输入!", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                }
            } else {
                nullnum++;
            }
        }

        // Only a form with all three fields empty is rejected; a single filled field is enough.
        if (nullnum != nNOs.length) {
            for (String newNO : nNOs) {
                if (!"".equals(newNO)) {
                    boolean flag = true;
                    // A new number counts as already known if it equals any saved slot. Null slots
                    // never match. For example, with saved {"13800000000", null, null} and new
                    // {"13800000000", "13900000000", ""}, only "13900000000" gets the two
                    // messages.
                    for (String oldNO : NOs) {
                        if (!"".equals(oldNO)) {
                            if (newNO.equals(oldNO)) {
                                flag = false;
                                break;
                            }
                        }
                    }

                    // Only newly added numbers are notified by SMS
                    if (flag) {
                        Log.i(TAG, "newNO==>" + newNO);
                        PhoneUtil.getInstance().sendMessage(newNO, getString(R.string.text_sos));
                        PhoneUtil.getInstance().sendMessage(newNO,
                                getString(R.string.share_content));
                    }
                }
            }
            // The field values, empty strings included, become the saved set that updateSOSNO
            // stores and uploads.
            NOs = nNOs;
             updateSOSNO();
        } else {
            Toast.makeText(mContext, "请填入一个求助号码!", Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Writes all three slots to StatusManager and sends them with the device IMEI to the server,
     * then closes the screen. It runs only after validateNO has passed.
     */
    public void updateSOSNO() {

        mStatusManager.setSosNumber1(NOs[0]);
        mStatusManager.setSosNumber2(NOs[1]);
        mStatusManager.setSosNumber3(NOs[2]);
        mServerServiceManager.setTmSos(PhoneUtil.getInstance().getIMEI(), NOs[0], NOs[1], NOs[2]);
        Toast.makeText(mContext, "设置成功!", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Returns true only for an active, connected network. Otherwise it shows a dialog and returns
     * false at once, without waiting for the user.
     */
    private boolean isNetworkConnected() {
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            return true;
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("当前网络不可用,请检查网络配置")
                    .setNeutralButton("设置网络", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // API 10 and lower opens the wireless settings screen, and newer
                            // versions open the main settings. Request code 1 matches no case in
                            // onActivityResult, so returning from settings changes nothing here.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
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
            dialog.show();
            return false;
        }
    }

    /**
     * Keeps one ProgressDialog and reuses it, setting style, texts, cancel behaviour and listener
     * again on each call before showing it.
     */
    public ProgressDialog showProgressDialog(CharSequence title, CharSequence msg,
            int progressDialog_Style, boolean canCelablie,
            DialogInterface.OnCancelListener listener) {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setProgressStyle(progressDialog_Style);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(canCelablie);
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.show();
        return mProgressDialog;
    }

    /**
     * Reads the three numbers saved under the sos_num keys in default preferences. If all are
     * empty, a toast warns that help cannot be started without a number, and an editor with no
     * changes is committed.
     */
    public void cancelSet() {

        String[] nNOs = new String[3];
        nNOs[0] = mSharedPreferences.getString("sos_num1", "");
        nNOs[1] = mSharedPreferences.getString("sos_num2", "");
        nNOs[2] = mSharedPreferences.getString("sos_num3", "");
        boolean isAllNull = true;

        for (String n : nNOs) {
            if (!n.equals("") && n != null) {
                isAllNull = false;
            }
        }

        if (isAllNull) {
            Toast.makeText(mContext, "无求助号码,则无法启动求援,请设置!", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor spEditor = mSharedPreferences.edit();
            spEditor.commit();
        }

    }

    /**
     * Runs the action for whichever view was clicked: a clear icon empties its field, a pick icon
     * opens the picker and sets GET_NO_INDEX, cancel checks saved numbers and closes, and OK
     * saves.
     */
    class BTN_OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == img_cls1.getId()) {
                txt_sos1.setText(null);
            } else if (view.getId() == img_cls2.getId()) {
                txt_sos2.setText(null);
            } else if (view.getId() == img_cls3.getId()) {
                txt_sos3.setText(null);
            } else if (view.getId() == btn_cancel.getId()) {
                cancelSet();
                finish();
            } else if (view.getId() == img_select1.getId()) {
                getPhoneContacts();
                // Safe to set after launching the picker, because its result is delivered later,
                // after this method returns.
                GET_NO_INDEX = 1;
            } else if (view.getId() == img_select2.getId()) {
                getPhoneContacts();
                GET_NO_INDEX = 2;
            } else if (view.getId() == img_select3.getId()) {
                getPhoneContacts();
                GET_NO_INDEX = 3;
            } else if (view.getId() == btn_ok.getId()) {
                saveSOSNO();
                // Shown after saveSOSNO returns, whatever the outcome of the network check and
                // validation.
                Toast.makeText(mContext, "会以短信的形式提醒对方注意.", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
