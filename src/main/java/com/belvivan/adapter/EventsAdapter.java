/*
 * Shows a growing list of event items, each with a title, an optional league line, an optional
 * start date and time, and artwork. The artwork is either two team logos tinted from their own
 * colours or, when neither logo can be shown, the event's general image. If there is no image
 * either, the whole artwork area is hidden. append adds rows at the end, and a tap on a row passes
 * its EventItem to the consumer given to the constructor.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.activation.model.EventItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public final class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventHolder> {
    private final List<EventItem> events = new ArrayList<>();
    private final Consumer<EventItem> onEventClick;
    /**
     * Both formats come from the device settings, so the date style and the 12- or 24-hour clock
     * follow the user's system choice.
     */
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;

    public EventsAdapter(Context context, Consumer<EventItem> onEventClick) {
        this.onEventClick = onEventClick;
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Skips null entries and signals only the rows really added, for example 3 existing rows plus
     * [a, null, b] gives an insert at position 3 with a count of 2, and an all-null list gives a
     * count of 0.
     */
    public void append(List<EventItem> values) {
        int inserted = events.size();
        for (EventItem value : values) {
            if (value != null) events.add(value);
        }
        notifyItemRangeInserted(inserted, events.size() - inserted);
    }

    @Override @NonNull
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.belvivan.R.layout.item_event, parent, false);
        return new EventHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        EventItem event = events.get(position);
        holder.title.setText(event.getTitle());
        holder.itemView.setOnClickListener(view -> onEventClick.accept(event));
        String league = event.getLeagueName();
        holder.league.setText(league);
        // A blank or null league hides the line, so the layout does not keep an empty gap.
        holder.league.setVisibility(TextUtils.isEmpty(league) ? View.GONE : View.VISIBLE);
        Date start = event.getStartsAt();
        holder.startTime.setVisibility(start == null ? View.GONE : View.VISIBLE);
        if (start != null) {
            holder.startTime.setText(holder.itemView.getContext().getString(
                    com.belvivan.R.string.events_start_time, dateFormat.format(start), timeFormat.format(start)));
        }
        bindArtwork(holder, event);
    }

    private void bindArtwork(EventHolder holder, EventItem event) {
        RequestManager images = Glide.with(holder.itemView);
        // Holders are recycled, so the earlier row's image request is cleared and the artwork
        // state is reset before anything new loads.
        images.clear(holder.image);
        holder.image.setVisibility(View.GONE);
        holder.artwork.setVisibility(View.VISIBLE);
        String homeUrl = artworkUrl(event.getHomeLogo());
        String awayUrl = artworkUrl(event.getAwayLogo());
        resetTeamLogo(images, holder.homeLogo, homeUrl);
        resetTeamLogo(images, holder.awayLogo, awayUrl);
        // Falls back to the event image once no team logo is shown
        Runnable bindGeneric = () -> {
            if (holder.homeLogo.getVisibility() != View.GONE || holder.awayLogo.getVisibility() != View.GONE) return;
            String generic = artworkUrl(event.getImage());
            if (generic == null) holder.artwork.setVisibility(View.GONE);
            else {
                holder.image.setVisibility(View.VISIBLE);
                images.load(generic).centerCrop().into(holder.image);
            }
        };
        if (homeUrl == null && awayUrl == null) {
            bindGeneric.run();
            return;
        }
        if (homeUrl != null) loadTeamLogo(images, holder.homeLogo, homeUrl, bindGeneric);
        if (awayUrl != null) loadTeamLogo(images, holder.awayLogo, awayUrl, bindGeneric);
    }

    /**
     * Trims the value and turns null, empty or whitespace-only strings into null, so "  " counts
     * as no URL.
     */
    private static String artworkUrl(String value) {
        String trimmed = value == null ? null : value.trim();
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }

    private void resetTeamLogo(RequestManager images, ImageView view, String url) {
        images.clear(view);
        view.setBackground(null);
        // A logo that has a URL is set to INVISIBLE rather than GONE, so it keeps its space while
        // loading and bindGeneric does not treat it as unavailable yet.
        view.setVisibility(url == null ? View.GONE : View.INVISIBLE);
    }

    private void loadTeamLogo(RequestManager images, ImageView view, String url, Runnable onUnavailable) {
        // Decoded as a 64x64 bitmap, and hardware bitmaps are turned off because Palette has to
        // read the pixels.
        images.asBitmap().load(url)
            .override(64, 64)
            .fitCenter()
            .disallowHardwareConfig()
            .listener(new RequestListener<Bitmap>() {
                @Override public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean firstResource) {
                    // Hiding the view before calling back lets the fallback check see this logo as
                    // gone.
                    view.setVisibility(View.GONE);
                    onUnavailable.run();
                    return false;
                }

                @Override public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource source, boolean firstResource) {
                    Palette palette = Palette.from(resource).generate();
                    int fallback = ContextCompat.getColor(view.getContext(), com.belvivan.R.color.dashboard_secondary);
                    // Tries the vibrant swatch first, then the dominant colour, and finally the
                    // theme's secondary colour.
                    int color = palette.getVibrantColor(palette.getDominantColor(fallback));
                    float density = view.getResources().getDisplayMetrics().density;
                    GradientDrawable background = new GradientDrawable();
                    background.setCornerRadius(8f * density);
                    // Fill alpha 52 of 255 gives a faint tint, and the stroke uses alpha 200 at
                    // about one density-scaled pixel, around a corner radius of 8 dp.
                    background.setColor(ColorUtils.setAlphaComponent(color, 52));
                    background.setStroke(Math.round(density), ColorUtils.setAlphaComponent(color, 200));
                    view.setBackground(background);
                    view.setVisibility(View.VISIBLE);
                    // Returning false lets Glide still put the bitmap into the view itself.
                    return false;
                }
            }).into(view);
    }

    @Override public int getItemCount() { return events.size(); }

    static final class EventHolder extends RecyclerView.ViewHolder {
        final View artwork;
        final ImageView image;
        final TextView title;
        final TextView league;
        final TextView startTime;
        final ImageView homeLogo;
        final ImageView awayLogo;

        EventHolder(@NonNull View itemView) {
            super(itemView);
            artwork = itemView.findViewById(com.belvivan.R.id.event_artwork);
            image = itemView.findViewById(com.belvivan.R.id.event_image);
            title = itemView.findViewById(com.belvivan.R.id.event_title);
            league = itemView.findViewById(com.belvivan.R.id.event_league);
            startTime = itemView.findViewById(com.belvivan.R.id.event_start_time);
            homeLogo = itemView.findViewById(com.belvivan.R.id.event_home_logo);
            awayLogo = itemView.findViewById(com.belvivan.R.id.event_away_logo);
        }
    }
}
