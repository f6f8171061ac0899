/*
 * Shows a carousel of provider categories, each as a circular icon with the category's effective
 * name under it. The list is held by reference and read again on every bind and count.
 */
package com.belvivan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.activation.ProviderCategoryClient;
import com.bumptech.glide.Glide;

import java.util.List;

public final class MatchCategoriesAdapter extends RecyclerView.Adapter<MatchCategoriesAdapter.CategoryHolder> {
    private final List<ProviderCategoryClient.ProviderCategoryItem> categories;

    public MatchCategoriesAdapter(List<ProviderCategoryClient.ProviderCategoryItem> categories) {
        this.categories = categories;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_carousel_circle, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        ProviderCategoryClient.ProviderCategoryItem category = categories.get(position);
        String name = category.getEffectiveName();
        holder.title.setText(name);
        // The name also becomes the row's content description, so accessibility services read it
        // out.
        holder.itemView.setContentDescription(name);
        // Icons load through Glide cropped to a circle, and the calendar drawable appears while
        // loading and when the load fails.
        Glide.with(holder.image)
            .load(category.getEffectiveIcon())
            .placeholder(R.drawable.ic_calendar_white)
            .error(R.drawable.ic_calendar_white)
            .circleCrop()
            .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static final class CategoryHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        CategoryHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_cat);
            title = view.findViewById(R.id.tv_cat);
        }
    }
}
