/*
 * Shows the server's mobile web pages in a WebView after logging in with a POST of the stored
 * local phone number and password, and turns messages sent to its Handler into native screens and
 * dialogs. onCreate checks for Wi‑Fi or mobile connectivity first; only then does it build the
 * WebView, its clients and the JavaScript bridge, and post the login. The WebViewClient keeps
 * server‑host pages in the view, posts the login again whenever the index page is requested, shows
 * a shared progress dialog while pages load and checks for a new version at most about once a day.
 * The number‑input dialog validates an 11‑character number and skips numbers already in the given
 * list. A worker thread then calls CanPay before binding the phone to itself or sending a request
 * SMS to the other number. Picking a contact fills the number field, offering a list when the
 * contact has several numbers.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.data.ContactInfo;
import com.dalrador.phoneassistance.manager.BindOneselfThread;
import com.dalrador.phoneassistance.manager.ManageNotification;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.PhoneUtil;
import com.dalrador.phoneassistance.util.WebServiceInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HelpServerActivity extends Activity {

    Button mBtnSelect;
    EditText mETNumber;

    private WebView mWebView;
    /**
     * Being static, this one dialog is shared by every instance of the activity;
     * showProgressDialog and onCreateDialog replace it, the chrome client feeds it progress, and
     * page finish or error dismisses it.
     */
    private static ProgressDialog mPageProgressDialog; // 网页读取等待遮罩

    private static final String TAG = "HelpServerActivity";
    private static final int MENU_PRIVACY_SETTINGS = 1005;
    private static final int PICK_CONTACT = 100;
    private static final int DIALOG_PROGRESS = 1;
    private static final int CONTACT_NUMBERS_DIALOG = 2001;
    /**
     * The public ids below are also used as Handler message codes; MSG_SHOW_PROGRESS_DIALOG_REBIND
     * is sent as well but has no case in mHandler, so it falls to the default branch.
     */
    public static final int DIALOG_INPUT_PHONE_NUMBER = 2000;
    public static final int DIALOG_PRIVACY_SETTINGS = 2002;
    public static final int DIALOG_DO_SUCCESS = 2003;
    public static final int DIALOG_ADMIN_SET = 2004;
    public static final int EXIT_ADMIN = 2005;
    /**
     * Menu item id, so it can share the value 1 with DIALOG_PROGRESS, which is a dialog id.
     */
    private static final int EXIT = 1; // 退出服务 id
    private static final int MSG_SHOW_PROGRESS_DIALOG_REBIND = 1003;

    private ServerServiceManager mServerServiceManager;

    private String mContactName;
    private String mPhoneNumber;
    private String mUserName;
    private String mUserPwd;
    /**
     * Phone numbers of the last picked contact; cleared before each refill and used as the backing
     * list of the CONTACT_NUMBERS_DIALOG adapter, so a dialog index maps straight to an entry
     * here.
     */
    private ArrayList<String> mNumbers = new ArrayList<String>();
    private ArrayList<ContactInfo> mContactList = new ArrayList<ContactInfo>();
    private StatusManager mStatusManager;

    private ArrayList<String> mManagedNumbers = new ArrayList<String>();
    /**
     * Full login URL built in onCreate; it stays null when the device was offline at creation, and
     * shouldInterceptRequest reuses it to post the login again.
     */
    private String pageint = null;
    /**
     * Form body of the form "password=<percent-encoded password>", turned into bytes with the
     * platform default charset.
     */
    private byte[] mLoginData; // 登录的密码放在POST内容里
    /**
     * Set to true only after super.onDestroy; dialog helpers and the success alert check it so
     * they do nothing once the activity is gone.
     */
    private Boolean mBooleanActivityDestroyed = false;
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo mDataInfo;
    private NetworkInfo mWifiInfo;
    private SharedPreferences mSharedPreferences = null;

    public static ProgressDialog pageProgressDialog;

    /**
     * Built during field initialization on the thread that constructs the activity, so it runs on
     * the main looper and may start activities and show dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIALOG_ADMIN_SET:
                    Intent RegisterIntent = new Intent(mContext, RegisterActivity.class);
                    RegisterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(RegisterIntent);
                    break;
                case EXIT_ADMIN:
                    Intent ExitIntent = new Intent(mContext, MainActivity.class);
                    ExitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ExitIntent);
                    break;
                case HelpServerActivity.DIALOG_INPUT_PHONE_NUMBER:
                    // msg.obj must be a String of bound numbers joined by ':';
                    // CreateInputNumberDialog splits it to refuse duplicates.
                    String numbers = (String) msg.obj;
                    CreateInputNumberDialog(numbers);
                    break;
                case HelpServerActivity.DIALOG_DO_SUCCESS:
                    // Showing an AlertDialog on a destroyed activity's window fails, so the alert
                    // is skipped after onDestroy.
                    if (!mBooleanActivityDestroyed) {
                        new AlertDialog.Builder(HelpServerActivity.this).setTitle("提示")
                                .setMessage("操作成功!指令将以短信的信息发送到对方手机.").setPositiveButton("确定", null)
                                .show();
                    }

                    break;
                case DIALOG_PRIVACY_SETTINGS:
                    Intent intent = new Intent(mContext, PrivacySettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onRestart() {

        super.onRestart();
        // mWebView is null when onCreate found no network, so there is nothing to reload in that
        // case.
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before setContentView, hence this first call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_help_server);
        mContext = this;
        mBooleanActivityDestroyed = false;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Test the current network state
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mDataInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mWifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        mServerServiceManager = ServerServiceManager.getInstance();
        mStatusManager = StatusManager.getInstance();

        // All WebView setup is inside this branch, so when both networks are down mWebView stays
        // null, which onRestart, onKeyDown and onDestroy check for.
        if ((mWifiInfo != null && mWifiInfo.isConnected())
                || (mDataInfo != null && mDataInfo.isConnected())) {

            mWebView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // WebChromeClient reports progress from 0 to 100, which matches the horizontal
            // progress dialog's default maximum, so the value is passed through unchanged.
            mWebView.setWebChromeClient(new MyWebChromeClient(this) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (mPageProgressDialog != null) {
                        mPageProgressDialog.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            // Page scripts see the bridge as the global object "Android"; it is given mHandler,
            // the same handler whose message codes are listed above.
            mWebView.addJavascriptInterface(new JavaScriptInterface(this, mHandler), "Android");
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view,
                        String url) {

                    // openUrl returns true in every case, so the WebView never loads a link by
                    // itself: server pages are loaded through loadUrl and other links go to an
                    // external app.
                    return openUrl(HelpServerActivity.this, view, url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        final WebView view,
                        String url) {

                    // A request for the index page without a fragment, such as
                    // ".../mobile/index.jsp", is stopped and replaced by the login POST, so the
                    // page is fetched again within a fresh session; ".../mobile/index.jsp#x" is
                    // let through unchanged.
                    if (url.indexOf("mobile/index.jsp") > -1 && url.indexOf("#") < 0) {
                        // 此回调在后台线程, WebView只能在UI线程调用
                        runOnUiThread(new Runnable() {
                            public void run() {
                                view.stopLoading();
                                view.postUrl(pageint, mLoginData);
                            }
                        });
                    }
                    // Returning the default response (no override) lets the request itself go
                    // ahead; only the posted Runnable redirects it.
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(
                        WebView view,
                        String url,
                        Bitmap favicon) {

                    // Each page start replaces any earlier progress dialog, because
                    // showProgressDialog dismisses the old one before creating a new one.
                    showProgressDialog();
                    // Exceptions from the version check, such as a ParseException on a bad stored
                    // date, are swallowed so they never stop the page from loading.
                    try {
                        updateSoft(); // 每天调用一次网页检测版本信息
                    } catch (Exception e) {
                    }
                }

                // Dates are kept as yyyyMMdd strings, so both ends parse to midnight and the
                // division gives whole days; pastTime is that day count plus one. A date stored
                // today gives 0 + 1 = 1 and nothing runs; one stored yesterday gives 1 + 1 = 2 and
                // the check runs. The first call ever only records today. Math.abs makes a stored
                // date in the future count the same way.
                public void updateSoft() throws ParseException {

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); /* 日期换成00:00:00 */
                    String uptime = mSharedPreferences.getString("update_soft_time", null);
                    int pastTime = 0;
                    if (uptime != null) {
                        Date from = df.parse(uptime);
                        Date to = df.parse(df.format(new Date()));
                        pastTime = (int) Math.abs((to.getTime() - from.getTime()) / DateUtils.DAY_IN_MILLIS) + 1;
                    } else {
                        Editor editor = mSharedPreferences.edit();
                        editor.putString("update_soft_time", df.format(new Date()));
                        editor.commit();
                    }
                    if (pastTime > 1) {
                        // The web service call runs on its own thread because network access is
                        // not allowed on the main thread. The stored timestamp is reset only after
                        // the call returns, so the next check comes at least a day after it
                        // finishes.
                        final Thread thread = new Thread() { // 开启线程去调用webservice
                            @Override
                            public void run() {

                                String mApkDownloadUrl = WebServiceInterface
                                        .getVersionUrl(mContext);
                                Editor editor = mSharedPreferences.edit();
                                // The returned URL is stored even when it is null; only a non-null
                                // URL raises the update notification.
                                editor.putString("sw_url", mApkDownloadUrl);
                                editor.putString("update_soft_time", df.format(new Date()));
                                editor.commit();
                                if (mApkDownloadUrl != null) { // 获取到下载地址时显示通知
                                    ManageNotification.showUpdateVersionNotification(mContext);
                                }
                            }
                        };
                        thread.start();
                    }
                }

                public String getURLParamValue(
                        String param,
                        String url) {

                    int indexs = url.indexOf(param) + param.length() + 1;
                    int indexe = 0;
                    if (url.indexOf("&", indexs) > -1) {
                        indexe = url.indexOf("&", indexs);
                    } else {
                        indexe = url.indexOf("#", indexs);
                    }

                    if (indexe > -1) {
                        return url.substring(indexs, indexe);
                    } else {
                        return url.substring(indexs);
                    }

                }

                @Override
                public void onReceivedError(
                        WebView view,
                        int errorCode,
                        String description,
                        String failingUrl) {

                    // Replaces the failed page with a short inline HTML message written as
                    // character references, after dismissing the loading dialog.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    mPageProgressDialog.dismiss();
                    String data = "<html>&#x6570;&#x636E;&#x52A0;&#x8F7D;&#x5931;&#x8D25;,&#x8BF7;&#x91CD;&#x8BD5;!</html>";
                    view.loadData(data, "text/html", "utf-8");
                }

                @Override
                public void onPageFinished(
                        WebView view,
                        String url) {

                    // Exceptions from dismiss are caught and ignored, so a dialog that can no
                    // longer be dismissed does not break page completion.
                    try {
                        if (mPageProgressDialog != null) {
                            mPageProgressDialog.dismiss();

                        }
                    } catch (Exception ex) {
                    }
                    super.onPageFinished(view, url);
                }
            });
            // Any download started by a page is passed as an ACTION_VIEW intent to whatever app
            // handles the URL, instead of being saved by the WebView.
            mWebView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(
                        String url,
                        String userAgent,
                        String contentDisposition,
                        String mimetype,
                        long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            String url1 = mContext.getString(R.string.prex_url_for_area); // 获取地区的网址
            mUserName = mStatusManager.getLocalPhoneNumber();
            mUserPwd = mStatusManager.getPassword();
            Log.e(TAG, "mobile url =" + url1);
            pageint = url1 + ":8080/onekm/mobile/muser!login.action?mycode=nocode&login_code="
                    + mUserName;
            // Uri.encode percent-encodes the password, so characters such as '&' or '=' cannot
            // split the form field; "a&b" is sent as "password=a%26b".
            mLoginData = ("password=" + Uri.encode(mUserPwd)).getBytes();
            // 日志中不输出密码
            Log.e(TAG, "Url:" + pageint);
            // postUrl sends mLoginData as the body of a POST, so the password goes in the request
            // body rather than in the URL.
            mWebView.postUrl(pageint, mLoginData);
        } else {
            // Shown when neither network is connected. The settings button opens wireless settings
            // on API 10 and below and general settings above that, with request code 1, which
            // onActivityResult has no case for.
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("温馨提示")
                    .setMessage("当前网络不可用,请检查网络配置")
                    .setNeutralButton(
                            "设置网络",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // 判断手机当前版本号
                                        /**
                                         * 3.0 以下版本的 sdk
                                         */
                                        startActivityForResult(new Intent(
                                                Settings.ACTION_WIRELESS_SETTINGS), 1);
                                    } else {
                                        /**
                                         * 3.X 及以上版本的 sdk
                                         */
                                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS),
                                                1);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                }
                            }).create();
            dialog.show();
        }

    }

    // 后退键优先在 mWebView 中返回上一页
    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event) {

        // Back walks the WebView history first and reaches the default handling only when there is
        // no page to go back to or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 添加menu菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_PRIVACY_SETTINGS, 0, R.string.menu_private_setting).setIcon(R.drawable.heart);
        menu.add(0, EXIT, 1, "退出管理").setIcon(R.drawable.ic_menu_exit);
        return super.onCreateOptionsMenu(menu);
    }

    // 处理menu菜单的点击事件

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        Intent mainIntent;
        switch (item.getItemId()) {
            case MENU_PRIVACY_SETTINGS:
                intent = new Intent(mContext, PrivacySettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            // Starts MainActivity over this one without calling finish.
            case EXIT:
                mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    // 获取联系人选择的数据

    @Override
    public void onActivityResult(
            int reqCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(reqCode, resultCode, data);
        Log.d(TAG, "reqCode = " + reqCode);

        switch (reqCode) {

            case PICK_CONTACT:

                // Handles the pick started from the number dialog's select button, which is also
                // where mETNumber is assigned. The picked contact URI is read through
                // managedQuery, so the activity manages that cursor's lifecycle.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);

                    if (c.moveToFirst()) {
                        String hasPhone;
                        String contactId = c.getString(c
                                .getColumnIndex(ContactsContract.Contacts._ID));
                        mContactName = c.getString(c
                                .getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                        hasPhone = c
                                .getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER holds "1" or "0" as text; it is mapped to "true" or
                        // "false" so that parseBoolean can read it.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            hasPhone = "true";
                        } else {
                            hasPhone = "false";
                        }

                        if (Boolean.parseBoolean(hasPhone)) {
                            // Reads every phone row whose CONTACT_ID equals the picked contact's
                            // id; mPhoneNumber ends up as the last number read.
                            Cursor phones = getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                                    + contactId, null, null);

                            Log.d(TAG, "Phone numbers = " + phones.getCount());
                            mNumbers.clear();
                            while (phones.moveToNext()) {
                                mPhoneNumber = phones
                                        .getString(phones
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                mNumbers.add(mPhoneNumber);
                            }
                            phones.close();
                            // removeDialog discards the cached dialog, so onCreateDialog builds a
                            // fresh list with this contact's name and numbers instead of reusing
                            // the earlier one.
                            if (mNumbers.size() > 1) { // 号码大于1显示对话框
                                removeDialog(CONTACT_NUMBERS_DIALOG);
                                showDialog(CONTACT_NUMBERS_DIALOG);
                            } else {
                                mETNumber.setText(mPhoneNumber);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * When both arguments are null it builds the cancelable horizontal "loading" bar used for page
     * loads; otherwise it builds a spinner that cannot be cancelled, with a title and message,
     * used while binding. The old dialog is always dismissed first, so the static field tracks
     * only one dialog at a time.
     */
    private void showProgressDialog(
            String title,
            String text) {

        if (mBooleanActivityDestroyed == false) {
            dismissProgressDialog();
            mPageProgressDialog = new ProgressDialog(mContext);
            if (title == null && text == null) {
                mPageProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mPageProgressDialog.setTitle("正在加载....");
                mPageProgressDialog.setCancelable(true);
            } else {
                mPageProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mPageProgressDialog.setTitle(title);
                mPageProgressDialog.setMessage(text);
                mPageProgressDialog.setCancelable(false);
            }
            mPageProgressDialog.setIndeterminate(false);
            mPageProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {

        // Skipped after destroy and when no dialog was ever created.
        if (mBooleanActivityDestroyed == false && null != mPageProgressDialog) {
            mPageProgressDialog.dismiss();
        }
    }

    private void showProgressDialog() {

        showProgressDialog(null, null);
    }

    // 创建对话框
    @Override
    public Dialog onCreateDialog(final int id) {

        // DIALOG_PROGRESS builds and shows the loading bar and keeps it in the static field.
        // CONTACT_NUMBERS_DIALOG returns null when there are no numbers. Any other id returns
        // whatever progress dialog is stored at that moment.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                mPageProgressDialog = new ProgressDialog(mContext);
                mPageProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mPageProgressDialog.setTitle("正在加载....");
                mPageProgressDialog.setIndeterminate(false);
                mPageProgressDialog.setCancelable(true);
                mPageProgressDialog.show();
                dialog = mPageProgressDialog;

                break;
            }
            case CONTACT_NUMBERS_DIALOG:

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
                    @Override
                    public void onClick(
                            DialogInterface dlgInterface,
                            int which) {

                        Log.d(TAG, "which = " + which);
                        // which is the position in the adapter, and the adapter is backed by
                        // mNumbers, so it indexes mNumbers directly.
                        mPhoneNumber = mNumbers.get(which);
                        mETNumber.setText(mPhoneNumber);
                    }
                };

                numBuilder.setAdapter(numAdapter, numListener);
                dialog = numBuilder.create();
                break;

            default:
                dialog = mPageProgressDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog,
            Bundle args) {

        super.onPrepareDialog(id, dialog, args);
    }

    // 创建输入号码对话框
    private void CreateInputNumberDialog(final String numbers) {

        // The inflated view's fields are looked up only after show() and stored in mETNumber and
        // mBtnSelect, so those fields always point at the most recently opened dialog.
        LayoutInflater factory = LayoutInflater.from(mContext); // 提示框
        View v = factory.inflate(R.layout.dialog_input_phone_number, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请输入被管理号码");
        builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {

                // The trimmed text must be non-empty and exactly 11 characters long; for example
                // "12345" is 5 characters, so a toast appears. In both failing cases the dialog is
                // opened again with the same numbers, since the positive button has already closed
                // it.
                final String number = mETNumber.getText().toString().trim();
                if (number != null && !"".equals(number)) {
                    if (number.length() == 11) {
                        final String loclaNO = StatusManager.getInstance().getLocalPhoneNumber();
                        // Only an exact string match against one of the colon-separated entries
                        // counts as already bound; for example "A:B" yields the entries "A" and
                        // "B".
                        String[] MDs = numbers.split(":");
                        for (int i = 0; i < MDs.length; i++) {
                            if (MDs[i].equals(number)) {
                                createAlert("已经与" + number + "绑定!无需再添加!");
                                return;
                            }
                        }
                        // The spinner is shown on the UI thread before the blocking payment check
                        // starts on the worker thread.
                        showProgressDialog("提示", "正在处理,请稍后...");
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // createAlert builds AlertDialogs on this worker thread, which
                                // needs a Looper of its own; Looper.loop at the end then blocks so
                                // those dialogs keep getting their events.
                                Looper.prepare();
                                // Entering the local number binds the phone to itself: payment is
                                // checked with the local number in both places, then
                                // BindOneselfThread runs with the handler and the number, and
                                // confirming the alert reloads the page.
                                if (number.equals(StatusManager.getInstance()
                                        .getLocalPhoneNumber())) {
                                    if (CanPay(loclaNO, loclaNO)) {
                                        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG_REBIND);
                                        new Thread(new BindOneselfThread(mHandler, number))
                                                .start();

                                        createAlert("您已经与自己完成绑定!", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                // 对话框建在工作线程上, 回到UI线程刷新网页
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        mWebView.reload();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        createAlert("绑定失败!\n" + "您未支付我们的产品!");
                                    }
                                } else {
                                    // Any other number is checked against the local number; when
                                    // CanPay passes, the request command from the string resource
                                    // is sent to that number by SMS.
                                    mPhoneNumber = number;
                                    if (CanPay(loclaNO, number)) {
                                        // 短信发送
                                        PhoneUtil.getInstance().sendMessage(
                                                mPhoneNumber,
                                                mContext.getString(R.string.command_request_for_manager));
                                        createAlert("信息已发送,请" + number + "查看手机通知栏,点同意完成绑定流程.");
                                    } else {
                                        createAlert("绑定失败!\n" + "您管理的手机数量已达到上限!");
                                    }

                                }
                                // Runs after whichever alert the branches above showed, so the
                                // spinner closes whether the payment check passed or failed.
                                dismissProgressDialog();
                                Looper.loop();
                            }
                        }).start();
                    } else {
                        Toast.makeText(mContext, "输入的号码长度不对", Toast.LENGTH_SHORT).show();
                        CreateInputNumberDialog(numbers);
                        return;
                    }
                } else {

                    Toast.makeText(mContext, "输入的号码为空，请重新输入", Toast.LENGTH_SHORT).show();
                    CreateInputNumberDialog(numbers);
                    return;
                }

            }

        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {

            }
        }).show();

        mETNumber = (EditText) v.findViewById(R.id.et_phone_number);
        mBtnSelect = (Button) v.findViewById(R.id.btn_select_number);
        // Starts the system contact picker with PICK_CONTACT, so the chosen contact comes back
        // through onActivityResult and fills mETNumber.
        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });
    }

    public void createAlert(String text) {

        createAlert(text, null);
    }

    // 本地区服务器的网页在本页加载，其他网址交给浏览器打开
    static boolean openUrl(Activity activity, WebView view, String url) {

        // Links on the server's host load in this WebView; any other link is opened with
        // ACTION_VIEW, and when no app can handle it the link is only logged.
        if (isServerUrl(activity, url)) {
            view.loadUrl(url);
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity for url");
            }
        }
        return true;
    }

    // 判断网址是否属于本地区服务器
    private static boolean isServerUrl(Context context, String url) {

        if (url == null) {
            return false;
        }
        String serverHost = Uri.parse(context.getString(R.string.prex_url_for_area)).getHost();
        String host = Uri.parse(url).getHost();
        return host != null && serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    // 显示提醒的窗体
    public void createAlert(String text, DialogInterface.OnClickListener listener) {

        // A null listener leaves the button to just close the dialog. When called from the binding
        // worker thread this relies on the Looper prepared there.
        new AlertDialog.Builder(mContext).setTitle("温馨提示:").setMessage(text)
                .setPositiveButton("确定", listener).show();

    }

    /**
     * Returns false without calling the server when there is no network or either number is null
     * or empty. Otherwise it calls hasPayment up to 10 times, sleeping one second after each call,
     * and retries only while the result is -3. It returns true only when the last status is above
     * zero. For example, -3 ten times leaves count at 10 and returns false. The call can block for
     * about ten seconds, so it must run off the UI thread.
     */
    public boolean CanPay(String MangerNO, String LoclaNO) {

        Boolean pay_pass = false;
        if (PhoneUtil.getInstance().isNetWorkConnected() && MangerNO != null
                && !"".equals(MangerNO) && LoclaNO != null && !"".equals(LoclaNO)) {
            int count = 0;
            int costStatus;
            while (true) {
                costStatus = mServerServiceManager.hasPayment(MangerNO, LoclaNO);
                try {
                    Thread.sleep(1000);
                    count++;
                } catch (Exception e) {

                }
                if (costStatus != -3) {
                    break;
                }
                if (count >= 10) {
                    break;
                }
            }
            if (costStatus > 0) {
                pay_pass = true;
            }
        }
        return pay_pass;
    }

    // 清除缓存
    @Override
    protected void onDestroy() {

        // clearCache(true) also deletes the WebView's disk cache; the flag is set after super so
        // later dialog calls become no-ops.
        if (mWebView != null) {
            mWebView.clearCache(true);
        }
        super.onDestroy();
        mBooleanActivityDestroyed = true;
    }

}
