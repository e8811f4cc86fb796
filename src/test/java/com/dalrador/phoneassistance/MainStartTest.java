/*
 * Checks what the main screen does on start. It asks for device admin with AdminReceiver until
 * that is active, and reports the active status to the server. On the first start only, it opens
 * the intro screen and installs a home-screen shortcut.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.dalrador.phoneassistance.broadcast.AdminReceiver;
import com.dalrador.phoneassistance.ui.CheckPhoneNumberActivity;
import com.dalrador.phoneassistance.ui.FirstTimeUseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class MainStartTest extends HelpTestCase {

	@Test
	public void resumeAsksForDeviceAdminAndReportsActiveStatus() {
		registeredUser();
		MainActivity a = main(null).get();
		ShadowActivity.IntentForResult request = adminRequest(a);
		// The request uses code 0 and names AdminReceiver as the admin to add.
		assertEquals(0, request.requestCode);
		ComponentName admin = new ComponentName(app, AdminReceiver.class);
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The status report reaches the server asynchronously, so the test waits for the value 1.
		waitFor("active status on the server", () -> Integer.valueOf(1).equals(server.activeStatus(IMEI)));

		// Once admin is active, a new main screen asks for nothing.
		shadowOf((DevicePolicyManager) app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		assertNull(adminRequest(main(null).get()));
	}

	private static ShadowActivity.IntentForResult adminRequest(MainActivity a) {
		// Consumes every for-result request and keeps the last one that asks to add an admin.
		// Returns null if there is none.
		ShadowActivity.IntentForResult found = null;
		for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(r.intent.getAction())) {
				found = r;
			}
		}
		return found;
	}

	@Test
	public void firstStartOpensIntroAndShortcutOnce() {
		registeredUser();
		main(null);
		// The first start opens the intro exactly once and sends one shortcut that opens
		// CheckPhoneNumberActivity under the app's name.
		assertEquals(1, startedAll().stream().filter(i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(FirstTimeUseActivity.class.getName())).count());
		List<Intent> shortcuts = shortcuts();
		assertEquals(1, shortcuts.size());
		Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CheckPhoneNumberActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(text(R.string.app_name), shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// A second start opens no intro. The recorded broadcasts still hold a single shortcut
		// request, so none was sent again.
		main(null);
		assertNull(started(FirstTimeUseActivity.class));
		assertEquals(1, shortcuts().size());
	}

	private List<Intent> shortcuts() {
		// Keeps only broadcasts with the launcher's install-shortcut action.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toList();
	}
}
