/*
 * Drives the main screen's alarm and one-key help buttons under Robolectric and checks what they
 * do. The alarm test reads HelpManager's media player by reflection: the player must loop the
 * alert sound, it must end on the second tap, and the label and the alert_ringing_status
 * preference must follow. The help test checks the SMS sent to each SOS number, recording into the
 * files directory, photos, location updates, a location SMS after a fix, and the teardown when
 * help is stopped. The last test covers a missing SOS number and then a missing network.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.TextView;

import com.dalrador.phoneassistance.manager.HelpManager;
import com.dalrador.phoneassistance.ui.SetSOSNOActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class AlarmAndHelpTest extends HelpTestCase {

	@Test
	public void alarmButtonLoopsTheAlertAndStopsIt() {
		registeredUser();
		MainActivity a = main(null).get();
		TextView label = a.findViewById(R.id.txt_alert);

		click(a, R.id.btn_alert, null);
		// The player is private to HelpManager, so the test reads the field by reflection to see
		// its state.
		MediaPlayer player = ReflectionHelpers.getField(HelpManager.getInstances(), "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alert)),
				shadowOf(player).getDataSource());
		assertEquals(text(R.string.desk_stop_alert), label.getText().toString());
		assertEquals("true", pref("alert_ringing_status"));

		click(a, R.id.btn_alert, null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(text(R.string.desk_start_alert), label.getText().toString());
		assertEquals("false", pref("alert_ringing_status"));
	}

	@Test
	public void oneKeyHelpSendsRecordsLocatesAndStops() {
		registeredUser();
		// Leaves the second slot empty and fills the third, so only SOS1 and SOS3 should receive
		// texts.
		prefs("sos_num2", "");
		prefs("sos_num3", SOS3);
		startHelpService();
		MainActivity a = main(null).get();

		click(a, R.id.btn_sos, "确定启动一键求援?");
		assertTrue(helpOn());
		assertEquals(text(R.string.desk_stop_forhelp), label(a));
		String help = text(R.string.text_help_sms);
		assertEquals(List.of(help), sentTo(SOS1));
		assertEquals(List.of(help), sentTo(SOS3));
		MediaRecorder recorder = ReflectionHelpers.getField(helpService, "mMediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertTrue(shadowOf(recorder).getOutputPath().startsWith(app.getFilesDir().getPath()));
		assertEquals(1, shadowOf(location()).getLocationUpdateListeners().size());
		// Photos are found by their photo_ name prefix in the files directory; any count above
		// zero passes.
		assertTrue(new File(app.getFilesDir(), "").list((d, n) -> n.startsWith("photo_")).length > 0);

		// A fix at 26.1, 119.3 should produce a location SMS whose text contains both coordinates.
		locate(26.1, 119.3);
		assertEquals(List.of(help, app.getString(R.string.text_location_sms, "26.1", "119.3")), sentTo(SOS3));
		// Four SMS in all: the help text and the location text to each of the two numbers, and
		// none to the empty second slot.
		assertEquals(4, RecordingSmsManager.SENT.size());

		click(a, R.id.btn_sos, "确定关闭一键求援?");
		assertTrue(!helpOn());
		assertEquals(text(R.string.desk_start_forhelp), label(a));
		// Stopping help must release the recorder and remove the single location listener counted
		// above.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(shadowOf(location()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void helpWithoutSosNumberAsksForOneOrForTheNetwork() {
		registeredUser();
		prefs("sos_num1", null);
		MainActivity a = main(null).get();
		startedAll();

		click(a, R.id.btn_sos, null);
		assertEquals("请先设置求助号码!", toast());
		// With sos_num1 removed, the tap shows a toast and opens SetSOSNOActivity.
		assertNotNull(started(SetSOSNOActivity.class));

		setOffline();
		click(a, R.id.btn_sos, null);
		assertEquals("温馨提示|当前网络不可用,请检查网络配置", dialogText());
		// Offline, the tap stops at the network dialog: no activity is started, help stays off and
		// no SMS is sent.
		assertTrue(startedAll().isEmpty() && !helpOn() && RecordingSmsManager.SENT.isEmpty());
	}
}
