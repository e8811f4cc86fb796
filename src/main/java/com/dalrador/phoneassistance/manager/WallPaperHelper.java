/*
 * Stores wallpaper bitmaps as PNG blobs in a one-table SQLite database whose rows carry an
 * autoincrement id. Images are compressed on the way in and decoded on the way out. getImage
 * returns the image with the lowest id, or null when the table is empty.
 */
package com.dalrador.phoneassistance.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

// 墙纸以PNG保存在数据库中
public class WallPaperHelper extends SQLiteOpenHelper {
	private static final String TABLE = "wallpaper";

	public WallPaperHelper(Context context) {
		super(context, "wallpaper.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private ContentValues toValues(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put("image", out.toByteArray());
		return values;
	}

	public long insertImage(Bitmap bitmap) {
		// Returns the new row id, or -1 if the insert fails.
		return getWritableDatabase().insert(TABLE, null, toValues(bitmap));
	}

	public void updateImage(int id, Bitmap bitmap) {
		// Rows are matched by _id; an id with no row changes nothing.
		getWritableDatabase().update(TABLE, toValues(bitmap), "_id = ?", new String[] { String.valueOf(id) });
	}

	public Bitmap getImage() {
		Bitmap bitmap = null;
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "image" }, null, null, null, null,
				"_id", "1");
		if (cursor.moveToFirst()) {
			byte[] data = cursor.getBlob(0);
			// decodeByteArray gives null if the stored bytes cannot be decoded.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		cursor.close();
		return bitmap;
	}
}
