package com.belvivan.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Recents are listed most recent first. A replaced row gets a new rowid, so rowid order is the
 * order of the last play.
 */
@Dao
public interface RecentDao {

    @Query("SELECT * FROM recent WHERE type = :type ORDER BY rowid DESC")
    List<Recent> getAllRecents(String type);

    @Query("SELECT * FROM recent WHERE type = :type ORDER BY rowid DESC")
    LiveData<List<Recent>> observeRecents(String type);

    @Query("SELECT COUNT(*) FROM recent WHERE type = :type")
    int getRecentCount(String type);

    /** The least recently played entry of the type, or null when there is none. */
    @Query("SELECT * FROM recent WHERE type = :type ORDER BY rowid ASC LIMIT 1")
    Recent getOldestRecent(String type);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Recent recent);

    @Delete
    void delete(Recent recent);

    @Query("DELETE FROM recent")
    void clearHistory();
}
