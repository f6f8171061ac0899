/*
 * Fills a category list where each row shows a name, a count when positive, and an icon chosen
 * from two reserved ids, a loaded URL, or a tinted fallback. One row is highlighted by the index
 * in row_index. Clicking a row moves the highlight through select, which rebinds the whole list,
 * and then calls the listener with the row's category and position. Focus enlarges a row and
 * whitens its name. On focus loss a row that is not the selected one returns to the dim color.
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

public class AdapterSeriesCategory extends RecyclerView.Adapter<AdapterSeriesCategory.ViewHolder> {
    private final ArrayList<Category> arrayList;
    private final RecyclerItemClickListener listener;
    private final Context context;
    /**
     * Defaults to 0, so the first category shows as selected before the user picks one.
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

    public AdapterSeriesCategory(Context context, ArrayList<Category> arrayList, RecyclerItemClickListener recyclerItemClickListener) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
    }

    @NonNull
    @Override
    public AdapterSeriesCategory.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category model = this.arrayList.get(position);

        // Each branch below sets both the image and the tint, since a recycled holder keeps
        // whatever the last row applied.
        holder.tv_cat.setText(model.getName());

        // A load still running for this holder's previous row must not land on this one.
        Glide.with(context).clear(holder.iv_cat_icon);
        // Ids 0 and -1 take priority over any icon URL. The loader only sees non-blank URLs that
        // do not end in ".svg". Everything else gets the playlist drawable tinted with the
        // secondary text color.
        if (model.getCategory_id() == 0) {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_star_gold);
            holder.iv_cat_icon.clearColorFilter();
        } else if (model.getCategory_id() == -1) {
            holder.iv_cat_icon.setImageResource(R.drawable.ic_timer_start);
            holder.iv_cat_icon.setColorFilter(ContextCompat.getColor(context, R.color.color_select));
        } else if (model.getIcon() != null && !model.getIcon().trim().isEmpty() && !model.getIcon().endsWith(".svg")) {
            // The tint is cleared so a loaded icon is not colored by a filter left from a reserved
            // or fallback row.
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

        // A count of zero or less is hidden with GONE instead of showing "0".
        if (model.getSize() > 0) {
            holder.tv_cat_count.setVisibility(View.VISIBLE);
            holder.tv_cat_count.setText(String.valueOf(model.getSize()));
        } else {
            holder.tv_cat_count.setVisibility(View.GONE);
        }

        // Both branches set color, typeface and indicator, so switching a holder between selected
        // and unselected rows leaves no leftover styling.
        boolean isSelected = (row_index == position);
        holder.itemViewRef.setSelected(isSelected);

        if (isSelected) {
            holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.tv_cat.setTypeface(null, Typeface.BOLD);
            // The indicator view may be absent from the layout, in which case findViewById
            // returned null.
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
            v.animate()
                    .scaleX(hasFocus ? 1.03f : 1.0f)
                    .scaleY(hasFocus ? 1.03f : 1.0f)
                    .setDuration(140)
                    .start();

            if (hasFocus) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (row_index != holder.getBindingAdapterPosition()) {
                holder.tv_cat.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            }
        });

        holder.itemViewRef.setOnClickListener(v -> {
            // NO_POSITION shows up while the holder is being removed or before layout catches up,
            // and clicks then are ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                select(pos);
                listener.onClickListener(model, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.arrayList.size();
    }

    public void select(int position) {
        // All rows are rebound because the previous selection's index is overwritten and only a
        // full refresh clears its highlight. For example, moving from 0 to 4 redraws row 0 dim and
        // row 4 bold.
        this.row_index = position;
        notifyDataSetChanged();
    }

    /**
     * Returns the index last passed to select, or 0 before any selection.
     */
    public int getSelectedIndex() {
        return row_index;
    }
}
