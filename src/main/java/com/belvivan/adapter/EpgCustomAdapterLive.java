/*
 * Shows a list of programme-guide entries, one row per ItemEpg, each with a title, start and end
 * times, a "Now" or "Next" label and a progress bar for the programme on air. onBindViewHolder
 * reads a row's timestamps as seconds, formats them as 24-hour times, and works out how far the
 * current moment has got through that span. Row clicks go through the ViewHolder to whatever
 * listener was last given to setClickListener. The static checkDate helper turns a millisecond
 * time into a relative day name or a dd-MM-yyyy date.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.ProgressLayout;
import com.belvivan.item.live.ItemEpg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EpgCustomAdapterLive extends RecyclerView.Adapter<EpgCustomAdapterLive.ViewHolder> {

    /**
     * Held by reference, so rows reflect the caller's list as it is at each bind.
     */
    private ArrayList<ItemEpg> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public EpgCustomAdapterLive(Context context, ArrayList<ItemEpg> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row_epg_live, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the item
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The title goes through ApplicationUtil.decodeBase64 before it is shown.
        final ItemEpg item = mData.get(position);
        String title = item.getTitle();
        holder.epg_title.setText(ApplicationUtil.decodeBase64(title));

        // Format Start Time & End Time
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        // The timestamps arrive as strings of whole seconds and are multiplied by 1000 to get
        // milliseconds, the unit used by the formatter and by System.currentTimeMillis.
        final Long startTimestamp = Long.parseLong(item.getStartTimestamp()) * 1000;
        final Long stopTimestamp = Long.parseLong(item.getStopTimestamp()) * 1000;
        String startTime = timeFormat.format(startTimestamp);
        String stopTime = timeFormat.format(stopTimestamp);

        // Only the first row is labelled "Now"; every later row reads "Next", whatever its times
        // are.
        String label = "Next";

        if(position == 0)
            label = "Now";

        holder.start.setText(startTime);
        holder.end.setText(stopTime);
        holder.day_title.setText(label);

        // Live progress
        long now = System.currentTimeMillis();

        // Both ends are inclusive, so the bar shows 0 at the exact start and 100 at the exact
        // stop.
        if (now >= startTimestamp && now <= stopTimestamp) {

            long duration = stopTimestamp - startTimestamp;
            long elapsed = now - startTimestamp;

            // Percentage of the span already elapsed, for example start 1000 s, stop 4600 s, now
            // 1900 s gives 900000 * 100 / 3600000 = 25.
            int progress = (int) ((elapsed * 100) / duration);

            holder.progressLayout.setCurrentProgress(progress);
        } else {
            holder.progressLayout.setCurrentProgress(0); // done / not started
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView epg_title, start, end, day_title;
        View fd_live_card;

        ProgressLayout progressLayout;
        ViewHolder(View itemView) {
            super(itemView);
            epg_title = itemView.findViewById(R.id.epg_title);
            start = itemView.findViewById(R.id.start);
            end = itemView.findViewById(R.id.end);
            day_title = itemView.findViewById(R.id.day_title);
            progressLayout = itemView.findViewById(R.id.progressLayout);
            fd_live_card = itemView.findViewById(R.id.fd_live_card);

            // The card and the whole row both report clicks, so a tap on either gives the listener
            // the same adapter position.
            fd_live_card.setOnClickListener(this);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks are ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the caller to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Returns "Yesterday", "Today" or "Tomorrow" when the time falls strictly inside that local
     * calendar day, and otherwise a dd-MM-yyyy date in the default locale.
     */
    public static String checkDate(long dateOfProgram){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date midnightToday = c.getTime();

        // Each add moves the same calendar, so the cutoffs are built one after another from
        // today's midnight.
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date midnightTomorrow = c.getTime();

        c.add(Calendar.DAY_OF_YEAR, 1);
        Date midnightAfterTomorrow = c.getTime();

        // The calendar now sits at the midnight after tomorrow, so going back three days lands on
        // yesterday's midnight.
        c.add(Calendar.DAY_OF_YEAR, -3);
        Date midnightYesterday = c.getTime();


        Date myDate = new Date(dateOfProgram);

        if (myDate.after(midnightYesterday) && myDate.before(midnightToday))
            return "Yesterday";
        if (myDate.after(midnightToday) && myDate.before(midnightTomorrow))
            return "Today";
        if (myDate.after(midnightTomorrow) && myDate.before(midnightAfterTomorrow))
            return "Tomorrow";

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        return dateFormat.format(myDate);
    }

}
