package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dalrador.phoneassistance.ui.HelpServerActivity;
import com.dalrador.phoneassistance.ui.JavaScriptInterface;
import com.dalrador.phoneassistance.ui.PrivacySettingActivity;
import com.dalrador.phoneassistance.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HelpServerTest extends AppTestCase {
	private HelpServerActivity activity;
	private WebView web;

	private JavaScriptInterface start() {
		registeredUser();
		prefs("password", "secret1");
		activity = Robolectric.buildActivity(HelpServerActivity.class).setup().get();
		web = activity.findViewById(R.id.webView);
		return (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
	}

	private void assertStarted(Class<?> screen) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getName(), nextStarted(activity).getComponent().getClassName());
	}

	private void enter(String number) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.et_phone_number)).setText(number);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForDialog(String text) {
		waitFor(text, () -> String.valueOf(dialogText()).equals("温馨提示:|" + text));
	}

	/** J12: the login URL carries number and password; each page call and menu item does its case. */
	@Test
	public void loginPageCallsAndMenu() {
		JavaScriptInterface js = start();
		assertEquals("http://fj.vendor.example:8080/onekm/mobile/muser!login.action?mycode=nocode&login_code="
				+ LOCAL + "&password=secret1", shadowOf(web).getLastLoadedUrl());
		js.adminSet();
		assertStarted(RegisterActivity.class);
		js.exitAdmin();
		assertStarted(MainActivity.class);
		js.privacySettings();
		assertStarted(PrivacySettingActivity.class);
		js.doSuccess();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("提示|操作成功!指令将以短信的信息发送到对方手机.", dialogText());
		shadowOf(activity).clickMenuItem(1005);
		assertStarted(PrivacySettingActivity.class);
		shadowOf(activity).clickMenuItem(1);
		assertStarted(MainActivity.class);
	}

	/** J12: the add-managed-number dialog checks empty, length, already bound, self (pay check) and other numbers. */
	@Test
	public void addManagedNumber() {
		JavaScriptInterface js = start();
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入被管理号码", shadowOf(dialog()).getTitle().toString());
		enter("");
		assertEquals("输入的号码为空，请重新输入", toast());
		enter("1370000000");
		assertEquals("输入的号码长度不对", toast());
		enter("13700000002");
		assertEquals("温馨提示:|已经与13700000002绑定!无需再添加!", dialogText());
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		enter(LOCAL);
		waitForDialog("绑定失败!\n您未支付我们的产品!");
		assertTrue(!server.requests().contains("bindManager"));
		server.markPaid(LOCAL);
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		enter("13700000003");
		waitForDialog("信息已发送,请13700000003查看手机通知栏,点同意完成绑定流程.");
		assertEquals(List.of(app.getString(R.string.command_request_for_manager)), sentTo("13700000003"));
	}

	/** J12: the first page of a day after the last check asks the server for a new version and notifies. */
	@Test
	public void dailyVersionCheck() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		server.setNewVersion(2, "http://fj.vendor.example/new.apk");
		start();
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		// no check yet: today is noted, nothing asked
		client.onPageStarted(web, url, null);
		assertEquals(today, pref("update_soft_time"));
		prefs("update_soft_time", "20000101");
		client.onPageStarted(web, url, null);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("update_version", false));
		assertEquals("http://fj.vendor.example/new.apk", pref("sw_url"));
		waitFor("check noted", () -> today.equals(pref("update_soft_time")));
		// same day again: not asked
		client.onPageStarted(web, url, null);
		Thread.sleep(300);
		assertEquals(1, server.requests().stream().filter("getVersionUrl"::equals).count());
	}
}
