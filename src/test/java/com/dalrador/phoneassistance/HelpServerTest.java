/*
 * Drives the help-server screen, a WebView page whose JavaScript bridge, registered as "Android",
 * calls back into the activity. A shadow WebView records each posted form and throws if it is
 * called off the main looper. This lets the test catch work done on the page's own thread. The
 * tests cover the login post and its repost, bridge calls and menu items that open screens, and
 * the add-managed-number dialog with its validation, pay check and contact picking. They also
 * cover the once-a-day version check that ends in a notification.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes every WebView in these tests use DeviceWebView.
 */
@Config(shadows = HelpServerTest.DeviceWebView.class)
public class HelpServerTest extends AppTestCase {
	/** The device's WebView: it must be called on the UI thread, and it keeps what is posted to it. */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		/**
		 * Holds one entry per postUrl call, in order, written as the URL, a space and the form
		 * body.
		 */
		final List<String> posts = new ArrayList<>();

		private void onUiThread() {
			// The page thread started in loginPageCallsAndMenu has no looper, so any WebView call
			// made directly from it fails here.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView called off the UI thread");
			}
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			onUiThread();
			// The body is kept as sent. The password "secret&1" therefore appears URL-encoded as
			// "password=secret%261".
			posts.add(url + " " + new String(data));
		}

		@Implementation
		@Override
		protected void reload() {
			onUiThread();
			// Calling super keeps ShadowWebView's reload count, which addManagedNumber waits on.
			super.reload();
		}
	}

	/**
	 * The login URL carries this phone's number as login_code. The password travels only in the
	 * posted form.
	 */
	private static final String LOGIN = "http://fj.vendor.example:8080/onekm/mobile/muser!login.action?mycode=nocode&login_code="
			+ LOCAL;

	private HelpServerActivity activity;
	private WebView web;

	/**
	 * Stores a password containing '&' so the test can check that the posted form encodes it.
	 * Returns the bridge object the page would call.
	 */
	private JavaScriptInterface start() {
		registeredUser();
		prefs("password", "secret&1");
		activity = Robolectric.buildActivity(HelpServerActivity.class).setup().get();
		web = activity.findViewById(R.id.webView);
		return (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
	}

	private void assertStarted(Class<?> screen) {
		// Idles first so that anything the bridge posted to the main looper has run before the
		// started intent is read.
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
		// The expected strings show that dialogText() holds the title and message joined by '|'.
		// String.valueOf turns a missing dialog into "null", so polling goes on without failing.
		waitFor(text, () -> String.valueOf(dialogText()).equals("温馨提示:|" + text));
	}

	/** The login URL carries the number, the posted form the password; each page call and menu item does its case. */
	@Test
	public void loginPageCallsAndMenu() throws Exception {
		JavaScriptInterface js = start();
		String login = LOGIN + " password=secret%261";
		List<String> posts = ((DeviceWebView) Shadow.extract(web)).posts;
		assertEquals(List.of(login), posts);
		// the page asks for the mobile index (on the WebView's own thread): the login is posted again
		Thread page = new Thread(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
				"http://fj.vendor.example:8080/onekm/mobile/index.jsp"));
		page.start();
		page.join();
		// Runs the repost the client queued, which gives exactly two identical login posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(login, login), posts);
		js.adminSet();
		assertStarted(RegisterActivity.class);
		js.exitAdmin();
		assertStarted(MainActivity.class);
		js.privacySettings();
		assertStarted(PrivacySettingActivity.class);
		js.doSuccess();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("提示|操作成功!指令将以短信的信息发送到对方手机.", dialogText());
		// Menu item 1005 opens the privacy screen and item 1 opens the main screen, just as the
		// bridge calls do.
		shadowOf(activity).clickMenuItem(1005);
		assertStarted(PrivacySettingActivity.class);
		shadowOf(activity).clickMenuItem(1);
		assertStarted(MainActivity.class);
	}

	/** The add-managed-number dialog checks empty, length, already bound, self (pay check) and other numbers. */
	@Test
	public void addManagedNumber() {
		JavaScriptInterface js = start();
		// The argument lists the numbers already bound, separated by ':'. Entering 13700000002 is
		// therefore answered with the already-bound message instead of a request.
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入被管理号码", shadowOf(dialog()).getTitle().toString());
		enter("");
		assertEquals("输入的号码为空，请重新输入", toast());
		// Ten digits get the length toast. The eleven-digit numbers that follow pass this check.
		enter("1370000000");
		assertEquals("输入的号码长度不对", toast());
		enter("13700000002");
		assertEquals("温馨提示:|已经与13700000002绑定!无需再添加!", dialogText());
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		// Binding to one's own number before paying fails, and no bindManager request reaches the
		// server.
		enter(LOCAL);
		waitForDialog("绑定失败!\n您未支付我们的产品!");
		assertTrue(!server.requests().contains("bindManager"));
		// After the server marks this number paid, the same self-binding succeeds. Pressing OK
		// reloads the page exactly once.
		server.markPaid(LOCAL);
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		enter(LOCAL);
		waitForDialog("您已经与自己完成绑定!");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("page reloaded", () -> shadowOf(web).getReloadInvocations() == 1);
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		// Another number gets a binding-request SMS with the command text and must agree on its
		// own phone.
		enter("13700000003");
		waitForDialog("信息已发送,请13700000003查看手机通知栏,点同意完成绑定流程.");
		assertEquals(List.of(app.getString(R.string.command_request_for_manager)), sentTo("13700000003"));

		// a picked contact's numbers: several go to a chooser, a single one straight into the field
		js.inputPhoneNumber("13700000001:13700000002");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog input = dialog();
		// A contact with two numbers opens a chooser titled with the name. Item 1, the second
		// number, goes into the field. A contact with one number fills the field directly with no
		// chooser.
		pick(input, contact(1, "张三", "13700000011", "13700000012"));
		assertEquals("张三", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(1);
		EditText field = input.findViewById(R.id.et_phone_number);
		assertEquals("13700000012", field.getText().toString());
		pick(input, contact(2, "李四", "13700000021"));
		assertEquals("13700000021", field.getText().toString());
	}

	private void pick(AlertDialog input, Intent contact) {
		input.findViewById(R.id.btn_select_number).performClick();
		// Answers the picker intent that the select button started, as if the user had chosen this
		// contact.
		shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, contact);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first page of a day after the last check asks the server for a new version and notifies. */
	@Test
	public void dailyVersionCheck() throws Exception {
		// Uses the same yyyyMMdd form that update_soft_time is stored in.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		server.setNewVersion(2, "http://fj.vendor.example/new.apk");
		start();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// no check yet: today is noted, nothing asked
		client.onPageStarted(web, LOGIN, null);
		assertEquals(today, pref("update_soft_time"));
		// A past date makes the next page start a check. The answer arrives off the main thread,
		// hence the waits.
		prefs("update_soft_time", "20000101");
		client.onPageStarted(web, LOGIN, null);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		// The notification opens MainActivity with update_version true, and the offered download
		// address is kept in sw_url.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("update_version", false));
		assertEquals("http://fj.vendor.example/new.apk", pref("sw_url"));
		waitFor("check noted", () -> today.equals(pref("update_soft_time")));
		// same day again: not asked
		client.onPageStarted(web, LOGIN, null);
		// Leaves time for a wrongly started check to reach the server before the count, which must
		// stay at exactly one getVersionUrl request.
		Thread.sleep(300);
		assertEquals(1, server.requests().stream().filter("getVersionUrl"::equals).count());
	}
}
