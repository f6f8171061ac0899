/*
 * Room entity that keeps one PIN for each user. Because userId is the table's primary key, each
 * user has at most one row, and both fields are fixed at construction.
 */
package com.belvivan.item;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The parental-control PIN of one user, stored in AppDatabase.
 */
@Entity(tableName = "parental")
public class Parental {

    @PrimaryKey
    @NonNull
    private final String userId;
    /**
     * Stored exactly as passed in; this class checks neither its length nor its form.
     */
    private final String password;

    public Parental(@NonNull String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
