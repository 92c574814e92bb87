/*
 * Stores and queries image records in the pixeImages SQLite table and maps each row to a
 * PixeImage. The constructor only builds a SQLiteHelper, so open() must run before any method that
 * uses db directly; only the ContentValues form of updatePixeImage reopens the database by itself.
 * New rows start with both sent flags at 0. The queue queries select rows by those flags, and the
 * update methods write them back, so a record stays queued until its flag is stored as 1. Every
 * read goes through cursorToImage, which looks columns up by name.
 */
package com.brimevik.base.databaseclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class PixeImageDataSource {
	// Database fields
	public static final String TABLE_PIXE_IMAGES = "pixeImages";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PIXE_IMAGE = "pixeImage";
	public static final String COLUMN_TO_ADDRESS = "toAddress";
	public static final String COLUMN_IS_SENT = "isSent";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_FACEBOOK_PHOTO_ID = "facebookPhotoId";
	public static final String COLUMN_IS_EMAIL_SENT= "isEmailSent";
	public static final String COLUMN_LICENSE_KEY = "licenseKey";
	public static final String COLUMN_FACEBOOK_ALBUM_ID = "facebookAlbumId";
	public static final String COLUMN_PIXE_PHOTO_ID = "pixePhotoId";

	
	/**
	 * Null until open() runs. close() closes the database through the helper but leaves this field
	 * set, which is why updatePixeImage checks isOpen as well as null.
	 */
	private SQLiteDatabase db;
	private SQLiteHelper dbHelper;
	/**
	 * Projection for every query here. Its order differs from the table's column order, which does
	 * not matter because cursorToImage reads each column by name.
	 */
	public static final String[] ALL_COLUMNS= {
		PixeImageDataSource.COLUMN_ID,
		PixeImageDataSource.COLUMN_PIXE_IMAGE,
		PixeImageDataSource.COLUMN_IS_SENT,
		PixeImageDataSource.COLUMN_TO_ADDRESS,
		PixeImageDataSource.COLUMN_FACEBOOK_PHOTO_ID,
		PixeImageDataSource.COLUMN_MESSAGE,
		PixeImageDataSource.COLUMN_IS_EMAIL_SENT,
		PixeImageDataSource.COLUMN_LICENSE_KEY,
		PixeImageDataSource.COLUMN_FACEBOOK_ALBUM_ID,
		PixeImageDataSource.COLUMN_PIXE_PHOTO_ID,
	};
	
	/**
	 * Same columns as ALL_COLUMNS. SQLiteHelper joins this list into the column list of its INSERT
	 * ... SELECT statements that copy rows between pixeImages and pixeImagesTmp.
	 */
	public static final String[] ALL_COLUMNS_TMP= {
		PixeImageDataSource.COLUMN_ID,
		PixeImageDataSource.COLUMN_PIXE_IMAGE,
		PixeImageDataSource.COLUMN_IS_SENT,
		PixeImageDataSource.COLUMN_TO_ADDRESS,
		PixeImageDataSource.COLUMN_FACEBOOK_PHOTO_ID,
		PixeImageDataSource.COLUMN_MESSAGE,
		PixeImageDataSource.COLUMN_IS_EMAIL_SENT,
		PixeImageDataSource.COLUMN_LICENSE_KEY,
		PixeImageDataSource.COLUMN_FACEBOOK_ALBUM_ID,
		PixeImageDataSource.COLUMN_PIXE_PHOTO_ID,
	};

	public static final String TABLE_PIXE_IMAGES_TMP = "pixeImagesTmp";

	// Database creation sql statement
	public static final String TABLE_CREATE = "create table " + TABLE_PIXE_IMAGES + "("
			+ COLUMN_ID  + " integer primary key autoincrement, " 
			+ COLUMN_PIXE_IMAGE + " text not null, " 
			+ COLUMN_LICENSE_KEY + " text not null,"
			+ COLUMN_FACEBOOK_ALBUM_ID + " text, "
			+ COLUMN_IS_SENT + " integer, "
			+ COLUMN_IS_EMAIL_SENT + " integer, " 
			+ COLUMN_TO_ADDRESS + " text, "
			+ COLUMN_FACEBOOK_PHOTO_ID + " text, "
			+ COLUMN_MESSAGE + " text, "
			+ COLUMN_PIXE_PHOTO_ID + " text" + ");";
	
	/**
	 * Same schema as TABLE_CREATE, under the temporary table name used by SQLiteHelper's backup
	 * and copy steps.
	 */
	public static final String TABLE_CREATE_TMP = "create table " + TABLE_PIXE_IMAGES_TMP + "("
			+ COLUMN_ID  + " integer primary key autoincrement, " 
			+ COLUMN_PIXE_IMAGE + " text not null, " 
			+ COLUMN_LICENSE_KEY + " text not null,"
			+ COLUMN_FACEBOOK_ALBUM_ID + " text, "
			+ COLUMN_IS_SENT + " integer, "
			+ COLUMN_IS_EMAIL_SENT + " integer, " 
			+ COLUMN_TO_ADDRESS + " text, "
			+ COLUMN_FACEBOOK_PHOTO_ID + " text, "
			+ COLUMN_MESSAGE + " text, "
			+ COLUMN_PIXE_PHOTO_ID + " text" + ");";
	
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_PIXE_IMAGES;
	
	public static final String TABLE_DROP_TMP = "DROP TABLE IF EXISTS " + TABLE_PIXE_IMAGES_TMP;

	public PixeImageDataSource(Context context) {
		dbHelper = new SQLiteHelper(context);
	}

	/**
	 * Must be called before createImage, the getters, deletePixeImage and the queue queries,
	 * because they use db without checking it.
	 */
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public PixeImage createImage(String imageUrl) {
		ContentValues values = new ContentValues();
		values.put(PixeImageDataSource.COLUMN_PIXE_IMAGE, imageUrl);
		// ContentValues stores the boolean false, which SQLite keeps as 0, so the new row matches
		// both the upload queue query and the email queue query.
		values.put(PixeImageDataSource.COLUMN_IS_SENT, false);
		values.put(PixeImageDataSource.COLUMN_TO_ADDRESS, "");
		values.put(PixeImageDataSource.COLUMN_FACEBOOK_PHOTO_ID, "");
		values.put(PixeImageDataSource.COLUMN_MESSAGE, "");
		values.put(PixeImageDataSource.COLUMN_IS_EMAIL_SENT, false);
		// licenseKey is declared not null in the table, so the insert depends on this setting
		// being present.
		String licenseKey = AppSettings.getStringSettingAttribute("license_key");
		values.put(PixeImageDataSource.COLUMN_LICENSE_KEY, licenseKey);
		values.put(PixeImageDataSource.COLUMN_FACEBOOK_ALBUM_ID, "");
		values.put(PixeImageDataSource.COLUMN_PIXE_PHOTO_ID, "");
		

		long insertId = db.insert(PixeImageDataSource.TABLE_PIXE_IMAGES, null,
				values);
		// Reads the row back by the id that insert returned, so the caller gets the assigned _id
		// and the values exactly as they were stored.
		Cursor cursor = db.query(PixeImageDataSource.TABLE_PIXE_IMAGES, PixeImageDataSource.ALL_COLUMNS,
				PixeImageDataSource.COLUMN_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		PixeImage newImage = cursorToImage(cursor);
		cursor.close();
		return newImage;
	}
	
	/**
	 * Returns the last matching row as a PixeImage. When no row has this id, the result is still
	 * the new PixeImage with only the id set rather than null; null comes back only if rawQuery
	 * returns no cursor.
	 */
	public PixeImage getPixeImageById(long imageId){
		PixeImage pixeImage = null;
		pixeImage = new PixeImage();
		pixeImage.setId(imageId);
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ");
		sqlBuilder.append(PixeImageDataSource.TABLE_PIXE_IMAGES);
		sqlBuilder.append(" ");
		sqlBuilder.append("WHERE ");
		sqlBuilder.append(PixeImageDataSource.COLUMN_ID);
		sqlBuilder.append(" = ");
		sqlBuilder.append(imageId);
		
		
		Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
		
		if (cursor != null ) {
			if  (cursor.moveToFirst()) {
				do {
					pixeImage = cursorToImage(cursor);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			pixeImage = null;
		}
		
		return pixeImage;
	}
	
	public PixeImage getPixeImageByPath(String imagePath){
		PixeImage pixeImage = null;
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ");
		sqlBuilder.append(PixeImageDataSource.TABLE_PIXE_IMAGES);
		sqlBuilder.append(" ");
		sqlBuilder.append("WHERE ");
		sqlBuilder.append(PixeImageDataSource.COLUMN_PIXE_IMAGE);
		sqlBuilder.append(" = ");
		// sqlEscapeString wraps the path in quotes and doubles any inner quote, so a'b becomes
		// 'a''b'. A null path gives "= NULL", which SQL never treats as true, so the method then
		// returns null.
		sqlBuilder.append(imagePath == null ? "NULL" : DatabaseUtils.sqlEscapeString(imagePath));
		
		
		Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
		
		if (cursor != null ) {
			// If several rows share the path, the loop keeps the last one.
			if  (cursor.moveToFirst()) {
				do {
					pixeImage = cursorToImage(cursor);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return pixeImage;
	}

	/**
	 * Deletes by id only; the path is used just in the log line.
	 */
	public void deletePixeImage(PixeImage pixeImage) {
		long id = pixeImage.getId();
		Log.d(PixeImageDataSource.class.getName(), "Pixe Image deleted with id: " + id + ", and path: " + pixeImage.getImagePath());
		db.delete(PixeImageDataSource.TABLE_PIXE_IMAGES, PixeImageDataSource.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Opens the database if open() was never called or it was closed since. Any failure is only logged and not rethrown,
	 * so callers cannot tell whether a row changed.
	 */
	public void updatePixeImage(ContentValues values, String selection, String[] selectionArgs) {
		try {
			if (db == null || !db.isOpen()) {
				open();
			}
			
			db.update(PixeImageDataSource.TABLE_PIXE_IMAGES, values, selection, selectionArgs);
		} catch (Exception e) {
			Log.e(PixeImageDataSource.class.getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Writes every column except _id from the object, so any field left null on it overwrites the
	 * stored value. A null license key breaks the not-null rule, and the called overload only logs
	 * that failure.
	 */
	public void updatePixeImage(PixeImage pixeImage) {
		long id = pixeImage.getId();
		ContentValues values = new ContentValues();
		values.put(PixeImageDataSource.COLUMN_TO_ADDRESS, pixeImage.getToAddress());
		values.put(PixeImageDataSource.COLUMN_IS_SENT, pixeImage.isSent());
		values.put(PixeImageDataSource.COLUMN_FACEBOOK_PHOTO_ID, pixeImage.getFacebookPhotoId());
		values.put(PixeImageDataSource.COLUMN_MESSAGE, pixeImage.getMessage());
		values.put(PixeImageDataSource.COLUMN_PIXE_IMAGE, pixeImage.getImagePath());
		values.put(PixeImageDataSource.COLUMN_IS_EMAIL_SENT, pixeImage.isEmailSent());
		values.put(PixeImageDataSource.COLUMN_LICENSE_KEY, pixeImage.getLicenseKey());
		values.put(PixeImageDataSource.COLUMN_FACEBOOK_ALBUM_ID, pixeImage.getFacebookAlbumId());
		values.put(PixeImageDataSource.COLUMN_PIXE_PHOTO_ID, pixeImage.getPixeAssetId());
		// The id is a long, so the selection is built inline and selectionArgs is null.
		updatePixeImage(values, PixeImageDataSource.COLUMN_ID + " = " + id, null);
	}
	
	public void setImageSentStatus(long id,boolean status){
		ContentValues values = new ContentValues();
		// Writes 1 for true and 0 for false. Only isSent changes, so the email flag keeps its
		// value.
		if(status == false) {
			values.put(PixeImageDataSource.COLUMN_IS_SENT, 0);
		} else {
			values.put(PixeImageDataSource.COLUMN_IS_SENT, 1);
		}
		updatePixeImage(values, PixeImageDataSource.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Reads columns by name through getColumnIndex, so any projection that holds all ten columns
	 * works in any order. The cursor must already be on a row. Both sent flags are passed on as
	 * ints.
	 */
	private PixeImage cursorToImage(Cursor cursor) {
		PixeImage pixeImage = new PixeImage();
		
		pixeImage.setId(cursor.getLong(cursor.getColumnIndex(PixeImageDataSource.COLUMN_ID)));
		pixeImage.setImagePath(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_PIXE_IMAGE)));
		pixeImage.setToAddress(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_TO_ADDRESS)));
		pixeImage.setSent(cursor.getInt(cursor.getColumnIndex(PixeImageDataSource.COLUMN_IS_SENT)));		
		pixeImage.setEmailSent(cursor.getInt(cursor.getColumnIndex(PixeImageDataSource.COLUMN_IS_EMAIL_SENT)));
		pixeImage.setFacebookPhotoId(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_FACEBOOK_PHOTO_ID)));
		pixeImage.setMessage(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_MESSAGE)));
		pixeImage.setLicenseKey(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_LICENSE_KEY)));
		pixeImage.setFacebookAlbumId(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_FACEBOOK_ALBUM_ID)));
		pixeImage.setPixeAssetId(cursor.getString(cursor.getColumnIndex(PixeImageDataSource.COLUMN_PIXE_PHOTO_ID)));
		
		return pixeImage;
	}
		
	/**
	 * Returns rows that still owe either step. For example, a row with isSent 1 and isEmailSent 0
	 * is returned here and by getQueuedImageEmails, but not by getQueuedImageUploads. A flag
	 * stored as NULL matches neither "= 0" test.
	 */
	public List<PixeImage> getQueuedImages() {
		List<PixeImage> pixeImagesList = new ArrayList<PixeImage>();

		StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder.append(COLUMN_IS_SENT);
		selectionBuilder.append(" = 0 OR ");
		selectionBuilder.append(COLUMN_IS_EMAIL_SENT);
		selectionBuilder.append(" = 0");
		
		Cursor cursor = db.query(PixeImageDataSource.TABLE_PIXE_IMAGES,
				PixeImageDataSource.ALL_COLUMNS, selectionBuilder.toString(), null, null, null, null);

		// An empty result leaves the list empty rather than null.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				PixeImage pixeImage = cursorToImage(cursor);
				pixeImagesList.add(pixeImage);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return pixeImagesList;
	}
	
	public List<PixeImage> getQueuedImageUploads() {
		List<PixeImage> pixeImagesList = new ArrayList<PixeImage>();
		// Selects only rows whose upload flag is 0; the email flag is ignored.
		String selection = PixeImageDataSource.COLUMN_IS_SENT + " = 0";
		
		Cursor cursor = db.query(PixeImageDataSource.TABLE_PIXE_IMAGES,
				PixeImageDataSource.ALL_COLUMNS, selection, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				PixeImage pixeImage = cursorToImage(cursor);
				pixeImagesList.add(pixeImage);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return pixeImagesList;
	}
	
	public List<PixeImage> getQueuedImageEmails() {
		List<PixeImage> pixeImagesList = new ArrayList<PixeImage>();
		// Selects only rows whose email flag is 0, whatever the upload flag is.
		String selection = PixeImageDataSource.COLUMN_IS_EMAIL_SENT + " = 0";
		
		Cursor cursor = db.query(PixeImageDataSource.TABLE_PIXE_IMAGES,
				PixeImageDataSource.ALL_COLUMNS, selection, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				PixeImage pixeImage = cursorToImage(cursor);
				pixeImagesList.add(pixeImage);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return pixeImagesList;
	}
	
}
