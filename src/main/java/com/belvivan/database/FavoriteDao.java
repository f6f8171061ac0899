/*
 * Room DAO for the favorite table. It offers a one-time list read, an observable read, an insert
 * that overwrites an equal id, and a delete by id.
 */
package com.belvivan.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoriteDao {

    @Query("SELECT * FROM favorite")
    List<Favorite> getAllFavorites();

    /**
     * The LiveData emits the whole list again each time the favorite table changes.
     */
    @Query("SELECT * FROM favorite")
    LiveData<List<Favorite>> observeAllFavorites();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Favorite favorite);

    @Query("DELETE FROM favorite WHERE idObject = :idObject")
    void deleteByIdObject(String idObject);
}
