/*
 * Keeps pending work in one SQLite file until it has been sent again: write-back tasks as JSON
 * text under pk_id, reversal records spread over text columns, and cash request bodies under an
 * autoincrement id. Callers store a record, read each kind back as a JSONArray, and delete each
 * record by its key once it is sent. Storing a write-back task also removes the reversal with the
 * same pk_id. Reads and writes run under the lock of the helper that getInstance currently hands
 * out.
 */
package com.meldavo.smartpos.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What must survive a lost connection or a restart until it is sent again: write-back tasks,
 * reversals, and cash transactions (in the environment's table).
 */
public class CacheDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "smartpos_sdk_cache.db";
	private static final String BATCH_TABLE = "batch_task_table";
	private static final String CHONG_ZHENG_TABLE = "chong_zheng_table";
	/**
	 * pk_id comes first because onCreate makes it the primary key and types the rest as TEXT from
	 * index 1 on. insertChongZhengData and selectAllChongZhengStack pair each column with the key
	 * at the same index, so both arrays must keep one order and one length.
	 */
	private static final String[] CHONG_ZHENG_COLUMNS = { "pk_id", "trans_type", "trans_date",
			"payment_id", "req_8583", "res_8583", "merch_no", "term_no", "misc", "pay_key_index" };
	/** The keys that saveChongZhengData puts, in the order of CHONG_ZHENG_COLUMNS. */
	private static final String[] CHONG_ZHENG_KEYS = { "pk_id", "transType", "transDate",
			"paymentId", "req8583", "res8583", "mMerchId", "mTermId", "misc", "keyIndex" };

	private static CacheDB cacheDB;
	/**
	 * Chooses which of the two cash tables that onCreate makes is used. It is read on every cash
	 * call, so a switch applies from the next call on and leaves the other table's rows as they
	 * are.
	 */
	private static String cashTransTableName = "cash_trans_data_table_prod";

	private final Context context;

	private CacheDB(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	/**
	 * One database a process: a new application context opens its own.
	 */
	public static synchronized CacheDB getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (cacheDB == null || cacheDB.context != appContext) {
			if (cacheDB != null) {
				// The old helper is closed before it is replaced, so its open database does not
				// outlive it.
				cacheDB.close();
			}
			cacheDB = new CacheDB(appContext);
		}
		return cacheDB;
	}

	public static synchronized void setCashTransTableName(String tableName) {
		cashTransTableName = tableName;
	}

	private static synchronized String getCashTransTableName() {
		return cashTransTableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + BATCH_TABLE + " (pk_id TEXT PRIMARY KEY, data TEXT NOT NULL)");
		StringBuilder columns = new StringBuilder("pk_id TEXT PRIMARY KEY");
		for (int i = 1; i < CHONG_ZHENG_COLUMNS.length; i++) {
			columns.append(", ").append(CHONG_ZHENG_COLUMNS[i]).append(" TEXT");
		}
		db.execSQL("CREATE TABLE " + CHONG_ZHENG_TABLE + " (" + columns + ")");
		for (String table : new String[] { "cash_trans_data_table_prod", "cash_trans_data_table_test" }) {
			db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only one
	}

	/**
	 * Stores (or replaces) a write-back task. Its sale now has its reply, so the reversal record
	 * of the same pk_id goes.
	 */
	public synchronized void insertBatchTask(JSONObject task) {
		SQLiteDatabase db = getWritableDatabase();
		String pkId = task.optString("pk_id");
		ContentValues values = new ContentValues();
		values.put("pk_id", pkId);
		values.put("data", task.toString());
		db.beginTransaction();
		try {
			// A second task with the same pk_id replaces the first instead of failing.
			db.insertWithOnConflict(BATCH_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// Runs in one transaction with the insert: if either call throws, endTransaction rolls
			// both back, so a task is never stored with its reversal left behind.
			db.delete(CHONG_ZHENG_TABLE, "pk_id = ?", new String[] { pkId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized JSONArray selectAllBatchStack() {
		JSONArray tasks = new JSONArray();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM " + BATCH_TABLE, null);
		try {
			while (cursor.moveToNext()) {
				tasks.put(new JSONObject(cursor.getString(0)));
			}
		} catch (JSONException e) {
			// A row whose data is not valid JSON ends the loop; the tasks read before it are still
			// returned and the rest are skipped.
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return tasks;
	}

	public synchronized void deleteBatchTaskByPKId(String pkId) {
		getWritableDatabase().delete(BATCH_TABLE, "pk_id = ?", new String[] { pkId });
	}

	public synchronized void insertChongZhengData(JSONObject chongZheng) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < CHONG_ZHENG_COLUMNS.length; i++) {
			// optString turns a missing key into an empty string, so every column gets a value.
			// REPLACE then overwrites an earlier record with the same pk_id.
			values.put(CHONG_ZHENG_COLUMNS[i], chongZheng.optString(CHONG_ZHENG_KEYS[i]));
		}
		getWritableDatabase().insertWithOnConflict(CHONG_ZHENG_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The stored reversals, under their column names.
	 */
	public synchronized JSONArray selectAllChongZhengStack() {
		JSONArray records = new JSONArray();
		Cursor cursor = getReadableDatabase().query(CHONG_ZHENG_TABLE, CHONG_ZHENG_COLUMNS, null, null,
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				JSONObject record = new JSONObject();
				for (int i = 0; i < CHONG_ZHENG_COLUMNS.length; i++) {
					// Values come back under column names, not the keys they were saved from:
					// paymentId returns as payment_id.
					record.put(CHONG_ZHENG_COLUMNS[i], cursor.getString(i));
				}
				records.put(record);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return records;
	}

	public synchronized void deleteChongZhengByPKId(String pkId) {
		getWritableDatabase().delete(CHONG_ZHENG_TABLE, "pk_id = ?", new String[] { pkId });
	}

	/**
	 * Pay and cancel bodies go to the same table with nothing marking which is which, so only the
	 * body tells them apart.
	 */
	public void insertCashPayData(JSONObject requestBody) {
		insertCashData(requestBody);
	}

	public void insertCashCancelData(JSONObject requestBody) {
		insertCashData(requestBody);
	}

	private synchronized void insertCashData(JSONObject requestBody) {
		ContentValues values = new ContentValues();
		values.put("data", requestBody.toString());
		// insert assigns the next AUTOINCREMENT id, which is what selectCashData orders by to
		// return the requests in the order they were stored.
		getWritableDatabase().insert(getCashTransTableName(), null, values);
	}

	/**
	 * The stored cash requests in the order they were made: objects of id and data, data being
	 * the request body to send again.
	 */
	public synchronized JSONArray selectCashData() {
		JSONArray rows = new JSONArray();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT id, data FROM " + getCashTransTableName() + " ORDER BY id", null);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				row.put("id", cursor.getString(0));
				row.put("data", cursor.getString(1));
				rows.put(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return rows;
	}

	public synchronized void deleteCashDataById(String id) {
		getWritableDatabase().delete(getCashTransTableName(), "id = ?", new String[] { id });
	}
}
