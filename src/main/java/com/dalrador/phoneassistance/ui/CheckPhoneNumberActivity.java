/*
 * Registers the device's own phone number and up to three help numbers, then sends the user to the
 * main screen or to a payment screen. onCreate refuses to continue without a SIM and records the
 * IMEI and IMSI. It then restores any saved local and help numbers and jumps straight to
 * MainActivity when the local number, a help number and a nonzero charge status are all known.
 * Otherwise the number check, payment check and manager registration each run on a new thread that
 * is given mHandler, and handleMessage chains them: a successful number check shows Next, Next
 * validates and saves the help numbers and starts the payment check, any payment outcome starts
 * registration, and registration success picks the destination from ispay_flag. isNetworkConnected
 * gates every server step and shows a network dialog when offline.
 */
package com.dalrador.phoneassistance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.applock.server.RunServer;
import com.dalrador.phoneassistance.MainActivity;
import com.dalrador.phoneassistance.R;
import com.dalrador.phoneassistance.manager.CheckAndRegisterAsManagerThread;
import com.dalrador.phoneassistance.manager.CheckNumberThread;
import com.dalrador.phoneassistance.manager.CheckPayThread;
import com.dalrador.phoneassistance.manager.DoGetSosNumbersThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.manager.StatusManager;
import com.dalrador.phoneassistance.service.OneKeyForHelpService;
import com.dalrador.phoneassistance.service.QuickHelpService;
import com.dalrador.phoneassistance.util.PhoneUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//对本机号码进行校验注册
public class CheckPhoneNumberActivity extends Activity {

    private static final String TAG = "CheckPhoneNumberActivity";

    // 选择联系人的请求码
    private static final int PICK_CONTACT = 10000;
    
    /**
     * These are the msg.what values switched on in mHandler; the worker threads created below
     * receive mHandler, so these are the codes a result can arrive with.
     */
    public static final int MSG_CHECK_REGISTER_AS_MANAGER_SUCCESS = 1015;
    public static final int DIALOG_CHECK_REGISTER_AS_MANAGER_TIMEOUT = 1014;
    public static final int DIALOG_CHECK_TAX_SUCCESS = 1013;
    public static final int DIALOG_CHECK_TAX_FAIL = 1012;
    public static final int DIALOG_CHECK_TAX_TIMEOUT = 1011;
    public static final int DIALOG_CHECK_NUMBER_SUCCESS = 1010;
	public static final int DIALOG_CHECK__NUMBER_TIMEOUT = 1009;
	public static final int DISMISS_PROGRESS_DIALOG = 1008;
	public static final int PROGRESS_DIALOG_CHECK_MANAGER = 1007;
	public static final int PROGRESS_DIALOG_CHECK_TAX = 1006;
	/**
	 * Breaks the 1007-1015 run but does not collide with any other code in the switch.
	 */
	public static final int PROGRESS_DIALOG_CHECK_PHONE_NUMBER = 10065;
	public static final int TIMES_FOR_VERIFY_NUMBER = 30;

	/**
	 * All view fields are bound in initView, which onCreate calls before any other code touches
	 * them.
	 */
	private Button mNextBtn;
	private Button mHelpNumberBtn1;
	private Button mHelpNumberBtn2;
	private Button mHelpNumberBtn3;
	private EditText mHelpNumberET1;
	private EditText mHelpNumberET2;
	private EditText mHelpNumberET3;
    
	private Button mRegisterButton;
    private EditText mLocalNumberET;
    private ConnectivityManager mConnectivityManager;
    
    private ProgressDialog mProgressDialog;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private TelephonyManager mTelephonyManager;
    /**
     * Read once in onCreate; the IMSI is also written to preferences so a later start can detect a
     * different SIM.
     */
    private String mIMEI;
    private String mIMSI;
 
    /**
     * mLocalNumber holds the platform-reported or typed number; mSaveLocalNumber holds the number
     * read back from PhoneUtil's saved value.
     */
    private String mLocalNumber;
    private String mSaveLocalNumber;
    
	private Context mContext;
	private StatusManager mStatusManager;
	private ServerServiceManager mServerManager;
	
	private NetworkInfo mDataInfo;
	private NetworkInfo mWifiInfo;
	
	/**
	 * Set only from the "simChange_re" extra; when true, a confirmed local number is reported to
	 * the server with toChgCard and a command broadcast is sent.
	 */
	private boolean simChange = false;
    private boolean mHasNumber = false;
    /**
     * Starts true and is cleared when any saved help number exists or when validateNO accepts at
     * least one filled field; nothing in this class sets it back to true, and Next proceeds only
     * while it is false.
     */
    private boolean mSOSNumberIsNull = true;
  
    /**
     * Background results can reach the handler after the activity is gone, so the dialog helpers
     * check this before showing anything.
     */
    private Boolean mBooleanActivityDestroyed = false;
  
    private Boolean ispay_flag = true;
    private Boolean sosNumberCheak = true;
    
    /**
     * Selects which help field the next contact pick fills: 1 to 3 from the pick buttons, while
     * the initial 0 makes getNO2view ignore the number.
     */
    private int mNumberIndex = 0;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, here the main
     * thread, so handleMessage may touch views even when the message comes from a worker thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	Log.e(TAG, "Message : " + msg.what);
        	switch (msg.what) {
			case PROGRESS_DIALOG_CHECK_PHONE_NUMBER:
				showProgressDialog("提示", "正通过短信检验本机号码是否正确...");
				break;
	    	// Dismissing a dialog whose window is gone can throw; any exception is only logged so
	    	// the remaining messages still get handled.
	    	case DISMISS_PROGRESS_DIALOG:
	    		if (mProgressDialog != null) {
	    			try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
	    		}
	    		break;
			// 本机号码校验失败
			case DIALOG_CHECK__NUMBER_TIMEOUT:
				// Saving null clears the stored local number, so the number has to be entered and
				// checked again.
				PhoneUtil.getInstance().saveLocalPhoneNumber(null);
				showAlertDialog("校验失败，请重新输入本机号码校验！");
				break;
			case DIALOG_CHECK_NUMBER_SUCCESS:
				// Skipped when no number was typed or restored; the input and the register button
				// then stay enabled.
				if (mLocalNumber != null) {
                    
                    // 保存本机号码，验证成功
                    PhoneUtil.getInstance().saveLocalPhoneNumber(mLocalNumber);
                    
                    // 屏蔽登记按钮
                    mRegisterButton.setEnabled(false);
                    mRegisterButton.setBackgroundResource(R.drawable.btn_check_no);
                    mNextBtn.setVisibility(View.VISIBLE);
                    // 屏蔽本机号码填写框
                    mLocalNumberET.setEnabled(false);
                    if(simChange){
                    	// Up to three attempts. Setting i to 3 ends the loop early once the server
                    	// returns anything other than -99. The broadcast below is sent once.
                    	for(int i=0;i<3;i++)
						{
							 int managerId = mServerManager.toChgCard(mTelephonyManager.getDeviceId(),1,mLocalNumber);
							if(-99!=managerId){
								i=3;
								}
						}
						Intent cardChgIntent = new Intent();
						cardChgIntent.setAction("com.dalrador.action.HANDLE_COMMAND");
						cardChgIntent.putExtra("command", "1004");
						mContext.sendBroadcast(cardChgIntent);
                  }
                }
               break;
		// 缴费检查超时或失败时进入缴费界面，成功时进入主界面
		case DIALOG_CHECK_TAX_TIMEOUT:
		case DIALOG_CHECK_TAX_FAIL:
				// Timeout and failure fall through to the success case on purpose: all three go on
				// to manager registration, and only ispay_flag records the outcome. It starts true,
				// is set false here and is set true again when Next starts a new check.
				ispay_flag = false;
		case DIALOG_CHECK_TAX_SUCCESS:
				checkAndRegisterAsManager();
                break;
		// Reached for all three payment outcomes; ispay_flag alone decides between the main screen
		// and the payment screen.
		case MSG_CHECK_REGISTER_AS_MANAGER_SUCCESS:
			if (ispay_flag) {        	
				startMainActivity();
			}
			else
			{
				startApplyChargeActivity();
			}
			break;
		// 显示检查是否缴费的进度框
		case PROGRESS_DIALOG_CHECK_TAX:
			showProgressDialog("提示", "正在检查本机号码是否已经缴费...");
			break;
		// 显示检查是否注册为管理员的进度框
		case PROGRESS_DIALOG_CHECK_MANAGER:
			showProgressDialog("提示", "正在检查本机号码是否已经注册...");
			break;
		default:
			break;
		}
            
        }
        
    };


    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which initView calls; initView
        // then sets the custom title only on a first visit.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        mContext = this;
        // Preferences must be loaded before initView, which reads the "used" key.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // UI界面初始化
        initView();
       
        // 启动服务
        startServices();
      
        // 初始化一些信息
        Intent intent = this.getIntent();
        if(intent != null){
        	Bundle bundle = intent.getExtras();
        		if(bundle != null)
        		{
        			// When both extras are present only "for_modify_manager" is examined, so
        			// simChange stays false.
        			if(bundle.containsKey("for_modify_manager"))
        			{
        				((Boolean) bundle.get("for_modify_manager")).booleanValue();
        					
        			}else if (bundle.containsKey("simChange_re")) {
        				simChange = (Boolean)bundle.get("simChange_re");
        			}
        		}
        	}
        // Both services are needed below: getDeviceId and getSubscriberId here, and
        // isNetworkConnected for every server step.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        mLocalNumber = PhoneUtil.getInstance().getPhoneNumber();
        mIMEI = mTelephonyManager.getDeviceId();
        mIMSI = mTelephonyManager.getSubscriberId();
       
        // Without a SIM or IMSI the dialog only finishes the activity; the managers stay null and
        // none of the rest of the setup runs.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
			|| "".equals(mIMSI) || mIMSI == null) {
        	
			AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.title_dialog_hint)
			.setMessage("请插入手机卡后,使用本软件!")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					CheckPhoneNumberActivity.this.finish();
				}
			}).create();

			dialog.show();
		} else {
			mServerManager = ServerServiceManager.getInstance();
            mStatusManager = StatusManager.getInstance();
           
            // 已保存的IMSI与当前手机卡不同，标记机卡分离
            if (!mSharedPreferences.getString("imsi", mIMSI).equals(mIMSI)) {
                mStatusManager.setCardChangeStatus(true);
            }
            // While a card change is reported the stored imei and imsi are not overwritten, so the
            // old IMSI stays in preferences.
            if(!mStatusManager.getCardChangeStatus())
            {
                // 保存手机基本信息
			savePhoneAndSimInfo();
            }
            
           
          // 设置手机号码
            if (mLocalNumber != null && !mLocalNumber.equals("")) {
                // filterPhoneNumber may yield null, which the next check treats as having no
                // usable number.
                mLocalNumber = PhoneUtil.getInstance().filterPhoneNumber(mLocalNumber);
                	
                if (mLocalNumber != null) {
                    // Marks the number as confirmed and locks the entry exactly as a successful
                    // check does, so no SMS verification is needed for a number the platform
                    // reports.
                    mHasNumber = true;
                    mStatusManager.setAckPhoneNumberStatus(true);
                    saveLocalNumbers();
                    PhoneUtil.getInstance().saveLocalPhoneNumber(mLocalNumber);
                   
                    // 屏蔽登记按钮
                    mLocalNumberET.setEnabled(false);
                    mRegisterButton.setEnabled(false);
                    mRegisterButton.setBackgroundResource(R.drawable.btn_check_no);
                    mNextBtn.setVisibility(View.VISIBLE);
                   // Same server report and broadcast as after a successful SMS check: up to three
                   // toChgCard calls, stopping at the first result other than -99.
                   if(simChange){
                   	for(int i=0;i<3;i++)
						{
							 int managerId = mServerManager.toChgCard(mTelephonyManager.getDeviceId(),1,mLocalNumber);
							if(-99!=managerId){
								i=3;
								}
						}
   						Intent cardChgIntent = new Intent();
						cardChgIntent.setAction("com.dalrador.action.HANDLE_COMMAND");
						cardChgIntent.putExtra("command", "1004");
						mContext.sendBroadcast(cardChgIntent);
					
                   }
                    
                }
            }
            
         // 获取求助号码
            getSOSNumberFromSaved();
            
         // 从保存的状态中直接获取号码
            if (mStatusManager.getAckPhoneNumberStatus()
            			&& PhoneUtil.getInstance().getLocalPhoneNumber() != null) {
                // A previously confirmed number from PhoneUtil overrides the input field even when
                // the platform reports none.
                mHasNumber = true;
                mSaveLocalNumber = PhoneUtil.getInstance().getLocalPhoneNumber();
                mLocalNumberET.setText(mSaveLocalNumber);
            }
            
           
            // Fast path: for example a confirmed number, a saved help number and a charge status
            // of 2 go straight to MainActivity, and this activity finishes without further setup.
            if ((mHasNumber || mStatusManager.getAckPhoneNumberStatus()) && !mSOSNumberIsNull
            			&& mStatusManager.getChargeStatus() != 0) {
            	
                    startMainActivity();
            	 
            }
            else
            {
            	// Offline, isNetworkConnected has already shown its dialog and the screen is left
            	// as initialised above.
            	if (isNetworkConnected()) {
            	//本机号码保存过
            	if (mHasNumber) {
            		mLocalNumberET.setEnabled(false);
                    mRegisterButton.setEnabled(false);
                    mRegisterButton.setBackgroundResource(R.drawable.btn_check_no);
                    mNextBtn.setVisibility(View.VISIBLE);
                    // The payment check starts automatically only when help numbers were saved
                    // earlier; otherwise the user fills them in and presses Next.
                    if (!mSOSNumberIsNull) {
                        checkChargeForPhone();
                    }	
                    }
            		
            	else{
                    	// No confirmed number yet, but a saved one still locks the input and shows
                    	// Next.
                    	mSaveLocalNumber = PhoneUtil.getInstance().getLocalPhoneNumber();
                    	if(mSaveLocalNumber != null)
                    	{
                        	mLocalNumberET.setText(mSaveLocalNumber);
                        	mRegisterButton.setEnabled(false);
                            mRegisterButton.setBackgroundResource(R.drawable.btn_check_no);
                            mNextBtn.setVisibility(View.VISIBLE);
                        	mLocalNumberET.setEnabled(false);
                    	}
                    }

            	// StrictMode exists from API 9 and is set here above API 10; penaltyLog only logs
            	// disk and network access on the main thread, it does not stop it.
            	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { 		    
					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
				}
				// 为启动摇晃服务
				Intent service = new Intent(this, OneKeyForHelpService.class);
				// The shake service was already started in startServices; calling startService
				// again on a running service only delivers another start command.
				service.setAction("action_start_shake_service"); 
				startService(service);
					} 
            	}
        	} 
    }
    
    @Override  
    protected void onPause() {  
        super.onPause();  
    }  
    
    /**
     * Enables Next only with an active network; when offline the network dialog is shown again on
     * every resume.
     */
    @Override  
    protected void onResume() { 
        // 检测网络状态  
        if (!isNetworkConnected()) {  
            mNextBtn.setEnabled(false);  
        } else {
            mNextBtn.setEnabled(true);
        }
  
        super.onResume();  
    }  
    
    @Override  
    public void onDestroy() {  
        super.onDestroy();  
        // Set after super.onDestroy so that any later handler message skips its dialogs.
        mBooleanActivityDestroyed = true;
  
    }  
    
    // UI界面初始化
    private void initView(){
    	
    	// The layout must be set before any findViewById call below.
    	setContentView(R.layout.view_check_number);
    	mLocalNumberET = (EditText) findViewById(R.id.phoneNumberLocal);
    	mHelpNumberET1 = (EditText) findViewById(R.id.ev_for_help_num1);
    	mHelpNumberET2 = (EditText) findViewById(R.id.ev_for_help_num2);
    	mHelpNumberET3 = (EditText) findViewById(R.id.ev_for_help_num3);
    	mHelpNumberBtn1 = (Button) findViewById(R.id.btn_for_help_num1);
    	mHelpNumberBtn2 = (Button) findViewById(R.id.btn_for_help_num2);
    	mHelpNumberBtn3 = (Button) findViewById(R.id.btn_for_help_num3);
    	mNextBtn = (Button) findViewById(R.id.btn_next);
    	mRegisterButton = (Button) findViewById(R.id.checkButton);
    	
    	//如果之前走过了该页面，布局像现在这样
        if("state".equals(mSharedPreferences.getString("used",""))){
        	viewGone();
        	 LinearLayout linearLayout = (LinearLayout) findViewById(R.id.check_number);
        	 linearLayout.setBackgroundResource(R.drawable.check_number);
        }else{
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        }
    	
    	// 手机号码录入
        mRegisterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the length is checked here, not the digits: a 10-character entry such as
                // "1381234567" gets the length toast, while any 11 characters are saved and sent
                // for checking.
                mLocalNumber = mLocalNumberET.getText().toString().trim();
	              if (mLocalNumber == null || mLocalNumber.equals("")) {
	                  Toast.makeText(getApplication(), R.string.input_number_is_null, Toast.LENGTH_SHORT).show();
	              } else if (mLocalNumber.length() != 11) {
	                  Toast.makeText(getApplication(), R.string.input_number_length_error, Toast.LENGTH_SHORT).show();
	              }else {
	                  // 保存本机号码
	                  saveLocalNumbers();
	                  // 对本机号码进行校验注册
	                  checkNumberForPhone();
	              }
              }
        });
        
        // 求助号码手动选择
        mHelpNumberBtn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// The index must be set before the picker opens; onActivityResult reads it to
				// decide which field receives the number.
				mNumberIndex = 1;
				getPhoneContacts();
            }
        });
        
        mHelpNumberBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
				mNumberIndex = 2;
				getPhoneContacts(); 
			}
		});
        
        mHelpNumberBtn3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				mNumberIndex = 3;
				getPhoneContacts(); 
			}
		});
        
        // 设置SOS号码，进行下一步动作
        mNextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// saveSOSNumber validates only when online and may return early on a bad entry, so
				// the flag tested next is whatever validateNO or getSOSNumberFromSaved last left.
				saveSOSNumber();
				if(!mSOSNumberIsNull){
					
					//取消按钮消失模块
					saveState();
					// Resets the payment outcome so that a previous failure does not carry into
					// this attempt.
					ispay_flag = true;
					
	                // A charge status of 3 or more skips the payment check and registers directly,
	                // so success leads to MainActivity; a status of 1 goes through
	                // checkChargeForPhone first.
	                if (mStatusManager.getChargeStatus() >= 3) {
	                    checkAndRegisterAsManager();
	                } 
	                else {
	                    checkChargeForPhone();
	                }
	                }else{
	                	sosNumberCheak = true;
				}
			}

        });
        
    }
    
    /**
     * Hides every input and label so a returning user sees only the background set in initView.
     */
    private void viewGone(){
    	//隐藏
	     LinearLayout text1 = (LinearLayout) findViewById(R.id.text_check_phone_number);
	     LinearLayout line2 = (LinearLayout) findViewById(R.id.line2);
	     TextView LoginIDx = (TextView) findViewById(R.id.LoginIDx);
	     TextView number1 = (TextView) findViewById(R.id.number1);
	     TextView number2 = (TextView) findViewById(R.id.number2);
	     TextView number3 = (TextView) findViewById(R.id.number3);
	     ImageView phone_1 = (ImageView) findViewById(R.id.phone_1);
	     ImageView phone_2 = (ImageView) findViewById(R.id.phone_2);
	     ImageView phone_3 = (ImageView) findViewById(R.id.phone_3);
	     ImageView phone_4 = (ImageView) findViewById(R.id.phone_4);
	     TextView title_set_for_help_number = (TextView) findViewById(R.id.title_set_for_help_number);
	     TextView title_set_for_help_number_body = (TextView) findViewById(R.id.title_set_for_help_number_body);
	     LinearLayout btn_next_gone = (LinearLayout) findViewById(R.id.btn_next_gone);
    	 btn_next_gone.setVisibility(View.GONE);
    	 mLocalNumberET.setVisibility(View.GONE);
    	 mHelpNumberET1.setVisibility(View.GONE);
    	 mHelpNumberET2.setVisibility(View.GONE);
    	 mHelpNumberET3.setVisibility(View.GONE);
    	 mHelpNumberBtn1.setVisibility(View.GONE);
    	 mHelpNumberBtn2.setVisibility(View.GONE);
    	 mHelpNumberBtn3.setVisibility(View.GONE);
    	 mNextBtn.setVisibility(View.GONE);
    	 mRegisterButton.setVisibility(View.GONE);
    	 text1.setVisibility(View.GONE);
    	 number1.setVisibility(View.GONE);
    	 number2.setVisibility(View.GONE);
    	 number3.setVisibility(View.GONE);
    	 phone_1.setVisibility(View.GONE);
    	 phone_2.setVisibility(View.GONE);
    	 phone_3.setVisibility(View.GONE);
    	 phone_4.setVisibility(View.GONE);
    	 title_set_for_help_number.setVisibility(View.GONE);
    	 title_set_for_help_number_body.setVisibility(View.GONE);
    	 line2.setVisibility(View.GONE);
    	 LoginIDx.setVisibility(View.GONE);
    }

    //保存取消按钮消失状态
	private void saveState(){
    	SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString("used", "state");
        edit.commit();
    }
	
	/** 
	 * 处理选择联系人的返回结果
	 * 
	 * @param reqCode 请求码，即调用startActivityForResult()传递过去的值 
	 * @param resultCode 结果码
	 */  
    @Override  
    public void onActivityResult(int reqCode, int resultCode, Intent data) {  
        // Both the contact picker and the network-settings screen return here; only PICK_CONTACT
        // is handled, and request code 1 falls to the default case.
        super.onActivityResult(reqCode, resultCode, data);  
        Log.d(TAG, "reqCode = " + reqCode);  
        String number = null;
        switch (reqCode) {  
        case PICK_CONTACT:  
            if (resultCode == RESULT_OK) {  
            	
                Uri contactData = data.getData();  
                Log.d(TAG, "contactData=" + contactData);  
                // managedQuery hands the cursor to the activity to manage, which is why it is not
                // closed here, unlike the phones cursor below.
                Cursor c = managedQuery(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                  String contactId = c.getString(c.getColumnIndex(Contacts._ID));

                  c.getString(c.getColumnIndexOrThrow(Phone.DISPLAY_NAME));

                  // HAS_PHONE_NUMBER is stored as "1" or "0"; it is converted to "true"/"false"
                  // text so that Boolean.parseBoolean can read it.
                  String hasPhone = c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

                  if (hasPhone.equalsIgnoreCase("1"))
                    hasPhone = "true";
                  else
                    hasPhone = "false";

                  if (Boolean.parseBoolean(hasPhone)) {
                    // Selects the phone rows of the picked contact by its id; mNumbers is cleared
                    // first so it holds only this contact's numbers.
                    Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = "
                                    + contactId, null, null);
                    
                    mNumbers.clear();
                   
                    while (phones.moveToNext()) {

                      // After the loop number holds the last row read, which is the only row when
                      // the contact has a single number.
                      number = phones.getString(phones.getColumnIndex(Phone.NUMBER));

                      mNumbers.add(number);  
                    }
                    phones.close();
                   
                    // With several numbers, the user picks one in a dialog and only that choice goes
                    // to getNO2view, unfiltered. With one number, it passes through filterPhoneNumber
                    // first.
                    if (mNumbers.size() > 1) {
						AlertDialog.Builder numBuilder= new AlertDialog.Builder(this);
						numBuilder.setTitle("请选择一个手机号码:");
						ArrayAdapter<String> numAdapter = new ArrayAdapter<String>(this,
								android.R.layout.select_dialog_item, mNumbers);
						DialogInterface.OnClickListener numListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Log.i(TAG, "which = " + which);
								String number = mNumbers.get(which);
								Log.d(TAG, "number = " + number);
								getNO2view(number);	
							}

						};
					numBuilder.setAdapter(numAdapter, numListener);
					numBuilder.create();
					numBuilder.show();
					// The dialog listener reads mNumbers later by position, so the list must not
					// change before the user picks; returning skips the single-number path.
					return;
					} else {
						// A null result from the filter produces the toast below instead of
						// filling a field.
						number = PhoneUtil.getInstance().filterPhoneNumber(number);
					}
                    Log.d(TAG, "Phone numbers = " + number);
                  
                    if(number != null){
                    	getNO2view(number);	
                    }else{
                    	Toast.makeText(mContext, "很抱歉,android 5.0版本暂时快速选择联系人功能！", Toast.LENGTH_LONG).show();
                    }
                }

                  }
             

            }
            break;  
        default:  
            break;  
        }  
    } 

    /**
     * Only hyphens are removed, so "138-1234-5678" becomes "13812345678" but spaces stay and may
     * later fail the pattern in validateNO; indices other than 1 to 3 change nothing.
     */
    public void getNO2view(String number) {
		String s = number.replace("-","");
		if (mNumberIndex == 1) {
			mHelpNumberET1.setText(s);
		} else if (mNumberIndex == 2) {
			mHelpNumberET2.setText(s); 
		} else if (mNumberIndex == 3) {
			mHelpNumberET3.setText(s);  
		}
	}
 
    /**
     * 保存手机信息，比如IMEI和IMSI
     */
    private void savePhoneAndSimInfo() {
        // The stored imsi is what onCreate compares against the current SIM on the next start.
        mEditor = mSharedPreferences.edit();
        mEditor.putString("imei", mIMEI);
        mEditor.putString("imsi", mIMSI);
        mEditor.commit();
    }
    
    /**
     * 启动服务
     */
    
    private void startServices(){
    	// Called from onCreate before the SIM check, so these services start even when the
    	// activity then closes for a missing SIM.
    	Intent service = new Intent(this, OneKeyForHelpService.class);
		service.setAction("action_start_shake_service");            	
    	startService(service);

		Intent that = new Intent(mContext, QuickHelpService.class);
		mContext.startService(that);
		
		Intent intent = new Intent(mContext, RunServer.class);
		mContext.startService(intent);
    }

    /**
     * 进入主界面
     */
    private void startMainActivity() {
        // finish removes this screen so that Back from the main screen does not return to
        // registration.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
    
    private void startApplyChargeActivity() {
        // Acts only for a charge status below 3; otherwise nothing opens and this screen stays
        // showing.
        if (mStatusManager.getChargeStatus() < 3) {
            Intent i = new Intent(mContext, PayForGDTXActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            
        }
        
    }
    
    /**
     * 获取本地号码
     */
    private void getNumbers() {
		// Without a known number it reads the saved "local_number"; with one it writes
		// mLocalNumber under that key and mirrors it in mSaveLocalNumber.
		if (!mHasNumber) {
			mSaveLocalNumber = mSharedPreferences.getString("local_number", null);
		} else {
			if (mLocalNumber != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString("local_number", mLocalNumber);
				editor.commit();
				mSaveLocalNumber = mLocalNumber;
			}
		}
    }
	
    /**
     * 保存本地号码
     */
    private void saveLocalNumbers() {
       // Writes the same "local_number" key that getNumbers reads; a null number leaves the stored
       // value unchanged.
       if(mLocalNumber != null){
                // 保存本机号码
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("local_number", mLocalNumber);
                editor.commit();
       }	   
    }

    /**
     * 显示进度框
     * 
     * @param title
     * @param msg
     */
    private void showProgressDialog(String title, String msg) {
    	// Each call builds a new dialog and replaces the field without dismissing the previous
    	// one, so DISMISS_PROGRESS_DIALOG closes only the most recent.
    	if(!mBooleanActivityDestroyed){
    		Log.e(TAG, "showProgressDialog");
    		mProgressDialog = new ProgressDialog(mContext);
    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgressDialog.setTitle(title);
    		mProgressDialog.setMessage(msg);
    		mProgressDialog.setIndeterminate(false);
    		mProgressDialog.setCancelable(true);
    		mProgressDialog.show();
    	}
        
    }

    /**
     * 显示横幅提示框
     * 
     * @param msg
     */
    private void showAlertDialog(String msg) {
    	if(!mBooleanActivityDestroyed){
    		AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_dialog_hint).setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // do nothing
                    }
                }).create();
    		dialog.show();
    	}
        
    }
 
    /**
     * Checks the mobile and Wi-Fi networks separately and caches their NetworkInfo in fields;
     * unlike isNetworkConnected it shows no dialog.
     */
    private boolean checkNetwork()
    {
        mDataInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mWifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       
        return (mWifiInfo != null && mWifiInfo.isConnected()) || (mDataInfo != null && mDataInfo.isConnected());
    }
    
    /**
     * 发送号码检验短信
     */
    private void checkNumberForPhone() {
    	// Offline, only the network dialog appears; no progress dialog and no thread are started.
    	if (isNetworkConnected()) {
    		mHandler.sendEmptyMessage(PROGRESS_DIALOG_CHECK_PHONE_NUMBER);
    		new Thread(new CheckNumberThread(mContext,mHandler)).start();		
		}	
	}
    
    /**
     * 进行缴纳管理费检测
     */
    private void checkChargeForPhone() {
    	if (isNetworkConnected()) {
    		mHandler.sendEmptyMessage(PROGRESS_DIALOG_CHECK_TAX);
        	// May be null when no manager number has been stored; the value is handed to the
        	// thread as it is.
        	String manageNumber = mSharedPreferences.getString(
        			"manager_number", null);
        	new Thread(new CheckPayThread(mContext,mHandler,manageNumber)).start();
    	}  
    }
    
    /**
     * 强制保存管理员
     */
    private void checkAndRegisterAsManager() {
    	if (isNetworkConnected()) {
    		mHandler.sendEmptyMessage(PROGRESS_DIALOG_CHECK_MANAGER);
    		// The two threads run in parallel with no ordering between them; only the registration
    		// thread gets mHandler, so only it can report back through handleMessage.
    		new Thread(new CheckAndRegisterAsManagerThread(mContext,mHandler)).start();
    		new Thread(new DoGetSosNumbersThread(mContext)).start();
    	}
    	
	}
    
    /**
     * 跳转到联系人界面
     */
    public void getPhoneContacts() {
        // The picked contact's URI comes back in onActivityResult under PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);  
        startActivityForResult(intent, PICK_CONTACT);
	}
    
    /**
     * 获取保存的SOS号码
     */
    public void getSOSNumberFromSaved() {
		// Treats both null and the text "null" as absent; each field is filled independently, and
		// one saved number is enough to clear mSOSNumberIsNull.
		if (mStatusManager.getSosNumber1() != null&&!"null".equals(mStatusManager.getSosNumber1())) {
			mSOSNumberIsNull = false;
			mHelpNumberET1.setText(mStatusManager.getSosNumber1());
		}

		if (mStatusManager.getSosNumber2() != null&&!"null".equals(mStatusManager.getSosNumber2())) {
			mSOSNumberIsNull = false;
			mHelpNumberET2.setText(mStatusManager.getSosNumber2());
		}

		if (mStatusManager.getSosNumber3() != null&&!"null".equals(mStatusManager.getSosNumber3())) {
			mSOSNumberIsNull = false;
			mHelpNumberET3.setText(mStatusManager.getSosNumber3());
		}

	}
    
    /**
     * 保存SOS号码
     */
    public void saveSOSNumber() {
		// Offline, isNetworkConnected shows its dialog and nothing is validated or saved.
		if (isNetworkConnected()) {
			validateNO();
		}
		
	}
    
    /**
     * Checks the three fields in order; the first bad one stops everything with a toast and
     * nothing is stored, otherwise each added number is messaged and all three are saved locally
     * and on the server.
     */
    public void validateNO() {
		String[] NOs = new String[] {
				mStatusManager.getSosNumber1(), 
				mStatusManager.getSosNumber2(),
				mStatusManager.getSosNumber3() }; 
		String[] nNOs = new String[] { 
				mHelpNumberET1.getText().toString(),
				mHelpNumberET2.getText().toString(),
				mHelpNumberET3.getText().toString() }; 
		
		// Accepts 11 digits starting 13x, 15x except 154, 170 or 18x: "13812345678" matches, while
		// "15412345678" and "14712345678" do not.
		Pattern p = Pattern
		.compile("^((13[0-9])|(15[^4,\\D])|(170)|(18[0-9]))\\d{8}$");
		// Counts empty fields; a count equal to the number of fields means nothing was entered.
		int nullnum = 0;	
		for (int n = 0; n < nNOs.length; n++) {
			//判断是否为空
			if (!"".equals(nNOs[n])) {

				// Exact string comparison, so the same number written with a prefix or separators
				// is not caught here.
				if (PhoneUtil.getInstance().getLocalPhoneNumber().equals(
						nNOs[n])) {
					Toast.makeText(mContext,
							"第" + (n + 1) + "个号码不能为本机号码,请重新输入!",
							Toast.LENGTH_LONG).show();
					sosNumberCheak = false;
					return;
					//判断是否正确
				} else {
					Matcher m = p.matcher(nNOs[n]);
					if (!m.matches()) {
						Toast.makeText(mContext,
								"第" + (n + 1) + "个号码不正确,请重新输入!",
								Toast.LENGTH_LONG).show();
						sosNumberCheak = false;
						return;

					} else {
						//判断是否重复
						for (int j = n + 1; j < nNOs.length; j++) {
							if (!"".equals(nNOs[j])) {
								if (nNOs[j].equals(nNOs[n])) {
									Toast.makeText(mContext,
											"第" + (n + 1) + "个号码与"+ "第"+ (j + 1)+"个号码重复,请重新输入!",
											Toast.LENGTH_LONG).show();
									sosNumberCheak = false;
									return;
								}

							}
						}
					}

				}

			} else {
				nullnum++;
			}
        }
		
		//都为空的提示，让至少填一个求助号码。
		if (nullnum != nNOs.length) {
			mSOSNumberIsNull = false;
			// The old values in NOs are compared before being overwritten below, so messages go
			// only to new numbers: with old {A, null, null} and new {A, B, ""} only B is messaged.
			for (String newNO : nNOs) {
				if (!"".equals(newNO)) {
					boolean flag = true;
					mSOSNumberIsNull = false;
					for (String oldNO : NOs) {
						if (!"".equals(oldNO)) {
							if (newNO.equals(oldNO)) {
								flag = false;
								break;
							}
						}
					}
					if (flag) {
						Log.i(TAG,"newNO==>"+newNO);
						if (newNO != null) {
							//发短信
				            PhoneUtil.getInstance().sendMessage(newNO, getString(R.string.text_sos));
				            PhoneUtil.getInstance().sendMessage(newNO, getString(R.string.share_content));
						}
					}
				}
			}
			// All three fields are stored, including empty ones as empty strings, and the same
			// three are sent to the server with the IMEI.
			mStatusManager.setSosNumber1(nNOs[0]);
			mStatusManager.setSosNumber2(nNOs[1]);
			mStatusManager.setSosNumber3(nNOs[2]);
			mServerManager.setTmSos(PhoneUtil.getInstance().getIMEI(),
					nNOs[0],nNOs[1], nNOs[2]);
		} else {
			Toast.makeText(mContext, "请填入一个求助号码!", Toast.LENGTH_LONG).show();
			sosNumberCheak = false;
		}

	}
    
    /**
     * Shows a dialog on every offline call, so callers need not report the failure themselves.
     */
    private boolean isNetworkConnected() { 
        NetworkInfo network =  mConnectivityManager.getActiveNetworkInfo();  
        boolean isNetwork;
        if (network == null || !network.isConnected()) {  
            AlertDialog dialog = new AlertDialog.Builder(this)  
                .setTitle("温馨提示")  
                .setMessage("当前网络不可用,请检查网络配置")   
                .setNeutralButton("设置网络",  
                        new DialogInterface.OnClickListener() {  
                           @Override  
                            public void onClick(  
                               DialogInterface dialog,  
                                int which) {  
                              //进入网络配置界面  
                             if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {  
                                   // The wireless settings screen is opened up to API 10 and the
                                   // general settings screen after; request code 1 is ignored by
                                   // onActivityResult.
                                   startActivityForResult(  
                                        new Intent(  
                                               Settings.ACTION_WIRELESS_SETTINGS),  
                                        1);  
                              } else {  
                                startActivityForResult(new Intent(  
                                       Settings.ACTION_SETTINGS), 1);  
                                 }  
                              }  
                           })  
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                	
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).create();
            dialog.show();
            isNetwork = false;  
        }else{
          isNetwork = true;
        }
        return isNetwork;  
    }
    
    /**
     * Unlike the two-argument version, this reuses the existing dialog when there is one and does
     * not check whether the activity was destroyed.
     */
    public ProgressDialog showProgressDialog(CharSequence title, CharSequence msg,int progressDialog_Style,boolean canCelablie,OnCancelListener listener) {

		if(mProgressDialog == null)
		mProgressDialog = new ProgressDialog(this);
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
	 * Filled in onActivityResult and read later by the number-choice dialog's listener, so it
	 * lives as a field rather than a local variable.
	 */
	private ArrayList<String> mNumbers = new ArrayList<String>(); 



}
