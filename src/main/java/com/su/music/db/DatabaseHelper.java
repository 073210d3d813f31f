/*
 * Keeps favorites, play history and downloads in one local SQLite database, with each table keyed
 * by song id so a song appears at most once per table. SQLiteOpenHelper creates the three tables
 * the first time the database file is made and opens it lazily when a method calls
 * getWritableDatabase or getReadableDatabase. Writers copy Song fields into ContentValues. Readers
 * run a full-table query in the chosen order, rebuild Song objects row by row and close each
 * cursor before returning. Each table stores its own timestamp, and readers hand it back in
 * Song.addTime.
 */
package com.su.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.su.music.model.Song;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION above the version stored on the device makes the helper run onUpgrade on
     * the next open.
     */
    private static final String DB_NAME = "su_music.db";
    private static final int DB_VERSION = 1;
    
    // 表名
    private static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_FAVORITES = "favorites";

    public DatabaseHelper(Context context) {
        // The null factory means default cursors. The database file is not opened here but on the
        // first getWritableDatabase or getReadableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs once, when the database file is created. All three tables use the song id as a TEXT
     * primary key, which lets replace() and the id=? lookups below treat it as unique.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建收藏表
        String createFavorites = "CREATE TABLE " + TABLE_FAVORITES + " (" +
            "id TEXT PRIMARY KEY, " +
            "name TEXT, " +
            "artist TEXT, " +
            "album TEXT, " +
            "pic TEXT, " +
            "addTime INTEGER" +
            ")";
        
        // 创建历史表
        String createHistory = "CREATE TABLE " + TABLE_HISTORY + " (" +
            "id TEXT PRIMARY KEY, " +
            "name TEXT, " +
            "artist TEXT, " +
            "album TEXT, " +
            "pic TEXT, " +
            "playTime INTEGER, " +
            "playCount INTEGER" +
            ")";
        
        // 创建下载表
        String createDownloads = "CREATE TABLE " + TABLE_DOWNLOADS + " (" +
            "id TEXT PRIMARY KEY, " +
            "name TEXT, " +
            "artist TEXT, " +
            "album TEXT, " +
            "pic TEXT, " +
            "url TEXT, " +
            "quality TEXT, " +
            "downloadTime INTEGER" +
            ")";

        db.execSQL(createFavorites);
        db.execSQL(createHistory);
        db.execSQL(createDownloads);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored favorite, history row and download record, then
        // rebuilds empty tables through onCreate, so any version bump loses all stored rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
        onCreate(db);
    }

    // ========== 收藏操作 ==========
    public void addFavorite(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", song.id);
        values.put("name", song.name);
        values.put("artist", song.artist);
        values.put("album", song.album);
        values.put("pic", song.pic);
        values.put("addTime", System.currentTimeMillis());
        // replace() deletes any row with the same id before inserting. Re-adding a favorite
        // therefore refreshes its addTime and moves it to the top of getFavorites.
        db.replace(TABLE_FAVORITES, null, values);
    }

    public void removeFavorite(String songId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting an id that is not present affects zero rows and changes nothing.
        db.delete(TABLE_FAVORITES, "id=?", new String[]{songId});
    }

    public boolean isFavorite(String songId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVORITES, null, "id=?", 
            new String[]{songId}, null, null, null);
        // Because id is the primary key, the count is 0 or 1.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public List<Song> getFavorites() {
        SQLiteDatabase db = getReadableDatabase();
        // addTime DESC lists the most recently added or re-added favorite first. An empty table
        // yields an empty list, never null.
        Cursor cursor = db.query(TABLE_FAVORITES, null, null, null, 
            null, null, "addTime DESC");
        
        List<Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Song song = new Song();
            // Each column is found by name in the full-row projection, so column order in the
            // CREATE statement does not matter here.
            song.id = cursor.getString(cursor.getColumnIndex("id"));
            song.name = cursor.getString(cursor.getColumnIndex("name"));
            song.artist = cursor.getString(cursor.getColumnIndex("artist"));
            song.album = cursor.getString(cursor.getColumnIndex("album"));
            song.pic = cursor.getString(cursor.getColumnIndex("pic"));
            song.addTime = cursor.getLong(cursor.getColumnIndex("addTime"));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public void clearFavorites() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row.
        db.delete(TABLE_FAVORITES, null, null);
    }

    // ========== 历史操作 ==========
    public void addHistory(Song song) {
        // The upsert is done by hand instead of with replace() so the stored playCount can be read
        // and raised. A first play inserts a count of 1, and each replay adds 1 and moves playTime
        // to now; for example, a stored playCount of 4 is updated to 5.
        SQLiteDatabase db = getWritableDatabase();
        
        // 检查是否已存在
        Cursor cursor = db.query(TABLE_HISTORY, 
            new String[]{"playCount"}, 
            "id=?", new String[]{song.id}, 
            null, null, null);
        
        ContentValues values = new ContentValues();
        values.put("id", song.id);
        values.put("name", song.name);
        values.put("artist", song.artist);
        values.put("album", song.album);
        values.put("pic", song.pic);
        values.put("playTime", System.currentTimeMillis());
        
        // moveToFirst is false when no row has this id, which selects the insert branch.
        if (cursor.moveToFirst()) {
            int playCount = cursor.getInt(cursor.getColumnIndex("playCount"));
            values.put("playCount", playCount + 1);
            db.update(TABLE_HISTORY, values, "id=?", new String[]{song.id});
        } else {
            values.put("playCount", 1);
            db.insert(TABLE_HISTORY, null, values);
        }
        cursor.close();
    }

    public List<Song> getHistory(String sortBy) {
        SQLiteDatabase db = getReadableDatabase();
        // Any sortBy other than the two known values, null included, keeps the newest-played
        // first. "freq" orders by play count only, so songs with equal counts come back in
        // whatever order SQLite returns them.
        String orderBy = "playTime DESC";
        if ("time-asc".equals(sortBy)) {
            orderBy = "playTime ASC";
        } else if ("freq".equals(sortBy)) {
            orderBy = "playCount DESC";
        }
        
        Cursor cursor = db.query(TABLE_HISTORY, null, null, null, 
            null, null, orderBy);
        
        List<Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.id = cursor.getString(cursor.getColumnIndex("id"));
            song.name = cursor.getString(cursor.getColumnIndex("name"));
            song.artist = cursor.getString(cursor.getColumnIndex("artist"));
            song.album = cursor.getString(cursor.getColumnIndex("album"));
            song.pic = cursor.getString(cursor.getColumnIndex("pic"));
            // The last-play time goes into Song.addTime, the same field favorites use for their
            // add time.
            song.addTime = cursor.getLong(cursor.getColumnIndex("playTime"));
            song.playCount = cursor.getInt(cursor.getColumnIndex("playCount"));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public void removeHistory(String songId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, "id=?", new String[]{songId});
    }

    public void clearHistory() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, null, null);
    }

    // ========== 下载操作 ==========
    public void addDownload(Song song, String url, String quality) {
        // url and quality come from the caller, not from the Song. Because replace() is used,
        // downloading the same id again overwrites url, quality and downloadTime with the newer
        // values.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", song.id);
        values.put("name", song.name);
        values.put("artist", song.artist);
        values.put("album", song.album);
        values.put("pic", song.pic);
        values.put("url", url);
        values.put("quality", quality);
        values.put("downloadTime", System.currentTimeMillis());
        db.replace(TABLE_DOWNLOADS, null, values);
    }

    public List<Song> getDownloads(String sortBy) {
        SQLiteDatabase db = getReadableDatabase();
        // Only "time-asc" changes the order. Every other value, null included, gives the newest
        // downloads first.
        String orderBy = "downloadTime DESC";
        if ("time-asc".equals(sortBy)) {
            orderBy = "downloadTime ASC";
        } else if ("freq".equals(sortBy)) {
            // 下载不记录播放次数，按时间降序
            orderBy = "downloadTime DESC";
        }
        
        Cursor cursor = db.query(TABLE_DOWNLOADS, null, null, null, 
            null, null, orderBy);
        
        List<Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Song song = new Song();
            song.id = cursor.getString(cursor.getColumnIndex("id"));
            song.name = cursor.getString(cursor.getColumnIndex("name"));
            song.artist = cursor.getString(cursor.getColumnIndex("artist"));
            song.album = cursor.getString(cursor.getColumnIndex("album"));
            song.pic = cursor.getString(cursor.getColumnIndex("pic"));
            // Only downloads fill song.url. quality is stored but not read back into the Song.
            song.url = cursor.getString(cursor.getColumnIndex("url"));
            song.addTime = cursor.getLong(cursor.getColumnIndex("downloadTime"));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public void removeDownload(String songId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DOWNLOADS, "id=?", new String[]{songId});
    }

    public void clearDownloads() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DOWNLOADS, null, null);
    }

    public boolean isDownloaded(String songId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_DOWNLOADS, null, "id=?", 
            new String[]{songId}, null, null, null);
        // The primary key allows at most one row per id, so the result is true exactly when that
        // row exists.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
