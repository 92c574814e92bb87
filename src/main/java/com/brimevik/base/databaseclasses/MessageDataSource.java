package com.brimevik.base.databaseclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brimevik.base.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Call open() before any query or insert; only updateMessage reopens by itself when db is null.
 */
public class MessageDataSource {
	// Database fields
	private SQLiteDatabase db;
	private SQLiteHelper dbHelper;
	
	// Table info
	public static final String TABLE_PIXE_MESSAGES = "pixeMessages";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PIXE_IMAGE_ID = "pixeImageId";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_PIXE_USER_ID = "pixeUserId";
	public static final String COLUMN_DEVICE_ID = "deviceId";
	public static final String COLUMN_PIXE_ASSET_ID = "pixeAssetId";
	public static final String COLUMN_SOCIAL_NETWORK = "socialNetwork";
	public static final String COLUMN_SOCIAL_NETWORK_ID = "socialNetworkId";
	public static final String COLUMN_LICENSE_KEY = "licenseKey";
	public static final String COLUMN_UPLOAD_IN_PROGRESS = "uploadInProgress";
	public static final String COLUMN_CUSTOM_MESSAGE = "customMessage";
	
	// Tmp database for use when upgrading
	public static final String TABLE_PIXE_MESSAGES_TMP = TABLE_PIXE_MESSAGES
			+ "Tmp";

	// Support table creation
	public static final String TABLE_CREATE = "create table "
			+ TABLE_PIXE_MESSAGES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PIXE_IMAGE_ID
			+ " text not null, " + COLUMN_LICENSE_KEY + " text not null, "
			+ COLUMN_PIXE_USER_ID + " text, " + COLUMN_STATUS
			+ " integer, " + COLUMN_DEVICE_ID 
			+ " text, " + COLUMN_PIXE_ASSET_ID 
			+ " text, " + COLUMN_SOCIAL_NETWORK 
			+ " text, " + COLUMN_SOCIAL_NETWORK_ID 
			+ " text, " + COLUMN_UPLOAD_IN_PROGRESS 
			+ " integer, " + COLUMN_CUSTOM_MESSAGE 
			+ " text);";

	/**
	 * Same layout as the main table without customMessage, so rows can be copied here while the
	 * main table is rebuilt during an upgrade.
	 */
	public static final String TABLE_CREATE_TMP = "create table " 
			+ TABLE_PIXE_MESSAGES_TMP + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PIXE_IMAGE_ID
            + " text not null, " + COLUMN_LICENSE_KEY + " text not null, "
            + COLUMN_PIXE_USER_ID + " text, " + COLUMN_STATUS
            + " integer, " + COLUMN_DEVICE_ID 
            + " text, " + COLUMN_PIXE_ASSET_ID 
            + " text, " + COLUMN_SOCIAL_NETWORK 
            + " text, " + COLUMN_SOCIAL_NETWORK_ID 
            + " text, " + COLUMN_UPLOAD_IN_PROGRESS 
            +  " integer);";
	
	// support table drops for upgrading
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_PIXE_MESSAGES;
	// drop of the temp table used during upgrades
	public static final String TABLE_DROP_TMP = "DROP TABLE IF EXISTS "
			+ TABLE_PIXE_MESSAGES_TMP;

	// Column containers
	public static final String[] ALL_COLUMNS = { COLUMN_ID,
			COLUMN_PIXE_IMAGE_ID, COLUMN_STATUS, COLUMN_PIXE_USER_ID,
			COLUMN_DEVICE_ID, COLUMN_PIXE_ASSET_ID, COLUMN_SOCIAL_NETWORK,
			COLUMN_SOCIAL_NETWORK_ID, COLUMN_LICENSE_KEY, 
			COLUMN_UPLOAD_IN_PROGRESS, COLUMN_CUSTOM_MESSAGE };
	
	//Columns container for the tmp table (no custom message column)
	public static final String[] ALL_COLUMNS_TMP = {
		COLUMN_ID, COLUMN_PIXE_IMAGE_ID, COLUMN_STATUS, COLUMN_PIXE_USER_ID,
        COLUMN_DEVICE_ID, COLUMN_PIXE_ASSET_ID, COLUMN_SOCIAL_NETWORK,
        COLUMN_SOCIAL_NETWORK_ID, COLUMN_LICENSE_KEY,
		COLUMN_UPLOAD_IN_PROGRESS
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 */

	public MessageDataSource(Context context) {
		dbHelper = new SQLiteHelper(context);
	}

	/**
	 * open database - needs to be called before you use
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * close db - needs to be called when done working in the db class
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * createMessage
	 * 
	 * @description creates and returns a new Message for the given image
	 * @return
	 */
	public Message createMessage(long pixeImageId) {
		// Add the intial values
		ContentValues values = new ContentValues();
		// pixeImageId is a long put into a text column; the image-id query below compares it with
		// an unquoted number and relies on SQLite type affinity to match.
		values.put(COLUMN_PIXE_IMAGE_ID, pixeImageId);
		// Booleans are stored as 0/1 integers; status and uploadInProgress are read back as true
		// only when exactly 1.
		values.put(COLUMN_STATUS, false);
		values.put(COLUMN_PIXE_USER_ID, "");
		values.put(COLUMN_DEVICE_ID, "");
		values.put(COLUMN_PIXE_ASSET_ID, "");
		// socialNetwork is a text column, so false is stored under text affinity and read back
		// with getString.
		values.put(COLUMN_SOCIAL_NETWORK, false);
		values.put(COLUMN_SOCIAL_NETWORK_ID, "");
		// The license key must be non-null for the not-null constraint, so an empty string stands
		// in until updateMessage sets it.
		values.put(COLUMN_LICENSE_KEY, "");
		values.put(COLUMN_UPLOAD_IN_PROGRESS, false);
		values.put(COLUMN_CUSTOM_MESSAGE, "");
		
		// Insert the message into the db
		long insertId = db.insert(TABLE_PIXE_MESSAGES, null, values);
		Message newImage = null;

		// A failed insert gives an id of -1, which matches no row; the exception is caught and
		// null is returned.
		// get the message just inserted for the return; the cursor is closed whatever happens
		try (Cursor cursor = db.query(TABLE_PIXE_MESSAGES, ALL_COLUMNS,
					COLUMN_ID + " = " + insertId, null, null, null, null)) {
			cursor.moveToFirst();
			newImage = cursorToMessage(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newImage;
	}

	/**
	 * @Descripton Get record by id (returns a message holding only the id
	 *             if the record doesn't exist, null if the query fails)
	 * @param id
	 *            long
	 * @return Message
	 */
	public Message getMessageById(long id) {
		Message pixe = null;
		Message pixTemp = new Message();
		pixTemp.setId(id);
		
		// base query
		String default_get = "SELECT * FROM ";
		default_get += TABLE_PIXE_MESSAGES;
		
		// filter by id
		String where = "WHERE " + COLUMN_ID + " = " + id;
		
		// get record
		Cursor cursor = db.rawQuery(default_get +" "+ where, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Ids are unique, so the loop reads at most one row.
				do {
					pixe = cursorToMessage(cursor);
				} while (cursor.moveToNext());
			} else {
				// A missing row returns a Message with only the id set, so callers cannot tell it
				// apart from an empty record by null.
				pixe = pixTemp;
			}
			cursor.close();
		}
		
		return pixe;
	}

	/**
	 * @Desription Returns the given message unchanged
	 * @param pixe
	 *            Message
	 * @return Message
	 */
	public Message getMessage(Message pixe) {
		return pixe;
	}	

	/**
	 * getQueuedMessagesByPixeImage
	 * 
	 * @description retrieves the unsent messages of an image that have no
	 * asset id and are not being uploaded.
	 * @param pixeImageId
	 * @return
	 */
	public List<Message> getQueuedMessagesByPixeImage(long pixeImageId) {
		List<Message> messages = new ArrayList<Message>();
		Message message;

		// The queue holds unsent rows with an empty asset id that are not being uploaded; rows
		// with an asset id go to getQueuedMessageUploads.
		Cursor cursor = db.query(TABLE_PIXE_MESSAGES, ALL_COLUMNS,
				COLUMN_PIXE_IMAGE_ID + " = " + pixeImageId + " AND "
						+ COLUMN_STATUS + " = 0 AND " + COLUMN_PIXE_ASSET_ID
						+ " = '' AND " + COLUMN_UPLOAD_IN_PROGRESS + " = 0",
				null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					message = cursorToMessage(cursor);
					messages.add(message);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messages;
	}

	/**
	 * deletePixeMessage
	 * 
	 * @param message
	 *            Message
	 */
	public void deletePixeMessage(Message message) {
		long id = message.getId();
		// Deletes by id only; a Message whose id was never set deletes nothing unless a row has
		// that id.
		db.delete(TABLE_PIXE_MESSAGES, COLUMN_ID + " = " + id, null);
	}

	/**
	 * updateMessage
	 */
	public void updateMessage(ContentValues values, String where,
			String[] whereArgs) {
		try {
			// Lazily opens so updates work even if the caller skipped open() or closed it since.
			if (db == null || !db.isOpen()) {
				open();
			}
			db.update(TABLE_PIXE_MESSAGES, values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * updateMessage
	 * 
	 * @description Update Pixe Message object with a SQLiteDatabase call
	 * @param message
	 *            Pixe Message to be updated
	 */
	public void updateMessage(Message message) {
		long id = message.getId();

		// Set values for updating
		ContentValues values = new ContentValues();
		// Writing the id back to its own row keeps it unchanged.
		values.put(COLUMN_ID, message.getId());
		values.put(COLUMN_LICENSE_KEY, message.getLicenseKey());
		values.put(COLUMN_PIXE_ASSET_ID, message.getPixeAssetId());
		values.put(COLUMN_PIXE_USER_ID, message.getPixeUserId());
		values.put(COLUMN_SOCIAL_NETWORK, message.getSocialNetwork());
		values.put(COLUMN_SOCIAL_NETWORK_ID, message.getSocialNetworkId());
		values.put(COLUMN_PIXE_IMAGE_ID, message.getPixeImageId());
		values.put(COLUMN_STATUS, message.getStatus());
		// Every column is overwritten, so a Message loaded from an older row must be complete
		// before this call.
		values.put(COLUMN_UPLOAD_IN_PROGRESS, message.isUploadInProgress());
		values.put(COLUMN_CUSTOM_MESSAGE, message.getCustomMessage());

		updateMessage(values, COLUMN_ID + " = " + id, null);
	}

	/**
	 * setMessageSentStatus
	 * 
	 * @param messageId
	 * @param sentStatus
	 */
	public void setMessageSentStatus(long messageId, boolean sentStatus) {
		ContentValues values = new ContentValues();
		
		// Stored as 0/1 to match the "status = 0" filters in the queue queries.
		if (sentStatus == false){
			values.put(COLUMN_STATUS, 0);
		} else {
			values.put(COLUMN_STATUS, 1);
		}

		updateMessage(values, COLUMN_ID + " = " + messageId, null);
	}

	/**
	 * cursorToMessage
	 * 
	 * @description ** PRIVATE ** conducts a transfor over to a Pixe message
	 *              object
	 * @param cursor
	 *            Cursor
	 * @return Message
	 */
	private Message cursorToMessage(Cursor cursor) {
		Message message = new Message();

		message.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		message.setLicenseKey(cursor
				.getString(cursor.getColumnIndex(COLUMN_LICENSE_KEY)));
		message.setPixeAssetId(cursor.getString(cursor
				.getColumnIndex(COLUMN_PIXE_ASSET_ID)));
		message.setPixeImageId(cursor.getLong(cursor
				.getColumnIndex(COLUMN_PIXE_IMAGE_ID)));
		message.setPixeUserId(cursor.getString(cursor.getColumnIndex(COLUMN_PIXE_USER_ID)));
		message.setSocialNetwork(cursor.getString(cursor
				.getColumnIndex(COLUMN_SOCIAL_NETWORK)));
		message.setSocialNetworkId(cursor.getString(cursor
				.getColumnIndex(COLUMN_SOCIAL_NETWORK_ID)));
		
		int temp = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
		// Any value other than 1, including NULL read as 0, counts as false.
		boolean status = (temp == 1)? true: false;
		message.setStatus(status);

		temp = cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_IN_PROGRESS));
		boolean inProgress = (temp == 1)? true: false;
		message.setUploadInProgress(inProgress);
		// customMessage is read here, so a cursor over the tmp table (no such column) gives index
		// -1 and fails.
		message.setCustomMessage(cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_MESSAGE)));
		
		return message;
	}
	
	/**
	 * getQueuedMessageUploads
	 * @description retrieve all unsent messages that have an asset id and
	 * are not being uploaded
	 * @return
	 */
	public List<Message> getQueuedMessageUploads() {
		List<Message> messages = new ArrayList<Message>();

		Message message;
		
		//where clause
		String where = COLUMN_STATUS + " = 0 AND " +
						COLUMN_PIXE_ASSET_ID + " != '' AND " +
						COLUMN_UPLOAD_IN_PROGRESS + " = 0";

		Cursor cursor = db.query(TABLE_PIXE_MESSAGES, ALL_COLUMNS,
				where, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					message = cursorToMessage(cursor);
					messages.add(message);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return messages;
	}
}
