/*
 * Tests the main screen's options menu and grid. start() registers a user, opens MainActivity and
 * consumes the intents started at launch. Each later assertion therefore sees only what its own
 * click started. Online, grid items open their screens or a popup. Offline, the two network items
 * only toast.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.dalrador.applock.activity.SelectModelActivity;
import com.dalrador.phoneassistance.ui.SeekHelpSettingActivity;
import com.dalrador.phoneassistance.ui.SetHelperActivity;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;
import com.dalrador.phoneassistance.ui.SettingActivity;
import com.dalrador.phoneassistance.ui.ShareMapActivity;
import com.dalrador.phoneassistance.ui.ShortCutPopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends AppTestCase {

	private MainActivity start() {
		registeredUser();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The empty body is intended: the loop only consumes intents until none are left.
		while (nextStarted(a) != null) {
		}
		return a;
	}

	private void assertStarted(Activity from, Class<?> screen) {
		assertEquals(screen.getName(), nextStarted(from).getComponent().getClassName());
	}

	/** Settings opens SettingActivity, whose three entries open their screens; Share opens a chooser. */
	@Test
	public void optionsMenu() {
		MainActivity a = start();
		// Item 1000 opens SettingActivity. Its screen must hold exactly three preferences, and
		// each in turn opens the screen at the same index of entries.
		assertTrue(shadowOf(a).clickMenuItem(1000));
		Intent i = nextStarted(a);
		assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, i).setup().get();
		PreferenceScreen screen = s.getPreferenceScreen();
		Class<?>[] entries = { SeekHelpSettingActivity.class, SetHelperActivity.class, SetSOSNOActivity.class };
		assertEquals(entries.length, screen.getPreferenceCount());
		for (int k = 0; k < entries.length; k++) {
			screen.getPreference(k).performClick(screen);
			assertStarted(s, entries[k]);
		}
		// Item 1010 wraps an ACTION_SEND carrying the share text and subject in a chooser.
		shadowOf(a).clickMenuItem(1010);
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app.getString(R.string.desk_share_app), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Share location and app lock open their screens online and only toast offline; one-key switch pops up. */
	@Test
	public void gridItems() {
		MainActivity a = start();
		GridView grid = a.findViewById(R.id.gridView);
		// Positions 1 and 2 open the map-sharing and app-lock screens. Position 3 shows the
		// one-key switch popup without starting a screen.
		grid.performItemClick(null, 1, 1);
		assertStarted(a, ShareMapActivity.class);
		grid.performItemClick(null, 2, 2);
		assertStarted(a, SelectModelActivity.class);
		grid.performItemClick(null, 3, 3);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup instanceof ShortCutPopupWindow && popup.isShowing());
		setOffline();
		// Offline, each of the two items starts nothing and adds exactly one toast, the
		// network-unavailable text.
		for (int item = 1; item <= 2; item++) {
			int toasts = ShadowToast.shownToastCount();
			grid.performItemClick(null, item, item);
			assertNull(nextStarted(a));
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.network_is_unavailable), toast());
		}
	}
}
