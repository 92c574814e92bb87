/*
 * Opens the pixesnap.sqlite database for the data sources in this package and creates the
 * pixeMessages and pixeImages tables on first use. Raising DATABASE_VERSION makes SQLiteOpenHelper
 * call onUpgrade, which drops both tables and recreates them empty. doTableBackup and copyTmpData
 * form a two-step copy through pixeImagesTmp and pixeMessagesTmp. The first fills the temporary
 * tables from the live ones; the second copies the rows back and drops the temporary tables, so
 * pixeImages and pixeMessages must exist when it runs.
 */
package com.brimevik.base.databaseclasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "pixesnap.sqlite";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file to decide whether
	 * onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 17;
	
	public static final String CONSTANT_SPACE = " ";

	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// customMessage is the last column, and it is the one that pixeMessagesTmp lacks.
		database.execSQL("create table pixeMessages(_id integer primary key autoincrement, pixeImageId text not null, licenseKey text not null, pixeUserId text, status integer, deviceId text, pixeAssetId text, socialNetwork text, socialNetworkId text, uploadInProgress integer, customMessage text);");
		database.execSQL(PixeImageDataSource.TABLE_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// The old version is not checked, so every upgrade loses all stored rows.
		dropTablesAndUpgrade(db);
		
	}

    private void dropTablesAndUpgrade(SQLiteDatabase db) {
		db.execSQL(PixeImageDataSource.TABLE_DROP);
		db.execSQL("DROP TABLE IF EXISTS pixeMessages");
		onCreate(db);
		
	}
    
    private void doTableBackup(SQLiteDatabase db){
    	// Drops any leftover temporary tables first, so each run starts from empty copies.
    	db.execSQL(PixeImageDataSource.TABLE_DROP_TMP);
		db.execSQL("DROP TABLE IF EXISTS pixeMessagesTmp");
		
    	db.execSQL(PixeImageDataSource.TABLE_CREATE_TMP);
    	
    	StringBuilder pixeImages = new StringBuilder();
    	pixeImages.append("INSERT INTO ");
    	pixeImages.append(PixeImageDataSource.TABLE_PIXE_IMAGES_TMP);
    	pixeImages.append(" SELECT ");
    	pixeImages.append(TextUtils.join(",", PixeImageDataSource.ALL_COLUMNS_TMP));
    	pixeImages.append(" FROM ");
    	pixeImages.append(PixeImageDataSource.TABLE_PIXE_IMAGES);
    	
    	db.execSQL(pixeImages.toString());
    	
    	db.execSQL("create table pixeMessagesTmp(_id integer primary key autoincrement, pixeImageId text not null, licenseKey text not null, pixeUserId text, status integer, deviceId text, pixeAssetId text, socialNetwork text, socialNetworkId text, uploadInProgress integer);");
    	
    	StringBuilder pixeMessages = new StringBuilder();
    	pixeMessages.append("INSERT INTO ");
    	pixeMessages.append("pixeMessagesTmp");
    	pixeMessages.append(" SELECT ");
    	pixeMessages.append(TextUtils.join(",", MessageDataSource.ALL_COLUMNS_TMP));
    	pixeMessages.append(" FROM ");
    	pixeMessages.append("pixeMessages");
    	
    	db.execSQL(pixeMessages.toString());
		
	}
    
    private void copyTmpData(SQLiteDatabase db){
    	StringBuilder pixeMessages = new StringBuilder();
    	pixeMessages.append("INSERT INTO ");
    	pixeMessages.append("pixeMessages");
    	pixeMessages.append(" SELECT ");
    	pixeMessages.append(TextUtils.join(",", MessageDataSource.ALL_COLUMNS_TMP));
    	pixeMessages.append(",");
    	// The empty string fills customMessage, the column that pixeMessages has beyond those of
    	// pixeMessagesTmp.
    	pixeMessages.append("''");
    	pixeMessages.append(" FROM ");
    	pixeMessages.append("pixeMessagesTmp");
    	
    	db.execSQL(pixeMessages.toString());
    	
    	StringBuilder pixeImages = new StringBuilder();
    	pixeImages.append("INSERT INTO ");
    	pixeImages.append(PixeImageDataSource.TABLE_PIXE_IMAGES);
    	pixeImages.append(" SELECT ");
    	pixeImages.append(TextUtils.join(",", PixeImageDataSource.ALL_COLUMNS_TMP));
    	pixeImages.append(" FROM ");
    	pixeImages.append(PixeImageDataSource.TABLE_PIXE_IMAGES_TMP);
    	
    	db.execSQL(pixeImages.toString());
    	
		// The temporary tables are dropped only after both copies have run.
		db.execSQL(PixeImageDataSource.TABLE_DROP_TMP);
		db.execSQL("DROP TABLE IF EXISTS pixeMessagesTmp");
    	
    }

}
