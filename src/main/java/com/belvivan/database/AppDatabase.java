/*
 * Lazily builds one Room database file, "app_database", and hands out the Room-generated DAO for
 * each of its four tables. Every getDatabase call after the first returns that same instance.
 */
package com.belvivan.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.belvivan.item.Parental;

/**
 * Favourites, recents, parental locks and the parental PIN. All callers query off the main
 * thread.
 */
@Database(entities = {Favorite.class, Recent.class, FilteredId.class, Parental.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Volatile, so a thread that sees a non-null reference also sees the fully built database that
    // the double-checked locking below published.
    private static volatile AppDatabase instance;

    public abstract FavoriteDao favoriteDao();

    public abstract RecentDao recentDao();

    public abstract FilteredIdDao filteredIdDao();

    public abstract ParentalDao parentalDao();

    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding the caller's
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
