/*
 * Keeps answers keyed by URL in two SQLite tables: text goes to cache and bytes to files. In both
 * tables url is the primary key, so an insert with CONFLICT_REPLACE overwrites any earlier entry
 * for the same URL. Each read and write opens the database through the helper and closes it again
 * before returning, so one helper instance can serve several calls in a row. clearCacheItems
 * empties both tables together.
 */
package bririlin.schuecalmobileapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of HTTP answers by URL: text bodies in one table, binary bodies (images, PDFs,
 * file contents) in another. It serves the requests in offline mode. Inserting a URL again
 * replaces its entry. Callers make a helper for each use, so each call closes the database.
 */
public class HttpCacheDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "httpcache.db";
    /**
     * Raising this version makes onUpgrade drop both tables, which discards every cached answer.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CACHE = "cache";
    private static final String TABLE_FILES = "files";

    public HttpCacheDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each table holds at most one row per URL; that key is what
        // insertWithOnConflict replaces on.
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (url TEXT PRIMARY KEY, content TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_FILES + " (url TEXT PRIMARY KEY, content BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade keeps no data: both tables are dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        onCreate(db);
    }

    /**
     * Returns the text stored under exactly this URL, or null when there is none; the URL must
     * match the stored key character for character.
     */
    public String getCacheItem(String url) {
        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT content FROM " + TABLE_CACHE + " WHERE url = ?", new String[]{url})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            close();
        }
    }

    public void insertCacheItem(String url, String content) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("content", content);
        // CONFLICT_REPLACE deletes an existing row with the same url and then inserts the new one.
        getWritableDatabase().insertWithOnConflict(TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    public byte[] getFileItem(String url) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT content FROM " + TABLE_FILES + " WHERE url = ?", new String[]{url})) {
            // A URL that is not stored gives null, not an empty array.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            close();
        }
    }

    public void insertFileItem(String url, byte[] content) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("content", content);
        getWritableDatabase().insertWithOnConflict(TABLE_FILES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * Deletes every row of both tables but keeps the tables, so later inserts work without
     * onCreate.
     */
    public void clearCacheItems() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CACHE, null, null);
        db.delete(TABLE_FILES, null, null);
        close();
    }
}
