/*
 * Checks two helpers without any screen: ReadInboxSmsThread against rows written to the SMS inbox
 * provider, and WallPaperHelper against real bitmaps. readInbox runs the thread on the test
 * thread, then idles the main looper so the Handler has its messages before the list is returned.
 */
package com.dalrador.phoneassistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrador.phoneassistance.manager.ReadInboxSmsThread;
import com.dalrador.phoneassistance.manager.WallPaperHelper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

public class PlatformRulesTest extends AppTestCase {

	private void sms(String address, int body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		// A body of 0 writes a text with no command; any other value is a string resource written
		// behind a prefix, so the reader must find commands inside a longer body.
		values.put("body", body == 0 ? "你好" : "转发:" + app.getString(body));
		values.put("date", date);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	private List<Bundle> readInbox() {
		List<Bundle> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(MainActivity.MSG_SHOW_CONTROLLED_DIALOG, msg.what);
				got.add((Bundle) msg.obj);
			}
		};
		new ReadInboxSmsThread(app, handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/** The newest inbox SMS holding a request counts; other SMS are ignored; the sender loses +86 and separators. */
	@Test
	public void inboxRequestRule() {
		sms("13700000009", 0, 1000);
		assertTrue(readInbox().isEmpty());
		sms("13700000001", R.string.command_request_for_managed, 2000);
		sms("+86 137-0000-0002", R.string.command_request_for_manager, 3000);
		sms("13700000003", R.string.command_request_for_managed, 2500);
		sms("13700000009", 0, 4000);
		// The newest command SMS is the manager request at 3000 from +86 137-0000-0002. The 4000
		// SMS is newer but holds no command, and the one at 2500 is older. So the result is
		// 13700000002 with is_controlled true.
		Bundle data = readInbox().get(0);
		assertEquals("13700000002", data.getString("number"));
		assertTrue(data.getBoolean("is_controlled"));
		// A managed request at 5000 is now the newest and gives is_controlled false.
		sms("13700000004", R.string.command_request_for_managed, 5000);
		data = readInbox().get(0);
		assertEquals("13700000004", data.getString("number"));
		assertFalse(data.getBoolean("is_controlled"));
	}

	/** The wallpaper store gives back what was inserted, then what replaced it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wallpaperInsertUpdateRead() {
		// The native graphics mode on this test gives the bitmaps real pixels for sameAs to
		// compare.
		WallPaperHelper helper = new WallPaperHelper(app);
		assertNull(helper.getImage());
		Bitmap red = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		long id = helper.insertImage(red);
		assertTrue(helper.getImage().sameAs(red));
		Bitmap blue = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		helper.updateImage((int) id, blue);
		assertTrue(helper.getImage().sameAs(blue));
		// A second helper also reads the update, so it reached storage and was not only kept in
		// the first helper's fields.
		assertTrue(new WallPaperHelper(app).getImage().sameAs(blue));
	}
}
