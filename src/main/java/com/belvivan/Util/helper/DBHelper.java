/*
 * Keeps two SQLite tables: recently played live channels, keyed by stream id, and per-episode play
 * positions, keyed by series id, series name, episode id and season together. Both add methods
 * insert with replace-on-conflict, so writing an existing key overwrites that row instead of
 * failing. getSeekSerie reads a position back by the same four values, and removeAllData clears
 * both tables. The schema is defined only in onCreate; an upgrade drops both tables and rebuilds
 * them, which discards every stored row.
 */
package com.belvivan.Util.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvivan.item.live.ItemLive;

/**
 * Plain SQLite store, apart from Room: the last played live channels and the saved play position
 * of series episodes.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "player.db";
    /**
     * Raising this value makes SQLite call onUpgrade on existing installs, which wipes all saved
     * channels and positions.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_REC_LIVE = "rec_live";
    private static final String TABLE_SEEK_SERIE = "seek_serie";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_REC_LIVE + " (stream_id TEXT PRIMARY KEY, name TEXT, stream_url TEXT,"
                + " stream_icon TEXT, category_id TEXT, stream_type TEXT, tv_archive INTEGER)");
        // The key spans all four text columns, so the same episode id under another season or
        // series name is stored as a separate row.
        db.execSQL("CREATE TABLE " + TABLE_SEEK_SERIE + " (series_id TEXT, series_name TEXT, episode_id TEXT,"
                + " season TEXT, position INTEGER, PRIMARY KEY (series_id, series_name, episode_id, season))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REC_LIVE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEEK_SERIE);
        // The drops leave no tables, so onCreate must run again to rebuild them with the current
        // schema.
        onCreate(db);
    }

    /** Stores the channel as the latest played; a channel played before is replaced. */
    public void addToRecLive(ItemLive itemLive) {
        ContentValues values = new ContentValues();
        values.put("stream_id", itemLive.getStreamID());
        values.put("name", itemLive.getName());
        values.put("stream_url", itemLive.getStream_url());
        values.put("stream_icon", itemLive.getStreamIcon());
        values.put("category_id", itemLive.getCategory_id());
        values.put("stream_type", itemLive.getStream_type());
        values.put("tv_archive", itemLive.getTv_archive());
        // With REPLACE, SQLite deletes any row that has the same stream_id and then inserts this
        // one.
        getWritableDatabase().insertWithOnConflict(TABLE_REC_LIVE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Saves the play position (milliseconds, as text) of one episode, replacing an earlier one. */
    public void addToSeekSerie(String position, String seriesId, String seriesName, String episodeId, String season) {
        ContentValues values = new ContentValues();
        values.put("series_id", seriesId);
        values.put("series_name", seriesName);
        values.put("episode_id", episodeId);
        values.put("season", season);
        // Parsing happens before any write, so null, empty or non-integer text such as "12.5"
        // throws NumberFormatException and stores nothing.
        values.put("position", Long.parseLong(position));
        getWritableDatabase().insertWithOnConflict(TABLE_SEEK_SERIE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The saved position in milliseconds, or 0 when none is saved. */
    public int getSeekSerie(String seriesId, String seriesName, String episodeId, String season) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT position FROM " + TABLE_SEEK_SERIE
                        + " WHERE series_id = ? AND series_name = ? AND episode_id = ? AND season = ?",
                new String[]{seriesId, seriesName, episodeId, season})) {
            // moveToFirst is false when no row matches, which gives 0. The full key is matched, so
            // at most one row can come back, and the try block closes the cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Empties both tables, e.g. when another user logs in. */
    public void removeAllData() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_REC_LIVE, null, null);
        db.delete(TABLE_SEEK_SERIE, null, null);
    }
}
