/*
 * Shows a list of categories, each row with a name, an optional item count and an icon picked by
 * category id or icon URL, and keeps one row highlighted by index. A click reads the holder's
 * current position, passes it to select, which rebinds every row so the old highlight is cleared,
 * and then reports the row to the caller's listener. Focus scales a row up slightly and whitens
 * its text. On focus loss the dim color returns only if the row is not the selected one.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.database.Category;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AdapterMovieCategory extends RecyclerView.Adapter<AdapterMovieCategory.ViewHolder> {
    private final ArrayList<Category> arrayList;
    private final RecyclerItemClickListener listener;
    private final Context context;
    /**
     * Starts at 0, so the first row is highlighted before any click. An index that matches no
     * position leaves every row unhighlighted.
     */
    private int row_index = 0;

    public interface RecyclerItemClickListener {
        void onClickListener(Category model, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_cat;
        private final TextView tv_cat_count;
        private final ImageView iv_cat_icon;
        private final View vw_cat_active;
        private final View itemViewRef;

        public ViewHolder(View itemView) {
            super(itemView);
            itemViewRef = itemView;
            tv_cat = itemView.findViewById(R.id.tv_cat);
            tv_cat_count = itemView.findViewById(R.id.tv_cat_count);
            iv_cat_icon = itemView.findViewById(R.id.iv_cat_icon);
            vw_cat_active = itemView.findViewById(R.id.vw_cat_active);
        }
    }

    public AdapterMovieCategory(Context context, ArrayList<Category> arrayList, RecyclerItemClickListener recyclerItemClickListener) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
    }

    @NonNull
    @Override
    public AdapterMovieCategory.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category model = arrayList.get(position);
        // Everything below resets each view in both branches, because recycled holders still carry
        // the previous row's state.
        holder.tv_cat.setText(model.getName());

        // A load still running for this holder's previous row must not land on this one.
        Glide.with(context).clear(holder.iv_cat_icon);
        // The ids 0 and -1 are tested before the icon URL, so those two rows always get their
        // built-in drawables even when an icon URL is set. SVG URLs skip the loader and fall
        // through to the tinted playlist drawable.
        if (model.getCategory_id() == 0) {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_star_gold);
            // A tint left from an earlier row that used the -1 or fallback branch would otherwise
            // color this icon.
            holder.iv_cat_icon.clearColorFilter();
        } else if (model.getCategory_id() == -1) {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_timer_start);
            holder.iv_cat_icon.setColorFilter(ContextCompat.getColor(context, R.color.color_select));
        } else if (model.getIcon() != null && !model.getIcon().trim().isEmpty()
                && !model.getIcon().endsWith(".svg")) {
            holder.iv_cat_icon.clearColorFilter();
            Glide.with(context)
                    .load(model.getIcon().trim())
                    .placeholder(R.drawable.ic_playlist)
                    .error(R.drawable.ic_playlist)
                    .into(holder.iv_cat_icon);
        } else {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_playlist);
            holder.iv_cat_icon.setColorFilter(ContextCompat.getColor(context, R.color.secondary_text));
        }

        // A size of 0 or less hides the count, and GONE lets the name take the freed space.
        if (model.getSize() > 0) {
            holder.tv_cat_count.setVisibility(View.VISIBLE);
            holder.tv_cat_count.setText(String.valueOf(model.getSize()));
        } else {
            holder.tv_cat_count.setVisibility(View.GONE);
        }

        // For example, with row_index 3 only position 3 binds as bold white with its indicator
        // shown. Every other row binds dim and normal.
        boolean isSelected = row_index == position;
        holder.itemViewRef.setSelected(isSelected);

        if (isSelected) {
            holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.tv_cat.setTypeface(null, Typeface.BOLD);
            // findViewById returns null when the inflated layout has no view with this id, so the
            // indicator is treated as optional.
            if (holder.vw_cat_active != null) {
                holder.vw_cat_active.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            holder.tv_cat.setTypeface(null, Typeface.NORMAL);
            if (holder.vw_cat_active != null) {
                holder.vw_cat_active.setVisibility(View.GONE);
            }
        }

        holder.itemViewRef.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate().scaleX(hasFocus ? 1.03f : 1f).scaleY(hasFocus ? 1.03f : 1f).setDuration(140).start();
            if (hasFocus) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (row_index != holder.getBindingAdapterPosition()) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            }
        });

        holder.itemViewRef.setOnClickListener(v -> {
            // The position is read at click time because the bound position can be stale after
            // list changes. NO_POSITION means the holder is no longer tied to a row.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                select(pos);
                listener.onClickListener(model, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * notifyDataSetChanged rebinds all rows, which is what clears the old highlight, since its
     * index is not kept. For example, if row 2 is selected and row 5 is clicked, row_index becomes
     * 5, row 2 rebinds dim and row 5 rebinds bold.
     */
    public void select(int position) {
        row_index = position;
        notifyDataSetChanged();
    }

    /**
     * Returns the last index given to select, or 0 if select has not been called.
     */
    public int getSelectedIndex() {
        return row_index;
    }
}
