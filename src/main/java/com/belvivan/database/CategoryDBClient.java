/*
 * Holds the category database in a lazy process-wide singleton of its own. getAppDatabase returns
 * that CatDatabase instance, built once.
 */
package com.belvivan.database;

import android.content.Context;

/**
 * Gives access to the single {@link CatDatabase}.
 */
public class CategoryDBClient {

    private static volatile CategoryDBClient instance;
    private final CatDatabase catDatabase;

    private CategoryDBClient(Context context) {
        // Only the first caller's context is used, and CatDatabase.getInstance turns it into the
        // application context.
        catDatabase = CatDatabase.getInstance(context);
    }

    public static CategoryDBClient getInstance(Context context) {
        if (instance == null) {
            synchronized (CategoryDBClient.class) {
                if (instance == null) {
                    instance = new CategoryDBClient(context);
                }
            }
        }
        return instance;
    }

    public CatDatabase getAppDatabase() {
        return catDatabase;
    }
}
