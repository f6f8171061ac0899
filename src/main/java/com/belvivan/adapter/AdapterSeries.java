/*
 * Binds series into poster cards with a title, a rating normalized to one decimal place, and a
 * cover that Fresco's SimpleDraweeView loads from a URI. Focus scales and raises only the poster
 * container and tells the optional focus listener. A click gives the required click listener the
 * series, its position and the poster view. Recycled holders may already be focused, so binding
 * cancels any running animation and sets the container's scale straight from the card's current
 * focus state.
 */
package com.belvivan.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.ItemSeries;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterSeries extends RecyclerView.Adapter<AdapterSeries.MyViewHolder> {
    private final ArrayList<ItemSeries> arrayList;
    private final RecyclerItemClickListener listener;
    private RecyclerItemFocusListener focusListener;

    public interface RecyclerItemClickListener {
        void onClickListener(ItemSeries series, int position, ImageView imageView);
    }

    public interface RecyclerItemFocusListener {
        void onFocusChange(ItemSeries series, int position, boolean hasFocus, View view);
    }

    public AdapterSeries(ArrayList<ItemSeries> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
    }

    public void setOnItemFocusListener(RecyclerItemFocusListener listener) {
        this.focusListener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_series_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ItemSeries series = arrayList.get(position);

        holder.tv_movie_title.setText(series.getName());

        String ratingText = series.getRating();
        // Null, blank, "n/a" in any case, and the zero spellings "0", "0.0" and "0.00" hide the
        // rating without parsing.
        if (ratingText == null || ratingText.trim().isEmpty() || ratingText.equalsIgnoreCase("n/a") || ratingText.equals("0") || ratingText.equals("0.0") || ratingText.equals("0.00")) {
            holder.tv_movie_rating.setVisibility(View.GONE);
        } else {
            try {
                // A numeric rating above 0 is shown with one decimal: "8" becomes "8.0" and "7.25"
                // becomes "7.3". Zero in other spellings, or a negative value, is hidden.
                // Locale.US keeps the decimal separator a period on every device.
                double ratingDouble = Double.parseDouble(ratingText);
                if (ratingDouble > 0) {
                    holder.tv_movie_rating.setText(String.format(Locale.US, "%.1f", ratingDouble));
                    holder.tv_movie_rating.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_movie_rating.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Text that does not parse as a number is shown unchanged.
                holder.tv_movie_rating.setText(ratingText);
                holder.tv_movie_rating.setVisibility(View.VISIBLE);
            }
        }

        if (series.getCover() != null && !series.getCover().trim().isEmpty()) {
            Uri imageUri = Uri.parse(series.getCover());
            holder.iv_movie.setImageURI(imageUri);
        } else {
            // The cast picks the Uri overload, since SimpleDraweeView also takes a String. Passing
            // null clears the cover a recycled holder may still show.
            holder.iv_movie.setImageURI((Uri) null);
        }

        // Without the cancel, an animation started for the holder's previous row would keep
        // running over the scale set below.
        holder.posterContainer.animate().cancel();
        boolean hasFocus = holder.cardmovie.hasFocus();
        holder.posterContainer.setScaleX(hasFocus ? 1.06f : 1f);
        holder.posterContainer.setScaleY(hasFocus ? 1.06f : 1f);
        holder.posterContainer.setTranslationZ(hasFocus ? 12f : 0f);

        holder.cardmovie.setOnFocusChangeListener((view, isFocused) -> {
            holder.posterContainer.animate()
                    .scaleX(isFocused ? 1.06f : 1f)
                    .scaleY(isFocused ? 1.06f : 1f)
                    .translationZ(isFocused ? 12f : 0f)
                    .setDuration(160)
                    .start();

            if (focusListener != null) {
                // The position is read when focus changes. Events for a holder with no position,
                // or past the end of the list, are dropped.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                    focusListener.onFocusChange(arrayList.get(adapterPosition), adapterPosition, isFocused, view);
                }
            }
        });

        holder.cardmovie.setOnClickListener(view -> {
            // The series is looked up at click time, so the click reports the row this holder
            // shows now.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition, holder.iv_movie);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView iv_movie;
        private final TextView tv_movie_rating, tv_movie_title;
        private final RelativeLayout cardmovie;
        /**
         * Focus animation targets this container, not the whole card.
         */
        private final View posterContainer;

        public MyViewHolder(View itemView) {
            super(itemView);
            posterContainer = itemView.findViewById(R.id.rl_poster_container);
            iv_movie = itemView.findViewById(R.id.iv_movie);
            tv_movie_rating = itemView.findViewById(R.id.tv_movie_rating);
            tv_movie_title = itemView.findViewById(R.id.tv_movie_title);
            cardmovie = itemView.findViewById(R.id.cardmovie);
        }
    }
}
