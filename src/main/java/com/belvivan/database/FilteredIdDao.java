package com.belvivan.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FilteredIdDao {

    @Query("SELECT * FROM filtered_id WHERE type = :type")
    List<FilteredId> getFilteredIdsByType(String type);

    /** The first row with this id, whatever its type, or null. */
    @Query("SELECT * FROM filtered_id WHERE idFiltered = :idFiltered LIMIT 1")
    FilteredId getFilteredIdById(String idFiltered);

    /** An id already filtered for the same type is kept as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(FilteredId filteredId);

    @Delete
    void delete(FilteredId filteredId);

    @Query("DELETE FROM filtered_id WHERE type = :type")
    void deleteFilteredIdsByType(String type);
}
