package com.belvivan.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/**
 * Categories come back in their stored order; rows of equal order keep their insert order.
 */
@Dao
public abstract class CategoryDao {

    @Query("SELECT * FROM category WHERE type = :type ORDER BY sort_order, rowid")
    public abstract List<Category> getAllCategories(int type);

    /** archived is 1 for categories with catch-up, 0 for the others. */
    @Query("SELECT * FROM category WHERE type = :type AND archive = :archived ORDER BY sort_order, rowid")
    public abstract List<Category> getAllCategoriesArchived(int type, int archived);

    @Query("SELECT * FROM category WHERE type = 3 ORDER BY sort_order, rowid")
    public abstract List<Category> getSeriesCategories();

    @Query("DELETE FROM category WHERE type = :type")
    public abstract void deleteAllCategories(int type);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertCategory(Category category);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertCategories(List<Category> categories);

    /** Swaps the stored categories of one type for the given list in one transaction. */
    @Transaction
    public void replaceCategories(int type, List<Category> categories) {
        deleteAllCategories(type);
        insertCategories(categories);
    }
}
