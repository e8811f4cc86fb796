/*
 * Walks RegisterActivity through binding this phone to a manager: refused input, the phone's own
 * number, a manager the server does not know, a registered manager, an already bound phone, and a
 * screen destroyed during its pay check. The steps share preferences and server state, so they
 * must keep their order.
 */
package com.dalrador.phoneassistance;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;

import com.dalrador.phoneassistance.manager.ServerServiceManager;
import com.dalrador.phoneassistance.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class RegisterActivityTest extends FlowTestCase {

	static final String MANAGER = "13800000009";

	void register(Activity a, String manager) {
		type(a, R.id.phoneNumberAdmin, manager);
		click(a, R.id.registerButton);
	}

	@Test
	public void registerBindsThisPhoneToAManager() {
		registeredUser();
		Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Empty input and a ten-digit number are refused by toast before any dialog appears.
		register(a, "");
		assertEquals(app.getString(R.string.input_number_is_null), toast());
		register(a, "1380000000");
		assertEquals(app.getString(R.string.input_number_length_error), toast());

		// itself as manager: only after a pay check
		register(a, LOCAL);
		assertTrue(dialogText().contains("确认设置为本机号码"));
		// The neutral button starts the pay check; nothing is paid, so it ends in the failure
		// dialog and no manager is stored.
		answer(BUTTON_NEUTRAL);
		waitDialog("设置失败");
		assertNull(pref("manager_number"));

		// a manager the server does not know: offer to invite by SMS
		register(a, MANAGER);
		answer(BUTTON_NEUTRAL);
		waitDialog(MANAGER + "未注册无法绑定");
		answer(BUTTON_POSITIVE);
		assertEquals(List.of(app.getString(R.string.add_manager_err_sendsms)), sentTo(MANAGER));

		// a registered manager: bound on the server
		ServerServiceManager.getInstance().registerManager(MANAGER, "860000000000009");
		register(a, MANAGER);
		answer(BUTTON_NEUTRAL);
		waitDialog("设置管理号码成功!");
		assertEquals(MANAGER, server.manager(IMEI));
		assertEquals(MANAGER, ServerServiceManager.getInstance().getManagerPhoneNumber(IMEI));
		assertEquals(MANAGER, pref("manager_number"));
		assertEquals("true", pref("bind_status"));

		// already bound to that manager: a notice only
		a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Nothing is typed here; the stored binding alone leads to the notice. bindManager stays
		// at two requests, the refused one and the successful one, so no third was sent.
		click(a, R.id.registerButton);
		assertEquals("温馨提示|已被" + MANAGER + "绑定", dialogText());
		assertEquals(2, server.requests().stream().filter("bindManager"::equals).count());

		// closed while the pay check runs: its answer shows no dialog on the closed screen
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
		register(c.get(), LOCAL);
		answer(BUTTON_NEUTRAL);
		Dialog progress = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		// Waiting until the progress dialog closes lets the pay check's answer arrive after
		// destroy, and that answer must not add the failure dialog.
		waitFor("pay check", () -> !progress.isShowing());
		assertFalse(dialogText().contains("设置失败"));
	}
}
