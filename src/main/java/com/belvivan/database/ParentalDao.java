package com.belvivan.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.belvivan.item.Parental;

@Dao
public interface ParentalDao {

    @Query("SELECT * FROM parental WHERE userId = :userId LIMIT 1")
    Parental getParentalByUserId(String userId);

    /** A row already stored for the user (e.g. with an empty password) is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Parental parental);

    @Query("UPDATE parental SET password = :password WHERE userId = :userId")
    void updatePassword(String userId, String password);
}
