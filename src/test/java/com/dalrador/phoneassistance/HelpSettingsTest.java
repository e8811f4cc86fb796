/*
 * Tests three settings screens: the trigger settings, the helper buttons and the three SOS number
 * fields. The checks cover stored preferences, SMS sent to new numbers, toasts, and screens
 * started. They also check the numbers uploaded to the server, which keeps the three slots joined
 * by ':' with empty text for an unset slot. Validation refuses empty, wrong-length, own, invalid
 * and duplicate numbers before anything is saved.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrador.phoneassistance.ui.NFCActivity;
import com.dalrador.phoneassistance.ui.SeekHelpSettingActivity;
import com.dalrador.phoneassistance.ui.SetHelperActivity;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class HelpSettingsTest extends AppTestCase {
	private static final String SOS2 = "13800000002";

	/**
	 * Idles after the click so the work the button's handler posted has run before the next check.
	 */
	private void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enter(String number) {
		((EditText) dialog().findViewById(R.id.et_phone_number)).setText(number);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	private String started(Activity from) {
		// Throws if nothing was started, so it is used only where a screen must open.
		return nextStarted(from).getComponent().getClassName();
	}

	/** Trigger boxes without an SOS number redirect; sensitivity is stored on OK only; NFC opens its screen. */
	@Test
	public void seekHelpSettings() {
		SeekHelpSettingActivity a = Robolectric.buildActivity(SeekHelpSettingActivity.class).setup().get();
		PreferenceScreen screen = a.getPreferenceScreen();
		// No user is registered here, so there is no SOS number. Each of the four trigger boxes
		// toasts and opens the SOS number screen.
		for (String key : new String[] { "onekey_for_help_key", "shake_for_help_key", "headset_for_help_key",
				"usb_for_help_key" }) {
			a.findPreference(key).performClick(screen);
			assertEquals("您未设定救援者号码，请先添加!", toast());
			assertEquals(SetSOSNOActivity.class.getName(), started(a));
		}
		// a number kept as "null" counts as none beside unset ones
		prefs("sos_num1", "null");
		a.findPreference("usb_for_help_key").performClick(screen);
		assertEquals(SetSOSNOActivity.class.getName(), started(a));
		// One number in any slot, here the third, is enough, so the shake box opens nothing.
		prefs("sos_num3", "13800000003");
		a.findPreference("shake_for_help_key").performClick(screen);
		assertNull(nextStarted(a));
		a.findPreference("key_nfc_help_set").performClick(screen);
		assertEquals(NFCActivity.class.getName(), started(a));
		// The dialog is opened twice, first cancelled and then confirmed. The bar shows 10 both
		// times, which proves Cancel saved nothing. Only the OK press stores "15".
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			a.findPreference("key_for_help_menu").performClick(screen);
			SeekBar bar = dialog().findViewById(R.id.seekbarShakeForHelp);
			assertEquals(10, bar.getProgress());
			bar.setProgress(15);
			press(button);
		}
		assertEquals("15", pref("help_sensitivity"));
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private void longPress(View v) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// One second passes the long-press timeout before the finger lifts, so the view's
		// long-click handler fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap enters a number (empty/length toasts), saves, texts and uploads it; a long press deletes it. */
	@Test
	public void setHelper() {
		registeredUser();
		ActivityController<SetHelperActivity> c = Robolectric.buildActivity(SetHelperActivity.class).setup();
		SetHelperActivity a = c.get();
		Button b1 = a.findViewById(R.id.tvHelper1), b2 = a.findViewById(R.id.tvHelper2);
		// registeredUser() leaves 13800000001 in slot 1, as the label shows.
		assertEquals("救援号码1: 13800000001", b1.getText().toString());
		b2.performClick();
		enter("");
		assertEquals("输入的号码为空，请重新输入", toast());
		enter("1380000000");
		assertEquals("输入的号码长度不对", toast());
		// The empty and ten-digit entries toasted and stored nothing.
		assertNull(pref("sos_num2"));
		enter(SOS2);
		assertEquals(SOS2, pref("sos_num2"));
		assertEquals("救援号码2: " + SOS2, b2.getText().toString());
		assertEquals(List.of(app.getString(R.string.text_sos)), sentTo(SOS2));
		// The upload holds the three slots in order. Here slot 3 is empty, hence the trailing ':'.
		assertEquals("13800000001:" + SOS2 + ":", server.sos(IMEI));
		// A long press asks to delete the number. OK clears sos_num2, resets the label and uploads
		// "13800000001::".
		longPress(b2);
		assertEquals("提示|是否删除该救援号码", dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(pref("sos_num2"));
		assertEquals(app.getString(R.string.text_default_add_helper_number), b2.getText().toString());
		assertEquals("13800000001::", server.sos(IMEI));

		// the screen is rebuilt while the contact picker is open: the picked number still goes to its slot
		b1.performClick();
		dialog().findViewById(R.id.btn_select_number).performClick();
		Intent pick = nextStarted(a);
		// The activity is recreated while the picker is open. The result goes to the new instance,
		// and the slot that was tapped, slot 1, must still receive the number.
		a = c.recreate().get();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, contact(1, "张三", "13800000005"));
		shadowOf(Looper.getMainLooper()).idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("13800000005", pref("sos_num1"));
	}

	/** Stored numbers show; OK validates, saves, texts new numbers, uploads and closes; clear icons; cancel warns. */
	@Test
	public void setSosNumbers() {
		prefs("local_number", LOCAL);
		SetSOSNOActivity a = Robolectric.buildActivity(SetSOSNOActivity.class).setup().get();
		// With only the local number stored, Cancel warns that help cannot start without numbers
		// and closes the screen.
		a.findViewById(R.id.btn_cancel).performClick();
		assertTrue(toastShown("无求助号码,则无法启动求援,请设置!") && a.isFinishing());
		registeredUser();
		a = Robolectric.buildActivity(SetSOSNOActivity.class).setup().get();
		TextView t1 = a.findViewById(R.id.txt_sos1), t2 = a.findViewById(R.id.txt_sos2),
				t3 = a.findViewById(R.id.txt_sos3);
		assertEquals("13800000001", t1.getText().toString());
		// Each bad second number is refused with its own toast: this phone's number, a number the
		// screen rejects, and a repeat of slot 1. Afterwards nothing is saved, nothing is uploaded
		// and the screen stays open.
		String[][] bad = { { LOCAL, "第2个号码不能为本机号码,请重新输入!" }, { "12345678901", "第2个号码不正确,请重新输入!" },
				{ "13800000001", "第1个号码与第2个号码重复,请重新输入!" } };
		for (String[] b : bad) {
			t2.setText(b[0]);
			a.findViewById(R.id.btn_ok).performClick();
			assertTrue(b[1], toastShown(b[1]));
		}
		assertNull(pref("sos_num2"));
		assertTrue(server.sos(IMEI) == null && !a.isFinishing());
		// The clear icon empties field 1. 13800000001 then moves to slot 3, so it was already
		// known and receives no SMS. The new SOS2 gets the SOS text and the share text.
		a.findViewById(R.id.img_cls1).performClick();
		assertEquals("", t1.getText().toString());
		t2.setText(SOS2);
		t3.setText("13800000001");
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals(List.of(app.getString(R.string.text_sos), app.getString(R.string.share_content)), sentTo(SOS2));
		assertEquals(List.of(), sentTo("13800000001"));
		assertEquals(SOS2, pref("sos_num2"));
		assertEquals("13800000001", pref("sos_num3"));
		// Slot 1 is now empty, hence the leading ':'.
		assertEquals(":" + SOS2 + ":13800000001", server.sos(IMEI));
		assertTrue(toastShown("设置成功!") && a.isFinishing());
		int toasts = ShadowToast.shownToastCount();
		// With numbers stored, Cancel closes the screen without any new toast.
		a = Robolectric.buildActivity(SetSOSNOActivity.class).setup().get();
		a.findViewById(R.id.btn_cancel).performClick();
		assertTrue(toasts == ShadowToast.shownToastCount() && a.isFinishing());
	}
}
