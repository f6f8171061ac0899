package com.belvivan.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A favourite stream or series id. One table holds live, movie and series ids alike.
 */
@Entity(tableName = "favorite")
public class Favorite implements History {

    @PrimaryKey
    @NonNull
    private final String idObject;

    public Favorite(@NonNull String idObject) {
        this.idObject = idObject;
    }

    @NonNull
    public String getIdObject() {
        return idObject;
    }
}
