/*
 * Tests registration rules below the screens: the SOS number checks of CheckPhoneNumberActivity,
 * PhoneUtil.filterPhoneNumber, and three worker runnables called directly. The shared handler
 * records each message as its what code, plus a colon and the ManagerNumber extra when present.
 * posted() idles the main looper, then returns the record and clears it, so each check sees only
 * the step just run.
 */
package com.dalrador.phoneassistance;

import static com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity.*;
import static com.dalrador.phoneassistance.ui.RegisterActivity.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrador.phoneassistance.manager.BindOneselfThread;
import com.dalrador.phoneassistance.manager.CheckPayThread;
import com.dalrador.phoneassistance.manager.DoGetSosNumbersThread;
import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.util.PhoneUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationRulesTest extends FlowTestCase {

	final List<String> posted = new CopyOnWriteArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String number = msg.getData().getString("ManagerNumber");
			// Example: a rebind error for 13800000009 is recorded as the MSG_REBIND_ADMIN_ERR code
			// followed by :13800000009; messages without the extra are recorded as the bare code.
			posted.add(msg.what + (number == null ? "" : ":" + number));
		}
	};

	List<String> posted() {
		idle();
		List<String> all = List.copyOf(posted);
		posted.clear();
		return all;
	}

	@Test
	public void sosNumbersFollowThePatternAndTheOrderOfChecks() {
		String local = "14712345678";
		prefs("local_number", local);
		prefs("ack_local_number_status", true);
		Activity a = Robolectric.buildActivity(CheckPhoneNumberActivity.class).setup().get();
		// Good numbers start with 130, 155, 170 or 189; bad ones start with 154, 171 or 147, or
		// have ten or twelve digits, or contain a letter.
		String[] good = { "13012345678", "15512345678", "17012345678", "18912345678" };
		String[] bad = { "15412345678", "17112345678", "14712345679", "1381234567", "138123456789", "1381234567a" };
		for (String[] numbers : new String[][] { good, bad }) {
			for (String n : numbers) {
				// the first field that fails is named: a good first number lets the bad second one fail
				type(a, R.id.ev_for_help_num1, n);
				type(a, R.id.ev_for_help_num2, "1");
				click(a, R.id.btn_next);
				// n is the assertion message, so a failure names the number that broke the rule.
				assertEquals(n, "第" + (numbers == good ? 2 : 1) + "个号码不正确,请重新输入!", toast());
			}
		}
		// the own number is refused before the pattern; a field's repeat before the next field
		type(a, R.id.ev_for_help_num1, local);
		click(a, R.id.btn_next);
		assertEquals("第1个号码不能为本机号码,请重新输入!", toast());
		type(a, R.id.ev_for_help_num1, good[0]);
		type(a, R.id.ev_for_help_num2, local);
		type(a, R.id.ev_for_help_num3, good[0]);
		click(a, R.id.btn_next);
		assertEquals("第1个号码与第3个号码重复,请重新输入!", toast());
		// None of the refused attempts may store sos_num1 or send an SMS.
		assertNull(pref("sos_num1"));
		assertTrue(RecordingSmsManager.SENT.isEmpty());
	}

	@Test
	public void filterPhoneNumberKeepsElevenDigitMobileNumbers() {
		PhoneUtil util = PhoneUtil.getInstance();
		// A leading 86 with or without a plus sign is dropped, as are spaces, dashes and brackets,
		// leaving the eleven digits of LOCAL.
		assertEquals(LOCAL, util.filterPhoneNumber("+86 139-1234-5678"));
		assertEquals(LOCAL, util.filterPhoneNumber("8613912345678"));
		assertEquals(LOCAL, util.filterPhoneNumber("(139) 1234 5678"));
		assertEquals("18612345678", util.filterPhoneNumber("18612345678"));
		// Ten digits, 86 followed by ten digits, a leading 0 and null input all give null.
		assertNull(util.filterPhoneNumber("1391234567"));
		assertNull(util.filterPhoneNumber("861391234567"));
		assertNull(util.filterPhoneNumber("05912345678"));
		assertNull(util.filterPhoneNumber(null));
	}

	@Test
	public void checkPayAsksAgainWhileThereIsNoAnswer() throws Exception {
		prefs("local_number", LOCAL);
		prefs("charge_status", 1);
		// With no manager number and nothing paid, one run posts dismiss then fail and resets
		// charge_status from 1 to 0.
		new CheckPayThread(app, handler, null).run();
		assertEquals(List.of("" + DISMISS_PROGRESS_DIALOG, "" + DIALOG_CHECK_TAX_FAIL), posted());
		assertEquals("0", pref("charge_status"));

		// no answer at first, then the manager has paid
		ServerServiceManager.getInstance().setNetworkState(false);
		// The check runs on its own thread while the network is down. After 2.5 seconds the number
		// is marked paid and the network restored, and a later retry posts success.
		Thread t = new Thread(new CheckPayThread(app, handler, "13800000001"));
		t.start();
		Thread.sleep(2500);
		server.markPaid("13800000001");
		ServerServiceManager.getInstance().setNetworkState(true);
		t.join();
		assertEquals(List.of("" + DISMISS_PROGRESS_DIALOG, "" + DIALOG_CHECK_TAX_SUCCESS), posted());
		assertEquals("1", pref("charge_status"));

		// never an answer: ten tries a second apart, then a timeout that leaves the status alone
		ServerServiceManager.getInstance().setNetworkState(false);
		long start = System.currentTimeMillis();
		new CheckPayThread(app, handler, null).run();
		long took = System.currentTimeMillis() - start;
		// Ten tries with nine one-second gaps take about nine seconds, hence the window of 9000 to
		// 9900 ms; charge_status keeps the 1 from the paid run.
		assertTrue("took " + took, took >= 9000 && took < 9900);
		assertEquals(List.of("" + DISMISS_PROGRESS_DIALOG, "" + DIALOG_CHECK_TAX_TIMEOUT), posted());
		assertEquals("1", pref("charge_status"));
	}

	@Test
	public void bindOneselfReportsItsThreeOutcomes() {
		prefs("local_number", LOCAL);
		String manager = "13800000009";
		// An unregistered manager gives dismiss and then the error code carrying the manager
		// number.
		new BindOneselfThread(handler, manager).run();
		assertEquals(List.of("" + MSG_DISMISS_PROGRESS_DIALOG_REBIND, MSG_REBIND_ADMIN_ERR + ":" + manager), posted());
		assertNull(pref("manager_number"));

		ServerServiceManager.getInstance().registerManager(manager, "860000000000009");
		new BindOneselfThread(handler, manager).run();
		assertEquals(List.of("" + MSG_DISMISS_PROGRESS_DIALOG_REBIND, "" + MSG_REBIND_SUCCESS), posted());
		assertEquals(manager, pref("manager_number"));
		assertEquals("true", pref("bind_status"));

		// With the network down the bind times out, and the manager stored by the previous step
		// stays.
		ServerServiceManager.getInstance().setNetworkState(false);
		new BindOneselfThread(handler, "13800000008").run();
		assertEquals(List.of("" + MSG_DISMISS_PROGRESS_DIALOG_REBIND, "" + MSG_REBIND_TIMEOUT), posted());
		assertEquals(manager, pref("manager_number"));
	}

	@Test
	public void sosNumbersComeBackFromTheServer() {
		prefs("sos_num1", "13800000005");
		// With nothing on the server, a run leaves the locally stored sos_num1 as it was.
		new DoGetSosNumbersThread(app).run();
		assertEquals("13800000005", pref("sos_num1"));

		// The empty second number leaves sos_num2 unset, while the first and third are copied into
		// preferences.
		ServerServiceManager.getInstance().setTmSos(IMEI, "13800000001", "", "15800000003");
		new DoGetSosNumbersThread(app).run();
		assertEquals("13800000001", pref("sos_num1"));
		assertNull(pref("sos_num2"));
		assertEquals("15800000003", pref("sos_num3"));
	}
}
