/*
 * Walks the first-run screen, CheckPhoneNumberActivity: a missing SIM, then checking the local
 * number by a code SMS the app sends to that number, then the SOS number checks that lead to
 * payment or to the main screen. It uses FlowTestCase's typing, clicking, dialog and waiting
 * helpers. Effects are checked through preferences, recorded SMS and the local server's state.
 */
package com.dalrador.phoneassistance;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.ui.PayForGDTXActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class FirstScreenTest extends FlowTestCase {

	/**
	 * The two SOS numbers differ from each other and from LOCAL, so only the deliberate bad inputs
	 * below trip the checks.
	 */
	static final String SOS1 = "13800000001", SOS3 = "15800000003";

	Activity first() {
		return Robolectric.buildActivity(CheckPhoneNumberActivity.class).setup().get();
	}

	/**
	 * Fills all three SOS fields, empty strings included, then presses Next.
	 */
	void sos(Activity a, String n1, String n2, String n3) {
		type(a, R.id.ev_for_help_num1, n1);
		type(a, R.id.ev_for_help_num2, n2);
		type(a, R.id.ev_for_help_num3, n3);
		click(a, R.id.btn_next);
	}

	@Test
	public void withoutSimAsksForTheCardAndOkCloses() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// Both the SIM state and the IMSI report that there is no card.
		shadowOf(tm).setSubscriberId(null);
		Activity a = first();
		assertTrue(dialogText(), dialogText().contains("请插入手机卡"));
		answer(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void checkButtonVerifiesTheLocalNumberBySms() {
		ActivityController<CheckPhoneNumberActivity> c = Robolectric.buildActivity(CheckPhoneNumberActivity.class).setup();
		Activity a = c.get();
		click(a, R.id.checkButton);
		assertEquals(app.getString(R.string.input_number_is_null), toast());
		// Ten digits: the field is not empty but too short, so the length toast shows and nothing
		// is saved.
		type(a, R.id.phoneNumberLocal, "1391234567");
		click(a, R.id.checkButton);
		assertEquals(app.getString(R.string.input_number_length_error), toast());
		assertNull(pref("local_number"));

		// no SMS in the inbox: after the polling, a hint and the number is dropped
		type(a, R.id.phoneNumberLocal, LOCAL);
		click(a, R.id.checkButton);
		// The number is saved as soon as checking starts and removed again when no code arrives.
		assertEquals(LOCAL, pref("local_number"));
		waitDialog("校验失败");
		assertNull(pref("local_number"));
		assertEquals(1, sentTo(LOCAL).size());

		// the code SMS reaches the inbox: the number is kept, the field locks and Next shows
		click(a, R.id.checkButton);
		waitFor("code SMS", () -> sentTo(LOCAL).size() == 2);
		// The second code differs from the first, so each attempt gets a fresh code; putting that
		// exact text in the inbox is what passes the check.
		assertNotEquals(sentTo(LOCAL).get(0), sentTo(LOCAL).get(1));
		inbox(LOCAL, sentTo(LOCAL).get(1));
		waitFor("Next", () -> a.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE);
		assertFalse(a.findViewById(R.id.phoneNumberLocal).isEnabled());
		assertEquals(LOCAL, pref("local_number"));
		assertEquals("true", pref("ack_local_number_status"));

		// offline Next is off; back online it is on again
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Kept so the connected network can be restored after the offline step.
		NetworkInfo online = cm.getActiveNetworkInfo();
		setOffline();
		// Each pause and resume makes the screen look at the network again, offline first and then
		// online.
		c.pause().resume();
		assertFalse(a.findViewById(R.id.btn_next).isEnabled());
		shadowOf(cm).setActiveNetworkInfo(online);
		c.pause().resume();
		assertTrue(a.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void sosNumbersAreCheckedSavedSentAndLeadToPayment() {
		prefs("local_number", LOCAL);
		prefs("ack_local_number_status", true);
		Activity a = first();
		// Three wrong inputs, each with a toast naming the slot: an invalid first number, the
		// local number in slot 2, and the same number in slots 1 and 3.
		sos(a, "12345678901", "", "");
		assertEquals("第1个号码不正确,请重新输入!", toast());
		sos(a, "", LOCAL, "");
		assertEquals("第2个号码不能为本机号码,请重新输入!", toast());
		sos(a, SOS1, "", SOS1);
		assertEquals("第1个号码与第3个号码重复,请重新输入!", toast());
		// None of the failed attempts saves a number, reports to the server, sends an SMS or
		// starts a screen.
		assertNull(pref("sos_num1"));
		assertNull(server.sos(IMEI));
		assertTrue(RecordingSmsManager.SENT.isEmpty());
		assertNull(nextStarted());

		sos(a, SOS1, "", SOS3);
		assertEquals(SOS1, pref("sos_num1"));
		assertEquals(SOS3, pref("sos_num3"));
		// Each saved number gets two SMS, the SOS text first and then the share text.
		List<String> both = List.of(app.getString(R.string.text_sos), app.getString(R.string.share_content));
		assertEquals(both, sentTo(SOS1));
		assertEquals(both, sentTo(SOS3));
		// The server keeps all three slots joined by colons, the empty second slot included, so
		// the value is SOS1::SOS3.
		assertEquals(SOS1 + "::" + SOS3, server.sos(IMEI));
		// unpaid: manager registration, then the pay screen
		waitStarted(PayForGDTXActivity.class);
		assertTrue(server.isRegistered(LOCAL));
		// charge_status is "0" while unpaid and "1" once the server has the number marked as paid.
		assertEquals("0", pref("charge_status"));
		assertTrue(a.isFinishing());

		// paid: the next start checks payment again and opens the main screen
		server.markPaid(LOCAL);
		// A new first screen, with the number and the SOS numbers already set, checks payment
		// again and goes straight to MainActivity.
		first();
		waitStarted(MainActivity.class);
		assertEquals("1", pref("charge_status"));
		// No new SMS to SOS1, so the second start doesn't send the SOS texts again.
		assertEquals(both, sentTo(SOS1));
	}
}
