/*
 * Shows the downloaded categories of one content type in a non-looping cover-flow carousel and
 * opens a grid screen for the tapped category. onCreate first binds the carousel to an adapter
 * over arrayListCat, then starts GetCategory, whose onEnd fills that same list and notifies the
 * adapter, so the carousel starts empty and fills once. Subclasses override only the layout,
 * categoryType and categoryScreen, which onCreate reads when it builds the task and each click
 * intent.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.adapter.AdapterCategoryCarousel;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.database.Category;
import com.belvivan.interfaces.GetCategoryListener;
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;

/**
 * The carousel look of the movie screen (list types 0 and 2): the downloaded categories in a
 * cover-flow carousel; a category opens MovieActivity pinned to it (extras item_id, item_name).
 * SeriesActivityCarousel is the same for series.
 */
public class MovieActivityCarousel extends AppCompatActivity {

    /**
     * Shared by reference with the carousel adapter and filled only in onEnd, so it stays empty
     * until the download finishes.
     */
    private final ArrayList<Category> arrayListCat = new ArrayList<>();

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_movie_carousel;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    /** GetCategory's page type: 2 movies, 3 series. */
    protected int categoryType() {
        // Read once in onCreate when the GetCategory task is built, so an override takes effect
        // before any data loads.
        return 2;
    }

    /** The grid screen a category opens. */
    protected Class<?> categoryScreen() {
        return MovieActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.iv_back_page).setOnClickListener(v -> finish());
        ProgressBar pb = findViewById(R.id.pb);
        View empty = findViewById(R.id.fl_empty);
        CarouselView carouselView = findViewById(R.id.carousel);
        carouselView.setTransformer(new CoverFlowViewTransformer());
        carouselView.setInfinite(false);
        carouselView.setExtraVisibleChilds(2);
        // categoryScreen() is called again on every tap, so an override picks the target; item_id
        // and item_name become the extras that pin the grid screen to this category.
        carouselView.setAdapter(new AdapterCategoryCarousel(this, arrayListCat, true, (model, position) -> {
            Intent intent = new Intent(this, categoryScreen());
            intent.putExtra("item_id", model.getCategory_id());
            intent.putExtra("item_name", model.getName());
            startActivity(intent);
        }));

        new GetCategory(this, categoryType(), new GetCategoryListener() {
            @Override
            public void onStart() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success, ArrayList<Category> categories) {
                pb.setVisibility(View.GONE);
                // A failed download (success other than "1") adds nothing, so the empty view
                // shows; a successful download with zero categories shows it too.
                if ("1".equals(success)) arrayListCat.addAll(categories);
                empty.setVisibility(arrayListCat.isEmpty() ? View.VISIBLE : View.GONE);
                carouselView.getAdapter().notifyDataSetChanged();
                // Focus moves to the carousel only after loading, so key navigation starts on the
                // filled list.
                carouselView.requestFocus();
            }
        }).execute();
    }
}
