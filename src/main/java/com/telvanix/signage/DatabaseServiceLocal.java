/*
 * Keeps a local SQLite cache of playlist media: VideoInfo holds the media details and VideoPath
 * maps each media item to a local path. getInstance builds the single instance and the static
 * DBHelper. open needs that helper, so getInstance must run first; without it open returns null,
 * and every read or write below returns an empty list, null or false. Each public method opens the
 * database, does its work and closes it again, so no connection is shared between calls.
 */
package com.telvanix.signage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseServiceLocal {

	/**
	 * Both modes are passed to open, which gets a writable database whatever the mode.
	 */
	private final int WRITE_MODE = 1;
	private final int READ_MODE = 2;
	public static String DATABASE_NAME = "Signage";

	private int databaseVersion = 3;

	private static DatabaseServiceLocal instance = null;
	private static DBHelper dbhelper;
	Context context;

	private DatabaseServiceLocal(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept for good; later calls reuse the instance and ignore
	 * their argument.
	 */
	public static DatabaseServiceLocal getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseServiceLocal(context);
		if (dbhelper == null)
			dbhelper = instance.new DBHelper();
		return instance;
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper() {
			super(context, DATABASE_NAME, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No migration is attempted: on any version change both tables are dropped and
			// recreated empty, discarding all cached rows.
			db.execSQL("DROP TABLE IF EXISTS VideoInfo");
			db.execSQL("DROP TABLE IF EXISTS VideoPath");
			createAllTables(db);
		}
	}

	public void createAllTables(SQLiteDatabase dataBase) {
		createTableForVideoInfo(dataBase);
		createTableForLocalPath(dataBase);
	}

	public void createTableForVideoInfo(SQLiteDatabase dataBase) {
		// Every column apart from VideoId is VARCHAR, so dates, durations and slide order are all
		// stored as text and read back with getString.
		dataBase.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "VideoInfo"
				+ " ( VideoId long "
				+ ",auto increment PRIMARY KEY,  MediaType VARCHAR , YTVideoID VARCHAR , PlaylistContentDetailID VARCHAR , Content VARCHAR , DateFrom VARCHAR "
				+ " ,   DateTo VARCHAR " + " ,  ToTheEnd VARCHAR "
				+ " , Duration VARCHAR " + " , SlideOrder VARCHAR"
				+ " , CreatedAt VARCHAR, UpdatedAt VARCHAR"
				+ ", Length VARCHAR, Extension VARCHAR, Name VARCHAR, mediaGUID VARCHAR"
				+ " );");
	}

	public void createTableForLocalPath(SQLiteDatabase dataBase) {
		dataBase.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "VideoPath"
				+ " ( VideoId long "
				+ ",auto increment PRIMARY KEY, MediaType VARCHAR , LocalPath VARCHAR "
				+ ", PlaylistContentDetailID VARCHAR, mediaGUID VARCHAR"
				+ " );");
	}

	// Method to Retrive Document Info from DataBase
	public ArrayList<MediaDetails> retriveDocInfo() {
		ArrayList<MediaDetails> media = new ArrayList<MediaDetails>();
		SQLiteDatabase dataBase = open(READ_MODE);
		if (dataBase == null)
			return media;

		// No ORDER BY is applied, so SlideOrder has no effect on the order of the returned list.
		Cursor cursor = dataBase.rawQuery("SELECT * FROM VideoInfo", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					MediaDetails docInfo = new MediaDetails();

					// Columns are looked up by name, so they must stay in step with
					// createTableForVideoInfo; VideoId is never read.
					docInfo.setPlaylistContentDetailID(cursor.getString(cursor
							.getColumnIndex("PlaylistContentDetailID")));
					docInfo.setContent(cursor.getString(cursor
							.getColumnIndex("Content")));
					docInfo.setMediaType(cursor.getString(cursor
							.getColumnIndex("MediaType")));
					docInfo.setName(cursor.getString(cursor
							.getColumnIndex("Name")));
					docInfo.setCreatedAt(cursor.getString(cursor
							.getColumnIndex("CreatedAt")));
					docInfo.setUpdatedAt(cursor.getString(cursor
							.getColumnIndex("UpdatedAt")));
					docInfo.setDateFrom(cursor.getString(cursor
							.getColumnIndex("DateFrom")));
					docInfo.setDateTo(cursor.getString(cursor
							.getColumnIndex("DateTo")));
					docInfo.setLength(cursor.getString(cursor
							.getColumnIndex("Length")));
					docInfo.setSlideOrder(cursor.getString(cursor
							.getColumnIndex("SlideOrder")));
					docInfo.setExtension(cursor.getString(cursor
							.getColumnIndex("Extension")));
					docInfo.setDuration(cursor.getString(cursor
							.getColumnIndex("Duration")));
					docInfo.setGUID(cursor.getString(cursor
							.getColumnIndex("mediaGUID")));

					media.add(docInfo);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		close(dataBase);
		return media;
	}

	// Method to Retrive local path Info from DataBase
	public ArrayList<MediaDetails> retrivePathInfo() {
		ArrayList<MediaDetails> media = new ArrayList<MediaDetails>();
		SQLiteDatabase dataBase = open(READ_MODE);
		if (dataBase == null)
			return media;
		Cursor cursor = dataBase.rawQuery("SELECT * FROM VideoPath", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					MediaDetails docInfo = new MediaDetails();

					// LocalPath is carried in the content field, and the GUID is not filled here,
					// unlike in the single-row lookup below.
					docInfo.setContent(cursor.getString(cursor
							.getColumnIndex("LocalPath")));
					docInfo.setMediaType(cursor.getString(cursor
							.getColumnIndex("MediaType")));
					docInfo.setPlaylistContentDetailID(cursor.getString(cursor
							.getColumnIndex("PlaylistContentDetailID")));

					media.add(docInfo);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		close(dataBase);
		return media;
	}

	// Method to Retrive local path Info for one media GUID from DataBase
	public MediaDetails retrivePathInfo(String playlistContentDetailId) {

		SQLiteDatabase dataBase = open(READ_MODE);
		if (dataBase == null)
			return null;
		// The argument is matched against mediaGUID, not PlaylistContentDetailID, and when several
		// rows match only the first is returned.
		Cursor cursor = dataBase.rawQuery(
				"SELECT * FROM VideoPath WHERE mediaGUID=?",
				new String[] { playlistContentDetailId });
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				MediaDetails docInfo = new MediaDetails();

				docInfo.setContent(cursor.getString(cursor
						.getColumnIndex("LocalPath")));
				docInfo.setMediaType(cursor.getString(cursor
						.getColumnIndex("MediaType")));
				docInfo.setPlaylistContentDetailID(cursor.getString(cursor
						.getColumnIndex("PlaylistContentDetailID")));
				docInfo.setGUID(cursor.getString(cursor
						.getColumnIndex("mediaGUID")));

				// Cursor and database are closed before the early return, because the shared close
				// at the end is skipped on this path.
				cursor.close();
				close(dataBase);
				return docInfo;
			}
			cursor.close();
		}

		close(dataBase);
		return null;
	}

	// Save Document Info Data To DataBase
	public boolean insertDocInfo(ArrayList<MediaDetails> docInfos) {

		SQLiteDatabase dataBase = open(WRITE_MODE);

		if (dataBase == null)
			return false;
		// A non-empty list replaces the whole VideoInfo table; an empty list leaves the table as
		// it was, so an empty playlist never clears it.
		if (docInfos.size() > 0)
			dataBase.delete("VideoInfo", null, null);

		for (int i = 0; i < docInfos.size(); i++) {
			MediaDetails docInfo = docInfos.get(i);
			ContentValues contentValues = new ContentValues();

			contentValues.put("PlaylistContentDetailID",
					docInfo.getPlaylistContentDetailID());
			contentValues.put("Content", docInfo.getContent());
			contentValues.put("MediaType", docInfo.getMediaType());
			contentValues.put("Name", docInfo.getName());
			contentValues.put("CreatedAt", docInfo.getCreatedAt());
			contentValues.put("UpdatedAt", docInfo.getUpdatedAt());
			contentValues.put("DateFrom", docInfo.getDateFrom());
			contentValues.put("DateTo", docInfo.getDateTo());
			contentValues.put("Length", docInfo.getLength());
			contentValues.put("SlideOrder", docInfo.getSlideOrder());
			contentValues.put("Extension", docInfo.getExtension());
			contentValues.put("Duration", docInfo.getDuration());
			// mediaGUID is derived from the content URL through Utils.urlToFileName rather than
			// taken from getGUID, so lookups and deletions by mediaGUID must use that same derived
			// value.
			contentValues.put("mediaGUID",
					Utils.urlToFileName(docInfo.getContent()));

			dataBase.insertWithOnConflict("VideoInfo", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}

		close(dataBase);
		return true;
	}

	// Update Document Info Data in DataBase
	public boolean updateDocInfo(ArrayList<MediaDetails> added,
			ArrayList<MediaDetails> removed) {

		SQLiteDatabase dataBase = open(WRITE_MODE);

		if (dataBase == null)
			return false;

		// Removals run before additions, so an item that is both removed and re-added with the
		// same mediaGUID ends up present.
		if (removed.size() > 0) {
			for (int i = 0; i < removed.size(); i++) {
				// Each removed item is matched by getGUID, which therefore has to hold the
				// urlToFileName value stored when the row was inserted.
				dataBase.delete("VideoInfo", "mediaGUID=?",
						new String[] { removed.get(i).getGUID() });
			}

		}

		for (int i = 0; i < added.size(); i++) {
			MediaDetails docInfo = added.get(i);
			ContentValues contentValues = new ContentValues();

			contentValues.put("PlaylistContentDetailID",
					docInfo.getPlaylistContentDetailID());
			contentValues.put("Content", docInfo.getContent());
			contentValues.put("MediaType", docInfo.getMediaType());
			contentValues.put("Name", docInfo.getName());
			contentValues.put("CreatedAt", docInfo.getCreatedAt());
			contentValues.put("UpdatedAt", docInfo.getUpdatedAt());
			contentValues.put("DateFrom", docInfo.getDateFrom());
			contentValues.put("DateTo", docInfo.getDateTo());
			contentValues.put("Length", docInfo.getLength());
			contentValues.put("SlideOrder", docInfo.getSlideOrder());
			contentValues.put("Extension", docInfo.getExtension());
			contentValues.put("Duration", docInfo.getDuration());
			contentValues.put("mediaGUID",
					Utils.urlToFileName(docInfo.getContent()));

			dataBase.insertWithOnConflict("VideoInfo", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}

		close(dataBase);
		return true;
	}

	// Insert Document Media in Document Path Table in DB
	public boolean insertVideoPathInfo(MediaDetails docInfos) {

		SQLiteDatabase dataBase = open(WRITE_MODE);

		if (dataBase == null)
			return false;

		// A null id matches no row, so there is nothing to delete then
		if (docInfos != null && docInfos.getPlaylistContentDetailID() != null) {
			// Deleting earlier rows with the same PlaylistContentDetailID first keeps one path per
			// id.
			dataBase.delete("VideoPath",
					"PlaylistContentDetailID = ?",
					new String[] { docInfos.getPlaylistContentDetailID() });
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("LocalPath", docInfos.getContent());
		contentValues.put("MediaType", docInfos.getMediaType());
		contentValues.put("PlaylistContentDetailID",
				docInfos.getPlaylistContentDetailID());
		// Unlike in VideoInfo, mediaGUID here is the GUID supplied on the object, not one derived
		// from the path.
		contentValues.put("mediaGUID", docInfos.getGUID());

		dataBase.insertWithOnConflict("VideoPath", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

		close(dataBase);
		return true;
	}

	// Close Database.
	public void close(SQLiteDatabase dataBase) {
		// Null is accepted because open returns null when the database cannot be opened.
		if (dataBase != null) {
			dataBase.close();
		}
	}

	// open Database.
	public synchronized static SQLiteDatabase open(int mode) {

		SQLiteDatabase dataBase = null;

		// The method is synchronized on the class, so concurrent opens are serialised; any
		// exception, including a null dbhelper before getInstance has run, yields null.
		try {
			dataBase = dbhelper.getWritableDatabase();
		} catch (Exception e) {

		}
		return dataBase;
	}

}
