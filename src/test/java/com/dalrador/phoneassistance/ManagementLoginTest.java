/*
 * Drives the management entry of MainActivity under Robolectric: setting a password, checking it
 * with the server, then the cases of an unknown number, a remote lock and a changed SIM. Each step
 * answers the newest dialog, then checks toasts, preferences, started activities and server
 * requests. Each step relies on the state the previous one left, so the order matters.
 */
package com.dalrador.phoneassistance;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;

import com.dalrador.applock.util.SharedPreferencesUtil;
import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.ui.HelpServerActivity;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ManagementLoginTest extends FlowTestCase {

	/**
	 * Drains the starts queued while MainActivity is created, by calling nextStarted until it
	 * gives null, so later start checks see only what the test itself causes.
	 */
	MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (nextStarted() != null) {
		}
		return a;
	}

	void login(MainActivity a) {
		GridView grid = a.findViewById(R.id.gridView);
		// Position 0 is the management item in these tests; idle then runs what the click posted,
		// such as the next dialog.
		grid.performItemClick(null, 0, 0);
		idle();
	}

	String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	@Test
	public void managementLoginSetsThenChecksThePasswordWithTheServer() {
		registeredUser();
		MainActivity a = main();
		login(a);
		// Each pair matches the toast at its index: 12345 fails the length rule before any
		// comparison, while 123456 against 654321 has the right length but does not match.
		String[][] bad = { { "12345", "12345" }, { "123456", "654321" } };
		int[] toasts = { R.string.text_pwd_error_length, R.string.text_pwds_error };
		for (int i = 0; i < bad.length; i++) {
			Dialog asked = dialog();
			assertEquals(app.getString(R.string.title_dialog_set_pwd), title());
			answer(BUTTON_POSITIVE, R.id.et_pwd_1, bad[i][0], R.id.et_pwd_2, bad[i][1]);
			assertEquals(app.getString(toasts[i]), toast());
			assertNotSame(asked, dialog());
		}
		assertEquals(app.getString(R.string.title_dialog_set_pwd), title());
		answer(BUTTON_POSITIVE, R.id.et_pwd_1, "123456", R.id.et_pwd_2, "123456");
		waitStarted(HelpServerActivity.class);
		assertEquals("123456", server.password(LOCAL));
		assertEquals("true", pref("user_pwd_status"));

		// password set: the stored one is checked with the server; a wrong one asks again
		prefs("password", "654321");
		// 654321 differs from the server's 123456, so the first check fails; with sos_num1
		// cleared, the accepted password is expected to lead to SetSOSNOActivity.
		prefs("sos_num1", null);
		login(a);
		waitFor("wrong password toast", () -> app.getString(R.string.text_pwd_error).equals(toast()));
		assertEquals(app.getString(R.string.title_dialog_input_pwd), title());
		answer(BUTTON_POSITIVE, R.id.et_pwd, "123456");
		waitStarted(SetSOSNOActivity.class);
		assertTrue(server.requests().contains("checkUserPwd"));

		// a number the server doesn't know: the settings are cleared and registration starts again
		prefs("local_number", "13900000009");
		login(a);
		waitStarted(CheckPhoneNumberActivity.class);
		assertNull(pref("password"));

		// children remote lock: a toast only
		new SharedPreferencesUtil(a).setPreference("children_remote_lock_flag", true);
		// Keeping the current dialog lets the test prove that the lock flag stops the click before
		// any new dialog or activity start.
		Dialog last = dialog();
		login(a);
		assertEquals(app.getString(R.string.txt_admin_children_remote_lock), toast());
		assertSame(last, dialog());
		assertNull(nextStarted());
	}

	@Test
	public void changedSimAsksThePasswordAndRestartsRegistration() {
		registeredUser();
		prefs("password", "123456");
		prefs("user_pwd_status", true);
		prefs("charge_status", 1);
		prefs("used", "state");
		// a new SIM that reports no number; the app is opened from its icon
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460009999999999");
		// Built without the sim-change extra, this screen keeps the registered IMSI; the new
		// subscriber id is stored only by the run that carries the extra, further down.
		Robolectric.buildActivity(CheckPhoneNumberActivity.class).setup();
		assertEquals(IMSI, pref("imsi"));
		Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
		Dialog asked = dialog();
		assertEquals("机卡分离", title());
		answer(BUTTON_POSITIVE, R.id.et_pwd, "000000");
		assertEquals(app.getString(R.string.text_pwd_error), toast());
		assertNotSame(asked, dialog());
		assertEquals("机卡分离", title());
		assertEquals(LOCAL, pref("local_number"));

		answer(BUTTON_POSITIVE, R.id.et_pwd, "123456");
		// Every listed key is removed, while card_change_status is written as false rather than
		// removed.
		Intent first = started(CheckPhoneNumberActivity.class);
		assertTrue(first.getBooleanExtra("simChange_re", false));
		for (String key : new String[] { "local_number", "imei", "ack_local_number_status", "charge_status",
				"user_pwd_status", "used" }) {
			assertNull(key, pref(key));
		}
		assertEquals("false", pref("card_change_status"));

		// the first screen stores the new SIM and checks the number by SMS again
		Activity a = Robolectric.buildActivity(CheckPhoneNumberActivity.class, first).setup().get();
		assertEquals("460009999999999", pref("imsi"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.phoneNumberLocal).getVisibility());
		type(a, R.id.phoneNumberLocal, "13900000009");
		click(a, R.id.checkButton);
		// The code SMS is handed back through inbox as if it had been received, which completes
		// the check and stores the number.
		waitFor("code SMS", () -> sentTo("13900000009").size() == 1);
		inbox("13900000009", sentTo("13900000009").get(0));
		waitFor("Next", () -> a.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE);
		assertEquals("13900000009", pref("local_number"));
	}
}
