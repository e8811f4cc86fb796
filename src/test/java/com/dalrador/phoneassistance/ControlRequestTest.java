/*
 * For each kind of request and each answer, checks that an SMS request in the inbox makes a newly
 * built main screen open a dialog naming the sender. It then checks what the answer produces: an
 * encrypted reply SMS, or, for an accepted manager request, a HANDLE_COMMAND broadcast and no SMS.
 * Each case sets had_read_sms_status to false and expects OK to leave it true and cancel to leave
 * it false.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dalrador.phoneassistance.util.DES;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class ControlRequestTest extends AppTestCase {

	/** Each kind of inbox request opens a dialog naming the sender; OK and cancel answer as the code says. */
	@Test
	public void inboxRequestDialogAnswers() throws Exception {
		registeredUser();
		String n = "13700000002";
		// {request string, OK?, command of the encrypted reply SMS (null: the HANDLE_COMMAND broadcast)}
		Object[][] cases = { { R.string.command_request_for_managed, false, "4409" },
				{ R.string.command_request_for_managed, true, "4406" },
				{ R.string.command_request_for_manager, false, "4410" },
				{ R.string.command_request_for_manager, true, null } };
		for (Object[] c : cases) {
			boolean manager = (int) c[0] == R.string.command_request_for_manager;
			boolean ok = (Boolean) c[1];
			prefs("had_read_sms_status", false);
			// The sender has a +86 prefix, but the dialog title and the replies are checked
			// against the bare number; the x puts other text before the request string.
			inbox("+86" + n, "x" + app.getString((int) c[0]));
			Thread.sleep(5);
			// The dialog shown before this case, so that waitFor can tell when a new one appears.
			AlertDialog before = dialog();
			Robolectric.buildActivity(MainActivity.class).setup();
			// Moves the main looper's clock three seconds ahead, so tasks the new activity posted
			// with a delay can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			waitFor("request dialog", () -> dialog() != before);
			assertTrue(shadowOf(dialog()).getTitle().toString()
					.startsWith(n + (manager ? "要求管理你的手机" : "想将您设为她/他的管理者")));
			// Counts the earlier SMS to n, so only the reply to this answer is checked.
			int sms = sentTo(n).size();
			dialog().getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (c[2] != null) {
				List<String> sent = sentTo(n);
				assertEquals(sms + 1, sent.size());
				// The reply is command:number:0:0, encrypted, followed by a fixed bracketed
				// suffix; for example "4409:13700000002:0:0" for a refused managed request.
				assertEquals(DES.getDes().encryptDES(c[2] + ":" + n + ":0:0") + "[示例公司]", sent.get(sms));
			} else {
				List<Intent> all = shadowOf(app).getBroadcastIntents();
				Intent i = all.get(all.size() - 1);
				assertEquals("com.dalrador.action.HANDLE_COMMAND", i.getAction());
				assertEquals("4405", i.getStringExtra("command"));
				assertEquals(n, i.getStringExtra("number"));
				// Accepting a manager request sends no SMS; the broadcast carries command 4405 and
				// the bare number.
				assertEquals(sms, sentTo(n).size());
			}
			assertEquals(ok ? "true" : "false", pref("had_read_sms_status"));
		}
	}
}
