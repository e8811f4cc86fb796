/*
 * Checks the conditions that decide whether a trigger may start help. A shake must have its box
 * checked, must be stronger than the stored sensitivity, and must come while help is not running.
 * A headset plug is refused while help runs. A missing first SOS number falls back to the manager
 * number, unless that number is this phone's own. A cleared first SOS field leaves help to the
 * next stored number.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dalrador.phoneassistance.service.QuickHelpService;
import com.dalrador.phoneassistance.ui.SeekHelpSettingActivity;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class HelpRulesTest extends HelpTestCase {

	@Test
	public void shakeNeedsTheBoxAStrongerShakeThanTheSensitivityAndNoRunningHelp() {
		registeredUser();
		prefs("shake_for_help_key", true);
		SeekHelpSettingActivity settings = Robolectric.buildActivity(SeekHelpSettingActivity.class).setup().get();
		// Opening the sensitivity item shows the seek-bar dialog. Setting 15 and pressing OK
		// stores it before the shake service starts.
		settings.onPreferenceClick(settings.findPreference("key_for_help_menu"));
		((SeekBar) dialog().findViewById(R.id.seekbarShakeForHelp)).setProgress(15);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		startShakeService();

		// The sensitivity is 15, so a force of 14 stays below it and 16 goes above it. Only the
		// second shake opens MainActivity. started() consumes intents up to the match, so each
		// assertion sees only what the latest shake started.
		shake(14);
		assertNull(started(MainActivity.class));
		shake(16);
		assertNotNull(started(MainActivity.class));

		// help_status true stands for help already running, so even a force of 30 starts nothing.
		prefs("help_status", true);
		shake(30);
		assertNull(started(MainActivity.class));
		prefs("help_status", false);
		// Help is no longer running but the box is now off, so a strong shake is still ignored.
		prefs("shake_for_help_key", false);
		shake(30);
		assertNull(started(MainActivity.class));
	}

	@Test
	public void plugInNeedsTheBoxThePlugAndNoRunningHelp() {
		registeredUser();
		prefs("headset_for_help_key", true);
		Robolectric.buildService(QuickHelpService.class).create();

		// State 0 is an unplug, and power is connected without the USB box checked. The final
		// assertions show that neither of these, nor the real plug sent while help runs, starts
		// help or records a trigger mode.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		prefs("help_status", true);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertNull(started(MainActivity.class));
		assertNull(pref("for_help_mode"));
	}

	@Test
	public void withoutSosNumberHelpGoesToTheManagerUnlessItIsThisPhone() {
		registeredUser();
		prefs("sos_num1", null);
		prefs("local_number", null); // as a changed SIM leaves it
		startHelpService();
		MainActivity a = main(null).get();

		// No title is passed, so no dialog is answered. With no SOS number and no local number the
		// button only toasts.
		click(a, R.id.btn_sos, null);
		assertEquals("请先设置求助号码!", toast());
		// Clears the recorded toasts so the next check cannot pass on the first toast.
		ShadowToast.reset();
		// The manager number equals this phone's own number, so it is refused as a fallback and
		// sos_num1 stays unset.
		prefs("local_number", LOCAL);
		prefs("manager_number", LOCAL);
		click(a, R.id.btn_sos, null);
		assertEquals("请先设置求助号码!", toast());
		assertNull(pref("sos_num1"));

		// A different manager number is copied into sos_num1 after the confirm dialog. Help then
		// starts and the help SMS goes to that number.
		prefs("manager_number", "13700000007");
		click(a, R.id.btn_sos, "确定启动一键求援?");
		assertEquals("13700000007", pref("sos_num1"));
		assertTrue(helpOn());
		assertEquals(List.of(text(R.string.text_help_sms)), sentTo("13700000007"));
	}

	@Test
	public void aClearedFirstSosFieldLeavesHelpToTheNextNumber() {
		registeredUser();
		SetSOSNOActivity sos = Robolectric.buildActivity(SetSOSNOActivity.class).setup().get();
		// Clearing the first field and typing SOS3 into the second saves no first number, so help
		// must reach SOS3 instead.
		sos.findViewById(R.id.img_cls1).performClick();
		((EditText) sos.findViewById(R.id.txt_sos2)).setText(SOS3);
		sos.findViewById(R.id.btn_ok).performClick();
		startHelpService();
		MainActivity a = main(null).get();

		click(a, R.id.btn_sos, "确定启动一键求援?");
		assertTrue(helpOn());
		assertTrue(sentTo(SOS3).contains(text(R.string.text_help_sms)));
	}
}
