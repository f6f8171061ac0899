package com.belvivan.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A recently played id of one type ("live", "movie" or "serie"). Playing it again replaces the
 * row, which moves it to the most recent place.
 */
@Entity(tableName = "recent", primaryKeys = {"idObject", "type"})
public class Recent implements History {

    @NonNull
    private final String idObject;
    @NonNull
    private final String type;

    public Recent(@NonNull String idObject, @NonNull String type) {
        this.idObject = idObject;
        this.type = type;
    }

    @NonNull
    public String getIdObject() {
        return idObject;
    }

    @NonNull
    public String getType() {
        return type;
    }
}
