/*
 * Callbacks for a load that ends with a status and a category list.
 */
package com.belvivan.interfaces;

import com.belvivan.database.Category;

import java.util.ArrayList;

public interface GetCategoryListener {
    void onStart();

    void onEnd(String success, ArrayList<Category> arrayListCat);
}
