/*
 * Keeps the category table in a separate file, "category_database", with the same lazy
 * process-wide singleton as the app database, reached through categoryDao.
 */
package com.belvivan.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The category store (live, vod and series categories).
 */
@Database(entities = {Category.class}, version = 1, exportSchema = false)
public abstract class CatDatabase extends RoomDatabase {

    private static volatile CatDatabase instance;

    public abstract CategoryDao categoryDao();

    public static CatDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (CatDatabase.class) {
                // The second null check, made inside the class lock, stops two threads that both
                // passed the first check from building two databases.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), CatDatabase.class, "category_database").build();
                }
            }
        }
        return instance;
    }
}
