/*
 * Shows the audio track groups of a Media3 Tracks object as selectable rows, tracking one
 * highlighted row in row_index. Each row's text is built from the first format of its group: the
 * cleaned label if one is left, otherwise the language's display name, otherwise a numbered
 * placeholder. A language code is appended when the text does not already contain it. A row click
 * stores its position, rebinds every row so only that row is highlighted, and then reports the
 * group to the listener. select() moves the highlight from outside without calling the listener.
 */
package com.belvivan.adapter.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterAudioDescPlayer extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Tracks.Group> arrayList;
    /**
     * -1 means no row is highlighted; onBindViewHolder compares it with each bound position.
     */
    private int row_index = -1;
    private final RecyclerItemClickListener listener;
    private final Context context;

    public AdapterAudioDescPlayer(Context context, ArrayList<Tracks.Group> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.context = context;
        this.listener = listener;
    }

    public interface RecyclerItemClickListener {

        void onClickListener(Tracks.Group group, int position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_player_audio, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        MyViewHolder myViewHolder = (MyViewHolder) holder;

        myViewHolder.rl_episodes.setOnClickListener(v -> {
            // The position is read at click time rather than taken from the bind, because a
            // recycled holder may now show another row; the range check below keeps a stale value
            // from reaching the listener.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            row_index = adapterPosition;
            // The previous highlighted row is not kept, so every row is rebound to clear its old
            // highlight.
            notifyDataSetChanged();
            if (listener != null && adapterPosition >= 0 && adapterPosition < arrayList.size()) {
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition);
            }
        });

        if (row_index == position) {
            myViewHolder.rl_episodes.setSelected(true);
            if (myViewHolder.iv_selected_indicator != null)
                myViewHolder.iv_selected_indicator.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.rl_episodes.setSelected(false);
            if (myViewHolder.iv_selected_indicator != null)
                myViewHolder.iv_selected_indicator.setVisibility(View.GONE);
        }

        // Extract audio track information
        String language = arrayList.get(position).getTrackFormat(0).language;
        // Only format 0 of each group is read, so the row describes the first track of that group.
        String label = arrayList.get(position).getTrackFormat(0).label;

        // Use label first, then language
        String trackName;
        // The cleaned label is tested, so a label made only of artifacts, such as "[MP4]", falls
        // back to the language.
        if (label != null && !cleanTrackName(label).isEmpty()) {
            // Clean the label to remove .mp4 and bracket artifacts
            trackName = cleanTrackName(label);
        } else if (language != null && !language.trim().isEmpty()) {
            // Convert language code to full name
            trackName = getLanguageName(language);
        } else {
            // With neither label nor language, the third row reads "Audio Track 3".
            trackName = "Audio Track " + (position + 1);
        }

        // Add language code in parentheses if the displayed name doesn't already contain it
        if (language != null && !language.trim().isEmpty() &&
                !trackName.toLowerCase(Locale.ROOT).contains(language.toLowerCase(Locale.ROOT))) {
            // With an English default locale, code "de" gives "German", which lacks "de", so the
            // row shows "German (DE)"; "fr" gives "French", which already contains "fr", so
            // nothing is added.
            trackName = trackName + " (" + language.toUpperCase(Locale.ROOT) + ")";
        }

        myViewHolder.tv_episodes.setText(trackName);
    }

    /**
     * Clean track name by removing file extensions and artifacts
     */
    public static String cleanTrackName(String name) {
        if (name == null) {
            return "";
        }

        // Patterns run in order and ignore case. For example, "Movie.mp4 (mkv)" loses ".mp4" and
        // then "(mkv)", and the whitespace collapse and trim leave "Movie".
        return name
                .replaceAll("(?i)\\[\\s*mp4\\s*\\]", "")
                .replaceAll("(?i)\\(\\s*mp4\\s*\\)", "")
                .replaceAll("(?i)\\.mp4", "")
                .replaceAll("(?i)\\[\\s*mkv\\s*\\]", "")
                .replaceAll("(?i)\\(\\s*mkv\\s*\\)", "")
                .replaceAll("(?i)\\.mkv", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Convert language code to full name
     * Uses Java's built-in Locale to get language names automatically
     */
    public static String getLanguageName(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }

        try {
            // The code is used as the locale's language, and getDisplayName renders it in the
            // device's default locale.
            Locale locale = new Locale(code);
            String displayName = locale.getDisplayName();

            if (displayName != null && !displayName.isEmpty()) {
                return displayName;
            }
        } catch (Exception e) {
        }

        // Reached when the display name is empty or Locale construction threw, so the raw code is
        // shown.
        return code;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_episodes, tv_duration;
        RatingBar rb_episodes;
        /**
         * The clickable row; its selected state mirrors row_index.
         */
        private final View rl_episodes;
        ImageView iv_selected_indicator;

        public MyViewHolder(View view) {
            super(view);
            tv_name = view.findViewById(R.id.tv_name);
            tv_episodes = view.findViewById(R.id.tv_episodes);
            rl_episodes = view.findViewById(R.id.rl_episodes);
            iv_selected_indicator = view.findViewById(R.id.iv_selected_indicator);
        }
    }

    /**
     * External method to select a specific position
     */
    public void select(int position) {
        // Unlike a click, this does not notify the listener.
        row_index = position;
        notifyDataSetChanged();
    }

    public static double convertToFiveRating(double rating) {
        // Maps 1..10 linearly onto 1..5: 1 gives 1, 10 gives 5, and 5.5 gives (4.5 × 4 / 9) + 1 =
        // 3.
        return ((rating - 1) * (5 - 1) / (10 - 1)) + 1;
    }
}
