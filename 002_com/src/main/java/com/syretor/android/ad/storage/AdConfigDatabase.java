/*
 * Stores ad position settings and their ad sources in two SQLite tables, with a show counter and a
 * click counter for each source. Callers share one helper through getInstance. savePositions swaps
 * in a whole new configuration and carries existing counters over for each position and source
 * pair. getPosition and getZoneIds read the data back, and the increment methods bump one counter
 * at a time. Every public method is synchronized on the instance and closes its database handle in
 * its own finally block; failures are logged and become false, null or no change rather than being
 * thrown.
 */
package com.syretor.android.ad.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdConfigDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "ad_config_1046";
	private static final int DB_VERSION = 2;
	/**
	 * Volatile so that the double-checked test in getInstance sees a fully built helper from any
	 * thread.
	 */
	private static volatile AdConfigDatabase instance = null;

	/**
	 * Only the context from the first call is kept; contexts passed on later calls are ignored
	 * because the instance already exists.
	 */
	public static AdConfigDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (AdConfigDatabase.class) {
				if (instance == null) {
					instance = new AdConfigDatabase(context);
				}
			}
		}
		return instance;
	}

	private AdConfigDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	private static final String POSITION_TABLE = "ad_position_table";
	private static final String SOURCE_TABLE = "ad_source_table";

	/**
	 * True when the position table has at least one row; an empty table and a query error both
	 * give false.
	 */
	public synchronized boolean hasPositions() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM " + POSITION_TABLE, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Loads the position row first, so an unknown position returns null without a source query. A
	 * known position with no source rows gets null sources, not an empty list.
	 */
	public synchronized AdPosition getPosition(String adPosition) {
		AdPosition position = queryPosition(adPosition);
		if (position != null) {
			position.setSources(querySources(adPosition));
		}
		return position;
	}

	private AdPosition queryPosition(String adPosition) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(SELECT_POSITION_SQL, new String[] { adPosition });
			// moveToFirst is false when there are no rows, which is how an unknown position
			// becomes null.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			AdPosition position = new AdPosition();
			position.setAdPosition(adPosition);
			position.setShowDistance(cursor.getLong(cursor.getColumnIndexOrThrow("show_distance")));
			position.setShowTimes(cursor.getString(cursor.getColumnIndexOrThrow("show_times")));
			return position;
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns null both for zero rows and on any error, so callers never receive an empty list
	 * from here.
	 */
	private ArrayList<AdSource> querySources(String adPosition) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(SELECT_SOURCES_BY_POSITION_SQL, new String[] { adPosition });
			if (cursor == null || cursor.getCount() <= 0) {
				return null;
			}
			ArrayList<AdSource> list = new ArrayList<AdSource>();
			// A fresh cursor sits before the first row, so moveToNext visits every row, starting
			// with the first.
			while (cursor.moveToNext()) {
				AdSource source = new AdSource();
				source.setAdPosition(adPosition);
				source.setSourceId((cursor.getString(cursor.getColumnIndexOrThrow("source_id"))));
				source.setSourceToken(cursor.getString(cursor.getColumnIndexOrThrow("source_token")));
				source.setZoneId(cursor.getString(cursor.getColumnIndexOrThrow("zone_id")));
				source.setQuota(cursor.getInt(cursor.getColumnIndexOrThrow("quota")));
				source.setWeight(cursor.getInt(cursor.getColumnIndexOrThrow("weight")));
				source.setShowCount(cursor.getLong(cursor.getColumnIndexOrThrow("show_count")));
				source.setClickCount(cursor.getLong(cursor.getColumnIndexOrThrow("click_count")));
				list.add(source);
			}
			return list;
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Runs two separate transactions: the position table is rewritten first, and the sources are
	 * replaced only if that commit succeeded. A failure while replacing sources rolls back only
	 * the source changes, so the new positions stay alongside the previous sources.
	 */
	public synchronized void savePositions(ArrayList<AdPosition> adPositions) {
		if (adPositions == null || adPositions.isEmpty()) {
			return;
		}
		if (insertPositions(adPositions)) {
			replaceSources(adPositions);
		}
	}

	/**
	 * Deletes every position row and inserts the given ones in one transaction. If any insert
	 * throws, for example a second entry with the same ad_position against the primary key,
	 * endTransaction runs without the success mark. The delete is then rolled back, the old rows
	 * remain and false is returned.
	 */
	private boolean insertPositions(ArrayList<AdPosition> adPositions) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL(DELETE_ALL_POSITIONS_SQL);
			for (AdPosition position : adPositions) {
				db.execSQL(INSERT_POSITION_SQL,
						new Object[] { position.getAdPosition(), position.getShowDistance(), position.getShowTimes() });
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * The stored counters are read in step 1, before step 3 deletes the rows; in the other order
	 * they would be lost. Stored pairs that are absent from the new list are dropped together with
	 * their counts.
	 */
	private void replaceSources(ArrayList<AdPosition> adPositions) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			// Step 1: cache source count
			HashMap<String, AdSource> countMap = new HashMap<String, AdSource>();
			Cursor cursor = db.rawQuery(SELECT_ALL_SOURCES_SQL, new String[] {});
			if (cursor != null) {
				while (cursor.moveToNext()) {
					AdSource source = new AdSource();
                    source.setAdPosition(cursor.getString(cursor.getColumnIndexOrThrow("ad_position")));
                    source.setSourceId(cursor.getString(cursor.getColumnIndexOrThrow("source_id")));
                    source.setShowCount(cursor.getLong(cursor.getColumnIndexOrThrow("show_count")));
                    source.setClickCount(cursor.getLong(cursor.getColumnIndexOrThrow("click_count")));
                    // The key joins position and source id: a row for position "banner" and source
                    // "s1" with show_count 5 is stored under "banners1", and a new s1 source under
                    // banner then receives show_count 5 and the stored click_count.
                    countMap.put(source.getAdPosition() + source.getSourceId(), source);
				}
				cursor.close();
			}

			// Step 2: apply stored source count to the new ad positions.
			for (AdPosition position : adPositions) {
				ArrayList<AdSource> sources = position.getSources();
				if (sources == null || sources.isEmpty()) {
					continue;
				}
				for (AdSource source : sources) {
					AdSource existing = countMap.get(position.getAdPosition() + source.getSourceId());
					if (existing != null) {
						// Overwrites the counts on the caller's own AdSource objects, so the list
						// passed to savePositions holds the stored values afterwards. Pairs with
						// no stored row keep whatever counts the objects already had.
						source.setShowCount(existing.getShowCount());
						source.setClickCount(existing.getClickCount());
					}
				}
			}
			countMap.clear();

			// Step 3: replace the sources.
			db.execSQL(DELETE_ALL_SOURCES_SQL);
			for (AdPosition position : adPositions) {
				ArrayList<AdSource> sources = position.getSources();
				if (sources == null || sources.isEmpty()) {
					continue;
				}
				for (AdSource source : sources) {
					// getZoneId never returns null, so zone_id receives "" when the id is unset. A
					// null source id or token hits a NOT NULL column and throws, and the whole
					// transaction, delete included, is rolled back.
					db.execSQL(INSERT_SOURCE_SQL,
							new Object[] { position.getAdPosition(), source.getSourceId(), source.getSourceToken(),
									source.getZoneId(), source.getQuota(), source.getWeight(),
									source.getShowCount(), source.getClickCount() });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Reads the current value and writes the value plus one, so 4 becomes 5. Because the method is
	 * synchronized, two calls on this instance cannot both read 4. If no row matches, nothing
	 * changes. The UPDATE sets every row matching the pair to the first row's count plus one.
	 */
	public synchronized void incrementShowCount(String adPosition, String sourceId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getWritableDatabase();
			cursor = db.rawQuery(SELECT_SOURCE_SQL, new String[] { adPosition, sourceId });
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			long showCount = cursor.getLong(cursor.getColumnIndexOrThrow("show_count"));
			db.execSQL(UPDATE_SHOW_COUNT_SQL, new String[] { Long.toString(showCount + 1), adPosition, sourceId });
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Same read-then-write step as incrementShowCount, applied to click_count.
	 */
	public synchronized void incrementClickCount(String adPosition, String sourceId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getWritableDatabase();
			cursor = db.rawQuery(SELECT_SOURCE_SQL, new String[] { adPosition, sourceId });
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			long clickCount = cursor.getLong(cursor.getColumnIndexOrThrow("click_count"));
			db.execSQL(UPDATE_CLICK_COUNT_SQL, new String[] { Long.toString(clickCount + 1), adPosition, sourceId });
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Gathers zone ids for one source across all positions. Each zone_id value is split on commas,
	 * each piece is trimmed, and blank pieces are dropped. Rows " a, b" and "b," give [a, b, b],
	 * so duplicates are kept. No ids at all, or any error, yields null.
	 */
	public synchronized List<String> getZoneIds(String sourceId) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(SELECT_SOURCES_BY_SOURCE_SQL, new String[] { sourceId });
			if (cursor == null) {
				return null;
			}
			ArrayList<String> list = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String zoneIds = cursor.getString(cursor.getColumnIndexOrThrow("zone_id"));
				if (!TextUtils.isEmpty(zoneIds)) {
					String[] ids = zoneIds.split(",");
					for (String id : ids) {
						id = id.trim();
						if (!TextUtils.isEmpty(id)) {
							list.add(id);
						}
					}
				}
			}
			return list.isEmpty() ? null : list;
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The two deletes run without a transaction, so a failure on the second leaves the position
	 * table already emptied.
	 */
	public synchronized void clearAll() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.execSQL(DELETE_ALL_POSITIONS_SQL);
			db.execSQL(DELETE_ALL_SOURCES_SQL);
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * ad_position is the primary key, so each position name can be stored only once.
	 */
	private static final String CREATE_POSITION_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ POSITION_TABLE
			+ "("
			+ "ad_position"
			+ " VARCHAR(64) PRIMARY KEY, "
			+ "show_distance"
			+ " LONG DEFAULT 0, "
			+ "show_times"
			+ " VARCHAR(64)" + ");";
	private static final String INSERT_POSITION_SQL = "INSERT INTO "
			+ POSITION_TABLE + "(" + "ad_position" + "," + "show_distance" + "," + "show_times" + ")"
			+ " VALUES(?,?,?);";
	private static final String DELETE_ALL_POSITIONS_SQL = "DELETE FROM "
			+ POSITION_TABLE + ";";
	private static final String SELECT_POSITION_SQL = "SELECT * FROM "
			+ POSITION_TABLE + " WHERE " + "ad_position"
			+ "=? LIMIT 1;";

	/**
	 * Rows are keyed by the autoincrement _id, and no constraint makes ad_position plus source_id
	 * unique, so lookups by that pair read only the first matching row.
	 */
	private static final String CREATE_SOURCE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ SOURCE_TABLE
			+ "("
			+ "_id"
			+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ad_position"
			+ " VARCHAR(64) NOT NULL, "
			+ "source_id"
			+ " VARCHAR(64) NOT NULL, "
			+ "source_token"
			+ " VARCHAR(128) NOT NULL, "
			+ "zone_id"
			+ " VARCHAR(128) NOT NULL, "
			+ "quota"
			+ " INTEGER DEFAULT 0, "
			+ "weight"
			+ " INTEGER DEFAULT 0,"
			+ "show_count"
			+ " INTEGER DEFAULT 0,"
			+ "click_count"
			+ " INTEGER DEFAULT 0" + ");";
	private static final String INSERT_SOURCE_SQL = "INSERT INTO "
			+ SOURCE_TABLE + "(" + "ad_position" + "," + "source_id" + "," + "source_token" + "," + "zone_id" + ","
			+ "quota" + "," + "weight" + "," + "show_count" + "," + "click_count" + ")"
			+ " VALUES(?,?,?,?,?,?,?,?);";
	private static final String DELETE_ALL_SOURCES_SQL = "DELETE FROM "
			+ SOURCE_TABLE + ";";
	private static final String UPDATE_SHOW_COUNT_SQL = "UPDATE "
			+ SOURCE_TABLE + " SET " + "show_count" + "=? WHERE "
			+ "ad_position" + "=? AND " + "source_id" + "=?;";
	private static final String UPDATE_CLICK_COUNT_SQL = "UPDATE "
			+ SOURCE_TABLE + " SET " + "click_count" + "=? WHERE "
			+ "ad_position" + "=? AND " + "source_id" + "=?;";
	private static final String SELECT_SOURCES_BY_POSITION_SQL = "SELECT * FROM "
			+ SOURCE_TABLE + " WHERE " + "ad_position" + "=?;";
	private static final String SELECT_SOURCE_SQL = "SELECT * FROM "
			+ SOURCE_TABLE + " WHERE " + "ad_position" + "=? AND " + "source_id" + "=?;";
	private static final String SELECT_SOURCES_BY_SOURCE_SQL = "SELECT * FROM "
			+ SOURCE_TABLE + " WHERE " + "source_id" + "=?;";
	private static final String SELECT_ALL_SOURCES_SQL = "SELECT * FROM "
			+ SOURCE_TABLE + ";";

	/**
	 * Creates both tables. IF NOT EXISTS lets onUpgrade call this again after it drops them.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		try {
			sqLiteDatabase.execSQL(CREATE_POSITION_TABLE_SQL);
			sqLiteDatabase.execSQL(CREATE_SOURCE_TABLE_SQL);
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Handles only an old version of 1, by dropping and rebuilding both tables, which discards all
	 * positions, sources and counters. Any other old version leaves the schema as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion == 1) {
				final String DROP_POSITION_TABLE_SQL = "DROP TABLE IF EXISTS "
						+ POSITION_TABLE;
				db.execSQL(DROP_POSITION_TABLE_SQL);

				final String DROP_SOURCE_TABLE_SQL = "DROP TABLE IF EXISTS "
						+ SOURCE_TABLE;
				db.execSQL(DROP_SOURCE_TABLE_SQL);
				onCreate(db);
			}
		} catch (Exception e) {
			AdUtils.log("exception: %s", new Object[] { e.getMessage() });
		}
	}
}
