package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.dalrador.phoneassistance.service.OneKeyForHelpService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/** Help tests: the host's part (services the app starts, looper) and the main screen's buttons. */
abstract class HelpTestCase extends FlowTestCase {
	static final String SOS1 = "13800000001";
	static final String SOS3 = "13800000003";

	OneKeyForHelpService helpService;

	/** The host creates the help service the first screen starts. */
	void startHelpService() {
		helpService = Robolectric.buildService(OneKeyForHelpService.class, new Intent("action_start_shake_service"))
				.create().startCommand(0, 0).get();
	}

	/** The device has an accelerometer; the host starts the shake service as the first screen asks. */
	void startShakeService() {
		SensorManager sm = (SensorManager) app.getSystemService(SensorManager.class);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startHelpService();
	}

	/** A shake whose force beyond gravity is the given one. */
	void shake(float force) {
		SensorManager sm = (SensorManager) app.getSystemService(SensorManager.class);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH + force }).build());
		idle();
	}

	ActivityController<MainActivity> main(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return c;
	}

	/** Clicks a main-screen button and, when a dialog with that title comes, its OK. */
	void click(MainActivity a, int button, String title) {
		a.findViewById(button).performClick();
		idle();
		if (title != null) {
			assertEquals(title, dialogText().split("\\|")[0]);
			dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	boolean helpOn() {
		return "true".equals(pref("help_status"));
	}

	String label(MainActivity a) {
		return ((android.widget.TextView) a.findViewById(R.id.txt_sos)).getText().toString();
	}

	String text(int id) {
		return app.getString(id);
	}

	LocationManager location() {
		return (LocationManager) app.getSystemService(LocationManager.class);
	}

	/** The device's GPS reports a fix. */
	void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf(location()).simulateLocation(fix);
		idle();
	}

	List<Intent> startedAll() {
		List<Intent> all = new ArrayList<>();
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			all.add(i);
		}
		return all;
	}
}
