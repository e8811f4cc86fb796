/*
 * Shows a payment web page in a WebView and, when mHandler (which is handed to the JavaScript
 * bridge) receives IS_PAY, asks the server whether the local number has paid. onCreate first
 * checks that Wi-Fi or mobile data is connected. Only then does it build the WebView, attach the
 * bridge and load the pay page with the local phone number in the query. The payment check polls
 * on a background thread, and either outcome returns to MainActivity and finishes this activity.
 * Success also resets the charge status and starts the manager registration and SOS number
 * threads. Page loading and the payment check share one static progress dialog.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.CheckAndRegisterAsManagerThread;
import com.dalrador.phoneassistance.manager.DoGetSosNumbersThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.util.SingleThread;

public class PayForWebActivity extends Activity {
    WebView mWebView;

    /**
     * Static, so it is shared by every instance of this activity. Each showProgressDialog call
     * dismisses the current dialog before replacing it, so only the newest dialog is tracked.
     */
    private static ProgressDialog mPageProgressDialog;
    private ConnectivityManager mConnectivityManager;
    private StatusManager mStatusManager;
    private Context mContext;
    private NetworkInfo mDataInfo, mWifiInfo;
    private ServerServiceManager mServerServiceManager;
    private String mUserName;

    /**
     * Message codes that mHandler acts on. Any other what value falls through the switch and is
     * ignored.
     */
    public static final int IS_PAY = 2005;
    public static final int ALERT = 2006;

    private final static String TAG = "PayForWebActivity";
    /**
     * Built with the no-argument constructor during field initialisation, so it uses the looper of
     * the thread that creates the activity. handleMessage therefore runs on that thread and not on
     * the bridge's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALERT:
                    showAlertDialog("支付失败!");
                    break;
                case IS_PAY:
                    showProgressDialog("检查付费", " 正在查询中...");
                    // Copies mUserName into a final local so the runnable keeps the number as it
                    // was when the message arrived.
                    final String mLocalNumber = mUserName;
                    new SingleThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // -3 means the status is still unknown. Starting with it
                                    // forces at least one server query.
                                    int costStatus_myself = -3;
                                    int count = 0;
                                    // poll the payment status once a second, up to 10 times, while it is unknown (-3)
                                    do {
                                        if (costStatus_myself == -3) {
                                            costStatus_myself = mServerServiceManager.hasPayment(mLocalNumber, mLocalNumber);
                                        }
                                        // The sleep runs even after a known answer arrives, so the
                                        // check always takes at least a second. count only grows
                                        // when a sleep completes, so an interrupted sleep does not
                                        // use up an attempt. If hasPayment keeps returning -3,
                                        // there are 10 queries over about 10 seconds.
                                        try {
                                            Thread.sleep(1000);
                                            count++;
                                        } catch (Exception e) {
                                            Log.e(TAG, "判断付费超时!");
                                        }
                                    } while (costStatus_myself == -3 && count < 10);
                                    // Every value below 1 counts as unpaid, including -3 left
                                    // after the polls run out. For example, 0 or -1 takes this
                                    // branch, while 1 or more takes the success branch.
                                    if (costStatus_myself < 1) {
                                        dismissProgressDialog();
                                        Log.i(TAG, "支付失败!");
                                        final Intent ExitIntent = new Intent(mContext, MainActivity.class);
                                        ExitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(ExitIntent);
                                        finish();
                                    } else {
                                        Log.i(TAG, "支付成功!");
                                        dismissProgressDialog();
                                        // Both charge status values are set to 0 before
                                        // registration starts, and before MainActivity is started
                                        // again.
                                        mStatusManager.setChargeStatus(0);
                                        mStatusManager.setLocalNumberChargeStatus(0);
                                        checkAndRegisterAsManager();
                                        final Intent ExitIntent = new Intent(mContext, MainActivity.class);
                                        ExitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(ExitIntent);
                                        finish();
                                    }
                                }
                            }, "payThread"
                    ).start();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mStatusManager = StatusManager.getInstance();
        mServerServiceManager = ServerServiceManager.getInstance();
        // With no connection, no layout is set and mWebView and mUserName stay null. The activity
        // then shows only the network dialog from checkNetwork.
        if (checkNetwork()) {
            setContentView(R.layout.webview_help_server);
            mWebView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Forwards the page's load progress (0 to 100) to whichever dialog is current. In the
            // spinner style used by the payment check, that value has no visible effect.
            mWebView.setWebChromeClient(new MyWebChromeClient(mContext) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (mPageProgressDialog != null) {
                        mPageProgressDialog.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            // Exposes the bridge to page scripts under the name "Android". Passing mHandler lets
            // calls from the page reach handleMessage as messages.
            mWebView.addJavascriptInterface(new JavaScriptInterface(this, this.mHandler), "Android");

            // Set web view client
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The helper's boolean return decides the outcome: true means the WebView does
                    // not load the URL itself, and false lets it load normally.
                    return HelpServerActivity.openUrl(PayForWebActivity.this, view, url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Every page start, including redirects, replaces the current dialog with a
                    // new horizontal loading dialog.
                    showProgressDialog();
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url) {
                    // Any exception from dismiss is swallowed, so finishing a page never throws
                    // from here.
                    try {
                        if (mPageProgressDialog != null) {
                            mPageProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    super.onPageFinished(view, url);
                }
            });
            // Load web site
            String url = mContext.getString(R.string.prex_url_for_area);
            mUserName = mStatusManager.getLocalPhoneNumber();
            Log.i(TAG, "loadUrl" + url + ":8080/onekm/pay.jsp");
            Log.i(TAG, "loadUrl" + url + ":8080/onekm/pay.jsp?isWebView=true&phoneNo=" + mUserName + "&areaCode=" + "00001");
            // The address is built from a string resource plus a fixed port, path and query. The
            // query carries the local phone number and a fixed area code.
            mWebView.loadUrl(url + ":8080/onekm/pay.jsp?isWebView=true&phoneNo=" + mUserName + "&areaCode=" + "00001");
        }
    }


    private void showProgressDialog() {
        showProgressDialog(null, null);
    }

    /**
     * Only when both arguments are null does it build the cancelable horizontal page-load dialog.
     * If either is non-null, it builds a spinner that the user cannot cancel, as used by the
     * payment check.
     */
    private void showProgressDialog(String title, String text) {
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
        try {
            // A failure to show is only logged. The dialog object still replaces the old one, so a
            // later dismiss call is harmless.
            mPageProgressDialog.show();
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

    }

    private void dismissProgressDialog() {

        if (mPageProgressDialog != null) {
            mPageProgressDialog.dismiss();
        }
    }

    private void showAlertDialog(String msg) {
        showAlertDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

    }

    /**
     * Builds a hint-titled dialog with a single OK button. Errors while building or showing it are
     * logged rather than thrown.
     */
    private void showAlertDialog(String msg, DialogInterface.OnClickListener ok_btn_listener) {
        try {
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.title_dialog_hint)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, ok_btn_listener)
                    .create();
            dialog.show();
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Checks Wi-Fi first and mobile data second, and either being connected is enough. When
     * neither is connected, it shows a toast and a dialog before returning false.
     */
    private boolean checkNetwork() {
        // check network state
        boolean isWifiDataConnecting = false;
        mDataInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mWifiInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifiInfo != null && mWifiInfo.isConnected()) {
            isWifiDataConnecting = true;
        } else if (mDataInfo != null && mDataInfo.isConnected()) {
            isWifiDataConnecting = true;
        }
        if (isWifiDataConnecting) {

        } else { // network can not be used
            Toast.makeText(this,
                    R.string.network_is_unavailable, Toast.LENGTH_SHORT)
                    .show();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("当前网络不可用,请检查网络配置")
                    .setNeutralButton("设置网络",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Up to API level 10 it opens the wireless settings screen,
                                    // and on later levels it opens the main settings screen. Both
                                    // use request code 1.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        startActivityForResult(
                                                new Intent(
                                                        android.provider.Settings.ACTION_WIRELESS_SETTINGS),
                                                1);
                                    } else {
                                        startActivityForResult(
                                                new Intent(
                                                        android.provider.Settings.ACTION_SETTINGS),
                                                1);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }).create();
            dialog.show();
        }
        return isWifiDataConnecting;
    }

    /**
     * Starts two plain threads that run independently, with no ordering between them. Only the
     * registration thread gets mHandler, and handleMessage reacts only to ALERT and IS_PAY.
     */
    private void checkAndRegisterAsManager(){
        new Thread(new CheckAndRegisterAsManagerThread(mContext, mHandler)).start();
        new Thread(new DoGetSosNumbersThread(mContext)).start();
    }
}
