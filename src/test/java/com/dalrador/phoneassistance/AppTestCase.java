/*
 * Shared Robolectric base for the app's tests. Before each test it starts a fresh local server and
 * points the JVM HTTP proxy properties at it. It also gives the telephony shadow a fixed IMEI and
 * IMSI with a ready SIM, and registers in-memory SMS and contacts providers under their real
 * authorities. Every SMS the app sends goes into RecordingSmsManager's static list, which is
 * cleared first. Helpers read and write preferences, toasts, dialogs and started activities, and
 * waitFor lets a test wait for work that background threads post to the main looper.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dalrador.phoneassistance.manager.ServerServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/** A device with a SIM and a connected network, the vendor server behind the JVM proxy, and an SMS store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.RecordingSmsManager.class)
public abstract class AppTestCase {
	/**
	 * Fixed identities that the telephony shadow reports; registeredUser stores the same values,
	 * so checks that compare them match.
	 */
	protected static final String IMEI = "860000000000001";
	protected static final String IMSI = "460001234567890";
	protected static final String LOCAL = "13912345678";

	/**
	 * Created anew before each test and stopped after it.
	 */
	protected VendorServer server;
	protected Application app;

	@Before
	public void setUpDevice() {
		server = new VendorServer();
		// HttpURLConnection follows these system properties, so any http URL the app builds
		// reaches the local server, whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// SENT is static, so it must be emptied before each test; otherwise messages from earlier
		// tests would show up.
		RecordingSmsManager.SENT.clear();
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		// Every data source reports a duration of 1000 ms and no preparation delay, so any sound
		// the app plays can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServerServiceManager.getInstance().setNetworkState(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void setOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// Clearing the active network and both typed networks makes getActiveNetworkInfo return
		// null, which PhoneUtil.isNetWorkConnected treats as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/**
	 * Picks the typed put method from the value's class; any other value, null included, is stored
	 * as a string. A null string removes the key, which is how tests clear sos_num1.
	 */
	protected void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit is synchronous, so the app sees the value as soon as this returns.
		editor.commit();
	}

	protected String pref(String key) {
		// Reads through getAll, so booleans and numbers come back as their toString (true becomes
		// "true"); a missing key gives null.
		Object value = PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key);
		return value == null ? null : value.toString();
	}

	/** A registered, verified user with one SOS number, as the first screen leaves it. */
	protected void registeredUser() {
		prefs("local_number", LOCAL);
		prefs("ack_local_number_status", true);
		prefs("imei", IMEI);
		prefs("imsi", IMSI);
		prefs("sos_num1", "13800000001");
	}

	/** Runs the main looper until the condition holds, letting background threads post to it. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// A limit of 40 seconds; each pass idles the main looper, checks the condition, then
		// sleeps 20 ms so background threads can make progress.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			// Runs every task already posted to the main looper, including those posted by
			// background threads since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which also ends the loop.
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected boolean toastShown(String text) {
		return ShadowToast.showedToast(text);
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogText() {
		AlertDialog dialog = dialog();
		if (dialog == null) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		// Joins the title and the message with a bar, as in "温馨提示|当前网络不可用,请检查网络配置"; a dialog with
		// no message view gives "title|".
		return shadowOf(dialog).getTitle() + "|" + (message == null ? "" : message.getText());
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected void inbox(String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	/** A contact with these numbers in the device's contacts; returns the contact picker's answer for it. */
	protected Intent contact(long id, String name, String... numbers) {
		// One phones row for each number, all with the same contact id and name, as a contact with
		// several numbers would have.
		for (String number : numbers) {
			ContentValues values = new ContentValues();
			values.put("contact_id", id);
			values.put("display_name", name);
			values.put(Phone.NUMBER, number);
			app.getContentResolver().insert(Phone.CONTENT_URI, values);
		}
		// The data URI is the contacts URI with the id appended, the form that ContactsStore.query
		// recognizes by its first path segment.
		return new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
	}

	protected static List<String> sentTo(String number) {
		List<String> texts = new ArrayList<>();
		// Keeps send order; a multipart message counts as one entry with its parts joined.
		for (String[] sms : RecordingSmsManager.SENT) {
			if (sms[0].equals(number)) {
				texts.add(sms[1]);
			}
		}
		return texts;
	}

	/** Keeps every SMS the app sends, as {number, text}. */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		/**
		 * A CopyOnWriteArrayList because SMS can be sent from background threads while the test
		 * thread reads the list.
		 */
		static final List<String[]> SENT = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void sendTextMessage(String destination, String sc, String text, android.app.PendingIntent sent,
				android.app.PendingIntent delivered) {
			// Stores the destination exactly as given; sentTo compares by string equality, so
			// "+86" numbers and bare numbers count as different numbers.
			SENT.add(new String[] { destination, text });
			super.sendTextMessage(destination, sc, text, sent, delivered);
		}

		/** The device's SMS service splits long texts (Robolectric has none): 160 chars, or 70 beyond ASCII. */
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// A text whose chars are all below 128 splits every 160 chars, any other every 70. For
			// example, 200 ASCII chars give parts of 160 and 40, and 100 Chinese chars give 70 and
			// 30. An empty text gives no parts, so PhoneUtil.sendMessage takes its single-message
			// branch.
			int size = text.chars().allMatch(c -> c < 128) ? 160 : 70;
			ArrayList<String> parts = new ArrayList<>();
			for (int i = 0; i < text.length(); i += size) {
				parts.add(text.substring(i, Math.min(text.length(), i + size)));
			}
			return parts;
		}

		@Implementation
		@Override
		protected void sendMultipartTextMessage(String destination, String sc, ArrayList<String> parts,
				ArrayList<android.app.PendingIntent> sent, ArrayList<android.app.PendingIntent> delivered) {
			// Joins the parts again, so a long message is recorded as the one text the app passed
			// in.
			SENT.add(new String[] { destination, String.join("", parts) });
			super.sendMultipartTextMessage(destination, sc, parts, sent, delivered);
		}
	}

	/** The device's contacts: a contact's row (contacts/ID) and its numbers (data/phones). */
	public static class ContactsStore extends SmsStore {
		/**
		 * Reuses SmsStore's mDb and its getType, delete and update, which change nothing; this
		 * onCreate makes a phones table instead of sms. Its column data1 is the name Phone.NUMBER
		 * stands for, so numbers inserted by contact() land in it.
		 */
		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A contacts/ID URI yields at most one row, with _id, display_name and
			// has_phone_number fixed at 1. Every other URI queries phones with the caller's own
			// projection, selection and sort.
			if ("contacts".equals(uri.getPathSegments().get(0))) {
				return mDb.rawQuery("SELECT contact_id AS _id, display_name, 1 AS has_phone_number FROM phones"
						+ " WHERE contact_id = ? LIMIT 1", new String[] { uri.getLastPathSegment() });
			}
			return mDb.query("phones", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert goes into phones whatever the URI, and the given URI is returned, not a
			// row URI.
			mDb.insert("phones", null, values);
			return uri;
		}
	}

	/** The device's SMS store: content://sms/inbox and content://sms/sent. */
	public static class SmsStore extends ContentProvider {
		SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			// box holds the last path segment of the insert URI, such as inbox or sent.
			mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, box TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> all = new ArrayList<>();
			all.add(uri.getLastPathSegment());
			if (args != null) {
				all.addAll(List.of(args));
			}
			String where = "box = ?" + (selection == null ? "" : " and (" + selection + ")");
			return mDb.query("sms", projection, where, all.toArray(new String[0]), null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("box", uri.getLastPathSegment());
			return ContentUris.withAppendedId(uri, mDb.insert("sms", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Changes nothing and reports zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
