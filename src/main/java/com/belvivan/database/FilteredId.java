/*
 * Room entity for the filtered_id table. The two-column key lets the same id be locked once for
 * each type.
 */
package com.belvivan.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A hidden (parental-locked) category id. The type is "1" live, "2" vod or "3" series.
 */
@Entity(tableName = "filtered_id", primaryKeys = {"idFiltered", "type"})
public class FilteredId {

    @NonNull
    private final String idFiltered;
    // The type is kept as a string, so queries must pass "1", not the int type that Category uses.
    @NonNull
    private final String type;

    public FilteredId(@NonNull String idFiltered, @NonNull String type) {
        this.idFiltered = idFiltered;
        this.type = type;
    }

    @NonNull
    public String getIdFiltered() {
        return idFiltered;
    }

    @NonNull
    public String getType() {
        return type;
    }
}
