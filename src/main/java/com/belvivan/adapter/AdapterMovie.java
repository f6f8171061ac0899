/*
 * Binds movies to poster cards with a title, an optional rating badge and a poster image. The
 * rating text is cleaned before display: empty, n/a and zero values hide the badge, numbers are
 * shown with one decimal, and other text is shown as is. Focus on a card scales and raises its
 * poster container. Binding resets that state to match the card's current focus, so recycled
 * holders do not keep another card's zoom. Focus changes go to an optional listener, and clicks go
 * to the click listener together with the poster ImageView.
 */
package com.belvivan.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.movie.ItemMovies;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterMovie extends RecyclerView.Adapter<AdapterMovie.MyViewHolder> {

    private final RecyclerItemClickListener listener;
    private final ArrayList<ItemMovies> arrayList;
    private RecyclerItemFocusListener focusListener;

    public AdapterMovie(ArrayList<ItemMovies> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
    }

    public interface RecyclerItemFocusListener {
        void onFocusChange(ItemMovies item, int position, boolean hasFocus, View view);
    }

    /**
     * The field is read at event time, so the listener may be set after rows are bound.
     */
    public void setOnItemFocusListener(RecyclerItemFocusListener focusListener) {
        this.focusListener = focusListener;
    }
    /**
     * The ImageView passed with a click is the holder's poster view for that row.
     */
    public interface RecyclerItemClickListener {
        void onClickListener(ItemMovies itemMovies, int position, ImageView imageView);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_movie_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final ItemMovies itemMovies = arrayList.get(position);

        holder.tv_movie_title.setText(itemMovies.getName());

        String rawRating = itemMovies.getRating();
        // Only "0", "0.0" and "0.00" are filtered as strings. Other zero spellings such as "0.000"
        // still reach the parse and are hidden by the rating > 0 check.
        if (rawRating != null && !rawRating.trim().isEmpty()
                && !rawRating.equalsIgnoreCase("n/a")
                && !rawRating.equals("0") && !rawRating.equals("0.0") && !rawRating.equals("0.00")) {
            try {
                // Example: "7.456" parses to 7.456 and shows as "7.5". Locale.US keeps a dot as
                // the decimal separator whatever the device locale.
                double rating = Double.parseDouble(rawRating);
                if (rating > 0) {
                    holder.tv_movie_rating.setText(String.format(Locale.US, "%.1f", rating));
                    holder.tv_movie_rating.setVisibility(View.VISIBLE);
                } else {
                    // A negative number also hides the badge.
                    holder.tv_movie_rating.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Text that is not a number, such as "PG", makes parseDouble throw, and the raw
                // string is shown instead.
                holder.tv_movie_rating.setText(rawRating);
                holder.tv_movie_rating.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_movie_rating.setVisibility(View.GONE);
        }

        // The blank check trims the string, but the untrimmed string is parsed.
        if (itemMovies.getStreamIcon() != null && !itemMovies.getStreamIcon().trim().isEmpty()) {
            Uri uri = Uri.parse(itemMovies.getStreamIcon());
            holder.iv_movie.setImageURI(uri);
        } else {
            // A null URI clears the previous poster from a recycled holder.
            holder.iv_movie.setImageURI((Uri) null);
        }

        // A running focus animation is cancelled and the scale is set directly, so a holder reused
        // while zoomed does not keep another card's zoom. If the card still holds focus, it stays
        // at 1.06 and raised by 12.
        holder.posterContainer.animate().cancel();
        boolean hasFocus = holder.cardmovie.hasFocus();
        holder.posterContainer.setScaleX(hasFocus ? 1.06f : 1.0f);
        holder.posterContainer.setScaleY(hasFocus ? 1.06f : 1.0f);
        holder.posterContainer.setTranslationZ(hasFocus ? 12f : 0f);

        holder.cardmovie.setOnFocusChangeListener((v, isFocused) -> {
            // Focus gained animates the poster to 1.06 and translationZ 12 over 160 ms, and focus
            // lost animates it back to 1.0 and 0.
            holder.posterContainer.animate()
                    .scaleX(isFocused ? 1.06f : 1.0f)
                    .scaleY(isFocused ? 1.06f : 1.0f)
                    .translationZ(isFocused ? 12f : 0f)
                    .setDuration(160)
                    .start();

            if (focusListener != null) {
                // The binding position is checked against the list size, so events that arrive
                // during removal do not index past the end.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < arrayList.size()) {
                    focusListener.onFocusChange(arrayList.get(pos), pos, isFocused, v);
                }
            }
        });

        holder.cardmovie.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && pos < arrayList.size()) {
                listener.onClickListener(arrayList.get(pos), pos, holder.iv_movie);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it is not tied to a particular movie.
        return position;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView iv_movie;
        private final TextView tv_movie_title;
        private final TextView tv_movie_rating;
        private final RelativeLayout cardmovie;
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
