/*
 * Covers both payment screens. PayForGDTXActivity sends a number that is not a telecom one
 * straight to web payment; for a telecom number it falls back to web payment after a refused SMS
 * order. PayForWebActivity is checked for the URL it loads, how it routes links and its Android
 * bridge.
 */
package com.dalrador.phoneassistance;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrador.phoneassistance.ui.JavaScriptInterface;
import com.dalrador.phoneassistance.ui.PayForGDTXActivity;
import com.dalrador.phoneassistance.ui.PayForWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends FlowTestCase {

	@Test
	public void telecomNumbersPayBySmsOthersOnTheWeb() {
		registeredUser();
		Activity a = Robolectric.buildActivity(PayForGDTXActivity.class).setup().get();
		assertNotNull(started(PayForWebActivity.class));
		assertTrue(a.isFinishing());

		prefs("local_number", "18912345678");
		a = Robolectric.buildActivity(PayForGDTXActivity.class).setup().get();
		// No payment is recorded for 18912345678, so the paygzdx order is refused and a dialog
		// offers web payment instead.
		assertNull(started(PayForWebActivity.class));
		click(a, R.id.pay);
		waitFor("apply failed toast", () -> "订购申请失败！".equals(toast()));
		assertTrue(server.requests().contains("paygzdx"));
		assertEquals("提示|短信订制业务失败,请使用页面支付!", dialogText());
		answer(BUTTON_POSITIVE);
		assertNotNull(started(PayForWebActivity.class));
		assertTrue(a.isFinishing());
	}

	@Test
	public void webPayLoadsThePageAndAnswersItsCalls() {
		registeredUser();
		Activity a = Robolectric.buildActivity(PayForWebActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webView);
		assertEquals("http://fj.vendor.example:8080/onekm/pay.jsp?isWebView=true&phoneNo=" + LOCAL + "&areaCode=00001",
				shadowOf(web).getLastLoadedUrl());
		// a link off the server opens in the browser, not in the page that holds the app's bridge
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://shop.example.com/pay");
		assertEquals(Uri.parse("http://shop.example.com/pay"), nextStarted().getData());
		// A page on the server's own host and port stays in the WebView, so the bridge stays
		// attached.
		client.shouldOverrideUrlLoading(web, "http://fj.vendor.example:8080/onekm/paid.jsp");
		assertEquals("http://fj.vendor.example:8080/onekm/paid.jsp", shadowOf(web).getLastLoadedUrl());
		JavaScriptInterface js = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
		// The bridge is called from the test thread, and idle runs what it posted before the
		// dialog is checked.
		js.alert();
		idle();
		assertEquals("提示|支付失败!", dialogText());

		// isPay asks the server through hasPayment, then returns to MainActivity and finishes this
		// screen.
		js.isPay();
		idle();
		waitStarted(MainActivity.class);
		assertTrue(server.requests().contains("hasPayment"));
		assertTrue(a.isFinishing());
	}
}
