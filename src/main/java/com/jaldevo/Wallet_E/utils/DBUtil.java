/*
 * Wraps one on-device SQLite database with two tables: a CONFIG name/value table read by get and
 * written by set, and a JSONOP table holding JSON text and an OP string under an autoincrementing
 * ID. Each query or write method gets the database from the shared DatabaseHelper and runs one
 * statement. The helper creates both tables on first open and seeds CONFIG with a default
 * "AppBean" entry. IDs cross the API as strings: an insert returns the new ID, and getFirstID and
 * getLastID give the ends of the ID range.
 */
package com.jaldevo.Wallet_E.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

public class DBUtil {

	private static final String DATABASE_NAME = "wallete.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; onCreate runs only
	 * when the file does not yet exist.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DB_TRANSACTION_TABLE_NAME = "JSONOP";	
	private static final String DB_TRANSACTION_COL_ID = "ID";
	private static final String DB_TRANSACTION_COL_JSON = "JSON";
	private static final String DB_TRANSACTION_COL_OP = "OP";

	private static final String DB_CONF_TABLE_NAME = "CONFIG";
	private static final String DB_CONF_COL_NAME = "NOME";
	private static final String DB_CONF_COL_VALUE = "VALORE";

	private static final String APP_BEAN_VALUE_DB_PROP_NAME = "AppBean";
	private static final String TAG = "DBManager";

	private DatabaseHelper mOpenHelper;

	public DBUtil(Context context) {
		this.mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns the VALUE stored under conf_name, or null when no row matches; NAME is the primary
	 * key, so at most one row comes back.
	 */
	public String get(String conf_name) {
		String conf_val = null;

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DB_CONF_TABLE_NAME);

		Cursor curs = qb.query(db, new String[] {DB_CONF_COL_VALUE},
				DB_CONF_COL_NAME + "=?", new String[] {
				conf_name 
		}, null, null, null);

		if (curs != null) {
			if (curs.moveToFirst()) {
				conf_val = curs.getString(0);
			}
		}
		if (curs != null) {
			curs.close();
		}
		db.close();
		return conf_val;
	}

	public boolean set(String conf_name, String conf_value) {
		boolean status = false;

		ContentValues values = new ContentValues();
		values.put(DB_CONF_COL_NAME, conf_name);
		values.put(DB_CONF_COL_VALUE, conf_value);

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		// CONFLICT_REPLACE makes set an upsert: an existing row with the same NAME is replaced, so
		// set("AppBean", x) overwrites the seeded default. A result of -1 means the insert failed.
		long res = db.insertWithOnConflict(DB_CONF_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (res != -1)
			status = true;
		db.close();
		return status;
	}
	
	
	/**
	 * Counts by fetching every row and taking the cursor size; an empty table gives 0.
	 */
	public int count(){
		String countQuery = "SELECT  * FROM " + DB_TRANSACTION_TABLE_NAME;
		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		Cursor curs = db.rawQuery(countQuery, null);
		int cnt = curs.getCount();
		curs.close();
		db.close();
		return cnt;
	}
	
	/**
	 * Returns the highest ID as a string, or "0" when the table is empty; AUTOINCREMENT IDs start
	 * at 1, so "0" never names a real row.
	 */
	public String getLastID(){	
		int res=0;
		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT "+DB_TRANSACTION_COL_ID+" FROM " + DB_TRANSACTION_TABLE_NAME+" ORDER BY "+DB_TRANSACTION_COL_ID+" DESC LIMIT 1;", null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					res = cursor.getInt(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		db.close();
		return Integer.toString(res);
	}
	
	/**
	 * Same as getLastID but ascending. IDs can have gaps: rows 1 to 5 with 2 deleted give first 1,
	 * last 5 and count 4, so a caller stepping from first to last must expect missing IDs.
	 */
	public String getFirstID(){	
		int res=0;
		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT "+DB_TRANSACTION_COL_ID+" FROM " + DB_TRANSACTION_TABLE_NAME+" ORDER BY "+DB_TRANSACTION_COL_ID+" ASC LIMIT 1;", null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					res = cursor.getInt(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		db.close();
		return Integer.toString(res);
	}
	
	/**
	 * The string id matches the INTEGER key through the column's affinity, so "5" finds row 5; an
	 * unknown id yields null.
	 */
	public String getJSonbyId(String id) {
		String val = null;

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DB_TRANSACTION_TABLE_NAME);

		Cursor curs = qb.query(db, new String[] {DB_TRANSACTION_COL_JSON},
				DB_TRANSACTION_COL_ID + "=?", new String[] {
				id 
		}, null, null, null);

		if (curs != null) {
			if (curs.moveToFirst()) {
				val = curs.getString(0);
			}
		}
		if (curs != null) {
			curs.close();
		}
		db.close();
		return val;
	}
	
	/**
	 * Reads the OP column the same way getJSonbyId reads JSON; null when no row has that ID.
	 */
	public String getOPbyId(String id) {
		String val = null;

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DB_TRANSACTION_TABLE_NAME);

		Cursor curs = qb.query(db, new String[] {DB_TRANSACTION_COL_OP},
				DB_TRANSACTION_COL_ID + "=?", new String[] {
				id 
		}, null, null, null);

		if (curs != null) {
			if (curs.moveToFirst()) {
				val = curs.getString(0);
			}
		}
		if (curs != null) {
			curs.close();
		}
		db.close();
		return val;
	}
	
	/**
	 * The ID column is left out so AUTOINCREMENT assigns it and never reuses a deleted ID. The new
	 * ID comes back as a string, e.g. "7", and "-1" signals failure.
	 */
	public String setJSonID(String json, String op) {

		ContentValues values = new ContentValues();
		values.put(DB_TRANSACTION_COL_OP, op);
		values.put(DB_TRANSACTION_COL_JSON, json);

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		long res = db.insertWithOnConflict(DB_TRANSACTION_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_ABORT);	 

		db.close();
		return  String.valueOf(res);
	}
	
	/**
	 * Replaces only the JSON column, leaving OP as it was, and returns the count of changed rows:
	 * 1 on a hit, 0 for an unknown ID.
	 */
	public int updateTransaction(String id, String json) {
		
		ContentValues values = new ContentValues();
		values.put(DB_TRANSACTION_COL_JSON, json);

		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		int res = db.update(DB_TRANSACTION_TABLE_NAME, values, DB_TRANSACTION_COL_ID + "=?", new String[] {id});	 
		return  res;
	}
	
	/**
	 * True only when a row with that ID existed and was removed.
	 */
	public boolean deletebyID(String id) {
		SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
		boolean status = false;
		if (db.delete(DB_TRANSACTION_TABLE_NAME, DB_TRANSACTION_COL_ID + "=?", new String[] {
				id
		}) > 0) {
			status = true;
		}
		db.close();
		 
		return status;
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() {
		try {
			this.mOpenHelper.close();
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) {

			// CONFIG is created and seeded before JSONOP within the same onCreate transaction, so
			// a fresh database always contains the AppBean row.
			db.execSQL("CREATE TABLE  "+DB_CONF_TABLE_NAME +" ("+DB_CONF_COL_NAME + " TEXT PRIMARY KEY,"+DB_CONF_COL_VALUE+" TEXT);");

			// A JSON object with a single readAppBean member whose settings are all strings;
			// get("AppBean") returns this text until set replaces it.
			String defaultJson = "{\"readAppBean\":{\"isPinPadMode\":\"true\",\"appState\":\"A\",\"idleTimeOut\":\"60\",\"phoneNumber\":\"0\",\"serialNumber\":\"\",\"terminal_ID\":\"\",\"paltform\":\"\",\"pinStatus\":\"0\",\"pinValue\":\"0000\",\"verifyMerchantLastTimestamp\":\"\",\"MerchantName\":\"\",\"GTCode\":\"\"}}";

			ContentValues values = new ContentValues();
			values.put(DB_CONF_COL_NAME,APP_BEAN_VALUE_DB_PROP_NAME);
			values.put(DB_CONF_COL_VALUE, defaultJson);

			db.insertWithOnConflict(DB_CONF_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_ABORT);
			
			db.execSQL("CREATE TABLE  "+DB_TRANSACTION_TABLE_NAME +" ("+DB_TRANSACTION_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," 
					+DB_TRANSACTION_COL_JSON + " TEXT "+ " , "
					+DB_TRANSACTION_COL_OP+" TEXT"+ " );");  
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
		}
	}
}
