/*
 * Shows that each trigger starts help. A strong shake opens the main screen with a starthelp
 * extra, needs no confirm dialog, and texts the SOS numbers. It keeps sending a location text
 * after the main screen closes. A headset plug and a USB power connection record trigger modes "4"
 * and "5". Stopping help that one of them started reminds the user to unplug.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrador.phoneassistance.service.QuickHelpService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class HelpTriggerTest extends HelpTestCase {

	@Test
	public void strongShakeStartsHelpWithoutDialog() {
		registeredUser();
		prefs("sos_num3", SOS3);
		prefs("shake_for_help_key", true);
		startShakeService();

		shake(25);
		Intent intent = started(MainActivity.class);
		// The starthelp extra makes the main screen start help at once. That is why no dialog
		// appears.
		assertTrue(intent.getBooleanExtra("starthelp", false));
		ActivityController<MainActivity> c = main(intent);
		MainActivity a = c.get();
		assertNull(dialog());
		assertTrue(helpOn());
		assertEquals(text(R.string.desk_stop_forhelp), label(a));
		assertEquals(List.of(text(R.string.text_help_sms)), sentTo(SOS1));

		// Back closes the main screen; help goes on locating
		a.onBackPressed();
		c.pause().stop().destroy();
		// The main screen is destroyed, yet a GPS fix still sends a location text built from 26.1
		// and 119.3 to both numbers.
		locate(26.1, 119.3);
		for (String sos : new String[] { SOS1, SOS3 }) {
			assertEquals(List.of(text(R.string.text_help_sms), app.getString(R.string.text_location_sms, "26.1", "119.3")),
					sentTo(sos));
		}
	}

	@Test
	public void headsetAndUsbStartHelpAndRemindToUnplug() {
		registeredUser();
		prefs("headset_for_help_key", true);
		prefs("usb_for_help_key", true);
		startHelpService();
		Robolectric.buildService(QuickHelpService.class).create();

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals("4", pref("for_help_mode"));
		ActivityController<MainActivity> c = main(started(MainActivity.class));
		assertTrue(helpOn());
		click(c.get(), R.id.btn_sos, "确定关闭一键求援?");
		assertEquals(text(R.string.toast_remind_unplug_headset_for_help), toast());
		// Stopping help also resets the trigger mode to "0".
		assertTrue(!helpOn() && "0".equals(pref("for_help_mode")));

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		assertEquals("5", pref("for_help_mode"));
		// The second trigger's intent goes to the existing main screen instead of a new one.
		c.newIntent(started(MainActivity.class));
		idle();
		assertTrue(helpOn());
		click(c.get(), R.id.btn_sos, "确定关闭一键求援?");
		assertEquals(text(R.string.toast_remind_unplug_usb_for_help), toast());
	}
}
