package com.belvivan.adapter.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists subtitle track groups and highlights at most one selected row, whose index is kept in
 * row_index.
 */
public class AdapterSubTitlePlayer extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Tracks.Group> arrayList;
    private final Context context;
    private final RecyclerItemClickListener listener;
    /**
     * -1 means no row is selected. Any index outside the list also highlights nothing.
     */
    private int row_index = -1;

    public AdapterSubTitlePlayer(Context ctx, ArrayList<Tracks.Group> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.context = ctx;
        this.listener = listener;
    }

    /**
     * Maps a 1..10 scale onto 1..5 linearly. For example, 10 gives 1 + 4*9/9 = 5, 1 gives 1, and
     * 5.5 gives 1 + 4*4.5/9 = 3.
     */
    public static double convertToFiveRating(double rating) {
        return (1.0 + (4.0 * (rating - 1) / 9));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_player_sub, viewGroup, false);

        // create ViewHolder
        return new MyViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final MyViewHolder holder = (MyViewHolder) viewHolder;
        
        // Handle item click
        holder.rl_episodes.setOnClickListener(v -> {
            // The position is read at click time rather than using the bound index, which may be
            // stale once items move. It can be NO_POSITION (-1) for a detached holder, which the
            // range check on the listener call rejects.
            int adapterPosition = viewHolder.getAbsoluteAdapterPosition();
            row_index = adapterPosition;
            // A full refresh is needed so the previously selected row is rebound and loses its
            // highlight.
            notifyDataSetChanged();
            if (listener != null && adapterPosition >= 0 && adapterPosition < arrayList.size()) {
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition);
            }
        });

        // Selection state
        if (row_index == position) {
            holder.rl_episodes.setSelected(true);
            // The indicator view is optional in the layout, because findViewById returns null when
            // the id is absent.
            if (holder.iv_selected_indicator != null) {
                holder.iv_selected_indicator.setVisibility(View.VISIBLE);
            }
        } else {
            holder.rl_episodes.setSelected(false);
            if (holder.iv_selected_indicator != null) {
                holder.iv_selected_indicator.setVisibility(View.GONE);
            }
        }

        // Only the group's first format supplies the language and label.
        String language = arrayList.get(position).getTrackFormat(0).language;
        String label = arrayList.get(position).getTrackFormat(0).label;

        // 1. Determine Base Label (Primary: cleaned 'label', Fallback: language name, Default: 'Subtitle N')
        String baseLabel;
        if (label != null && !cleanTrackName(label).isEmpty()) {
            // A label made only of container tags, such as "[MP4]", cleans to "" and falls through
            // to the language name or the numbered default.
            baseLabel = cleanTrackName(label);
        } else if (language != null && !language.trim().isEmpty()) {
            baseLabel = getLanguageName(language);
        } else {
            baseLabel = "Subtitle " + (position + 1);
        }

        // 2. Format Language Code (Only append if missing in the label)
        // Check if language is not empty, valid, and actually not already inside the baseLabel
        boolean languageAlreadyInLabel = (language != null && !language.trim().isEmpty())
                && baseLabel.toLowerCase(Locale.ROOT).contains(language.toLowerCase(Locale.ROOT));
        
        String finalTitle;
        if (language == null || language.trim().isEmpty() || languageAlreadyInLabel) {
            finalTitle = baseLabel;
        } else {
            // Append the language code at the end of the name if missing
            finalTitle = baseLabel + " (" + language.toUpperCase(Locale.ROOT) + ")";
        }

        holder.tv_episodes.setText(finalTitle);
    }

    /**
     * Removes container file extensions (e.g. .mp4, .mkv) and bracket tags
     * like [MP4], (mkv) from the track name string.
     */
    public static String cleanTrackName(String name) {
        // Null yields an empty string rather than throwing.
        if (name == null) return "";
        
        // Bracketed forms are removed before the bare ".mp4"/".mkv" so "[MP4]" goes as a whole.
        // Whitespace is collapsed last to close the gaps left behind: "movie.mkv (mkv)" becomes
        // "movie".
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
     * Resolves a language code into its display name, falling back to the raw code.
     */
    public static String getLanguageName(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return "";
        }
        
        try {
            // The display name is in the device's default locale, so titles change with the system
            // language.
            Locale locale = new Locale(languageCode);
            String displayName = locale.getDisplayName();
            if (displayName != null && !displayName.isEmpty()) {
                return displayName;
            }
        } catch (Exception ignored) {
            // Ignore exception, fallback to raw code
        }
        
        // This is reached when the display name is empty or Locale construction throws.
        return languageCode;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public interface RecyclerItemClickListener {
        void onClickListener(Tracks.Group item, int position);
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_duration, tv_episodes;
        ImageView iv_selected_indicator;
        RatingBar rb_episodes;
        private final View rl_episodes;

        public MyViewHolder(View view) {
            super(view);
            tv_name = view.findViewById(R.id.tv_name);
            tv_episodes = view.findViewById(R.id.tv_episodes);
            rl_episodes = view.findViewById(R.id.rl_episodes);
            iv_selected_indicator = view.findViewById(R.id.iv_selected_indicator);
        }
    }

    /**
     * Selects a row programmatically. Pass -1 to clear the selection.
     */
    public void select(int position) {
        row_index = position;
        notifyDataSetChanged();
    }
}
