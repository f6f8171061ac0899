/*
 * Binds a list of categories to selectable rows for a RecyclerView, each row showing a name, an
 * icon and an optional count. One selected position is held in row_index. select() changes it and
 * rebinds every row, so the highlight, bold text and active bar follow it. A row click first moves
 * the selection and then tells the listener. Focus changes scale the row and recolour its text
 * without removing the highlight from the selected row.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.database.Category;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AdapterLiveCategory extends RecyclerView.Adapter<AdapterLiveCategory.ViewHolder> {

    /**
     * Position of the highlighted row. It starts at 0, so the first row shows as selected before
     * any click. It is a position, not an id, and nothing here adjusts it when the list changes.
     */
    private int row_index = 0;
    private final ArrayList<Category> arrayList;
    private final RecyclerItemClickListener listener;
    private final Context context;

    public AdapterLiveCategory(Context context, ArrayList<Category> arrayList, RecyclerItemClickListener listener) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = listener;
    }

    public interface RecyclerItemClickListener {
        void onClickListener(Category category, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category category = arrayList.get(position);

        holder.tv_cat.setText(category.getName());

        // Category icon
        if (category.getCategory_id() == 0) {
            // Category id 0 gets the gold star drawable. The color filter is cleared because a
            // recycled holder may still carry the tint set for another row.
            holder.iv_cat_icon.setImageResource(R.drawable.ic_star_gold);
            holder.iv_cat_icon.clearColorFilter();
        } else if (category.getCategory_id() == -1) {
            // Id -1 gets the timer drawable, tinted with color_select.
            holder.iv_cat_icon.setImageResource(R.drawable.ic_timer_start);
            holder.iv_cat_icon.setColorFilter(ContextCompat.getColor(context, R.color.color_select));
        } else if (category.getIcon() != null && !category.getIcon().trim().isEmpty() && !category.getIcon().endsWith(".svg")) {
            // Only a non-blank URL that does not end in .svg goes to Glide, and it loads the
            // trimmed URL. The playlist drawable shows while loading and on failure. An .svg URL
            // or a missing one falls to the tinted default below.
            holder.iv_cat_icon.clearColorFilter();
            Glide.with(context)
                    .load(category.getIcon().trim())
                    .placeholder(R.drawable.ic_playlist)
                    .error(R.drawable.ic_playlist)
                    .into(holder.iv_cat_icon);
        } else {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_playlist);
            holder.iv_cat_icon.setColorFilter(ContextCompat.getColor(context, R.color.secondary_text));
        }

        // Channel count
        if (category.getSize() > 0) {
            // A size of zero or less hides the count rather than showing 0. GONE also removes the
            // space the count would take.
            holder.tv_cat_count.setVisibility(View.VISIBLE);
            holder.tv_cat_count.setText(String.valueOf(category.getSize()));
        } else {
            holder.tv_cat_count.setVisibility(View.GONE);
        }

        // The comparison runs on each bind, so after select() triggers a full rebind only the row
        // at row_index keeps the white bold style.
        boolean isSelected = (row_index == position);
        holder.itemViewRef.setSelected(isSelected);

        // Active indicator
        if (isSelected) {
            holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.tv_cat.setTypeface(null, Typeface.BOLD);
            // vw_cat_active is checked for null because findViewById returns null when the
            // inflated layout has no view with that id.
            if (holder.vw_cat_active != null) holder.vw_cat_active.setVisibility(View.VISIBLE);
        } else {
            holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            holder.tv_cat.setTypeface(null, Typeface.NORMAL);
            if (holder.vw_cat_active != null) holder.vw_cat_active.setVisibility(View.GONE);
        }

        // Scale on D-pad focus; keep the selected row highlighted when focus leaves it.
        holder.itemViewRef.setOnFocusChangeListener((v, hasFocus) -> {
            v.animate()
                    .scaleX(hasFocus ? 1.03f : 1.0f)
                    .scaleY(hasFocus ? 1.03f : 1.0f)
                    .setDuration(140)
                    .start();

            // On focus loss, the text goes back to grey only if this row is not the selected one.
            // The holder's current position is read because the bind-time position may be stale.
            if (hasFocus) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (row_index != holder.getBindingAdapterPosition()) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            }
        });

        holder.itemViewRef.setOnClickListener(v -> {
            // NO_POSITION means the holder is no longer bound, for example during removal, so the
            // click is ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                // The selection is updated before the listener runs, so getSelectedIndex() already
                // returns pos inside the callback. The category passed is the one captured at bind
                // time, while pos is the current position.
                select(pos);
                listener.onClickListener(category, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void select(int index) {
        row_index = index;
        // Rebinds every row, since both the old and the new selected rows need restyling and the
        // old index is not kept.
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return row_index;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View itemViewRef;
        private final TextView tv_cat;
        private final TextView tv_cat_count;
        private final ImageView iv_cat_icon;
        private final View vw_cat_active;

        /**
         * Views are looked up once per holder, so binding does not search the layout again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            itemViewRef = itemView;
            tv_cat = itemView.findViewById(R.id.tv_cat);
            tv_cat_count = itemView.findViewById(R.id.tv_cat_count);
            iv_cat_icon = itemView.findViewById(R.id.iv_cat_icon);
            vw_cat_active = itemView.findViewById(R.id.vw_cat_active);
        }
    }
}
