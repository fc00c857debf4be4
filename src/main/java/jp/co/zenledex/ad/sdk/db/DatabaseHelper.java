/*
 * SQLite storage with four tables. app_setting holds at most one row. banner_info holds one row
 * per position id, and each row stores the full banner answer, which is filtered by position on
 * read. banner_tracking and ad_status are append-only logs. Every access opens, uses and closes
 * the database inside the static LOCK, so helpers on different threads take turns. JSONConvertor
 * checks the banner JSON before it is written and converts both JSON kinds back when read.
 */
package jp.co.zenledex.ad.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.co.zenledex.ad.sdk.net.json.JSONConvertor;
import jp.co.zenledex.ad.sdk.objects.AdStatus;
import jp.co.zenledex.ad.sdk.objects.AppSetting;
import jp.co.zenledex.ad.sdk.objects.BannerTracking;
import jp.co.zenledex.ad.sdk.objects.adbanner.AdBannerData;
import jp.co.zenledex.ad.sdk.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local database of the SDK: the app setting, the last banner answer of each position, and the
 * trackings and conversions kept locally. Every value is bound as a parameter.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** Tag logger */
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "zenledex_ad_sdk.db";
	private static final int DATABASE_VERSION = 1;

	/** One lock for every helper: the SDK writes from several threads */
	private static final Object LOCK = new Object();

	public DatabaseHelper(Context context) {
		// The null factory means default cursors; with version 1, onCreate runs only on the first
		// open of a new file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE app_setting (app_code TEXT, user_code TEXT, json TEXT)");
		// position_id as primary key is what lets INSERT OR REPLACE overwrite the row of a
		// position.
		db.execSQL("CREATE TABLE banner_info (position_id INTEGER PRIMARY KEY, user_code TEXT, json TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE banner_tracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_code TEXT, type TEXT, position_id INTEGER, time INTEGER)");
		db.execSQL("CREATE TABLE ad_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_code TEXT, adv_code TEXT, status TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists.
	}

	/**
	 * Replace the stored app setting.
	 *
	 * @param appCode the app code
	 * @param userCode the user code
	 * @param json the "app_setting" object of the server answer
	 */
	public void saveAppSetting(String appCode, String userCode, String json) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			// Delete and insert run under the same lock as the readers, so a reader never sees the
			// table empty in between, and at most one row remains.
			db.execSQL("DELETE FROM app_setting");
			db.execSQL("INSERT INTO app_setting (app_code, user_code, json) VALUES (?, ?, ?)",
					new Object[] { appCode, userCode, json });
			db.close();
		}
	}

	/**
	 * @return the stored app setting, or null when none is stored
	 */
	public AppSetting getAppSetting() {
		synchronized (LOCK) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT app_code, user_code, json FROM app_setting", null);
			AppSetting setting = null;
			try {
				// Only the first row is read; an empty table gives null.
				if (cursor.moveToFirst()) {
					setting = JSONConvertor.toAppSetting(cursor.getString(0), cursor.getString(1),
							new JSONObject(cursor.getString(2)));
				}
			} catch (JSONException e) {
				Utilities.printStackTrace(TAG, e);
			} finally {
				cursor.close();
				db.close();
			}
			return setting;
		}
	}

	/**
	 * Save a link banners answer for each position it holds, with the current time.
	 *
	 * @param json the whole answer
	 * @param userCode the user code
	 */
	public void insertBannerInfo(String json, String userCode) {
		List<AdBannerData> list;
		try {
			// An unreadable or NG answer leaves list null, and nothing is written.
			list = JSONConvertor.toAdBanner(new JSONObject(json));
		} catch (JSONException e) {
			list = null;
		}
		if (list == null) {
			// Rows saved earlier are kept when the new answer cannot be used.
			return;
		}
		// Parsing happens before taking the lock, which keeps the lock short.
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			for (AdBannerData data : list) {
				// The whole answer is stored for each position. For example, an answer holding
				// positions 1 and 2 writes two rows with the same JSON, replacing earlier rows for
				// those ids.
				db.execSQL("INSERT OR REPLACE INTO banner_info (position_id, user_code, json, time) VALUES (?, ?, ?, ?)",
						new Object[] { data.getPositionId(), userCode, json, System.currentTimeMillis() });
			}
			db.close();
		}
	}

	/**
	 * @param positionId the position id
	 * @return the saved banners of the position with the time they were saved, or null
	 */
	public AdBannerData getBannerInfoByPosId(int positionId) {
		String json = null;
		long time = 0;
		// Only the column values are copied under the lock; parsing happens after it is released.
		synchronized (LOCK) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT json, time FROM banner_info WHERE position_id = ?",
					new String[] { String.valueOf(positionId) });
			if (cursor.moveToFirst()) {
				json = cursor.getString(0);
				time = cursor.getLong(1);
			}
			cursor.close();
			db.close();
		}
		if (json == null) {
			// No row is saved for this position.
			return null;
		}
		try {
			// The stored JSON holds every position of that answer, so the matching one is searched
			// for.
			List<AdBannerData> list = JSONConvertor.toAdBanner(new JSONObject(json));
			if (list != null) {
				for (AdBannerData data : list) {
					if (data.getPositionId() == positionId) {
						// The row's time is the moment it was saved, in milliseconds since the
						// epoch.
						data.setTime(time);
						return data;
					}
				}
			}
		} catch (JSONException e) {
			Utilities.printStackTrace(TAG, e);
		}
		// Also null when the position is missing from its stored answer or the answer cannot be
		// read.
		return null;
	}

	/**
	 * Keep a tracking that could not be sent.
	 */
	public void insertBannerTracking(BannerTracking tracking) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			// The autoincrement id keeps the insertion order of kept trackings.
			db.execSQL("INSERT INTO banner_tracking (user_code, type, position_id, time) VALUES (?, ?, ?, ?)",
					new Object[] { tracking.getUserCode(), tracking.getType(), tracking.getPositionId(),
							tracking.getTime() });
			db.close();
		}
	}

	/**
	 * Keep a status (conversion) accepted by the server.
	 */
	public void insertAdStatus(AdStatus status) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			// Appended like trackings, in insertion order.
			db.execSQL("INSERT INTO ad_status (user_code, adv_code, status, time) VALUES (?, ?, ?, ?)",
					new Object[] { status.getUserCode(), status.getAdvCode(), status.getStatus(), status.getTime() });
			db.close();
		}
	}
}
