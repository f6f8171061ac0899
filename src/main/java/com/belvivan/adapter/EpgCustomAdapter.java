/*
 * Renders EPG programme entries as rows showing a title, start and stop times, a relative day
 * label and a progress bar for the programme airing now. Timestamps arrive as strings of seconds
 * and are scaled to milliseconds before they are formatted and compared with the device clock.
 * Clicks on the row or its card view go to one optional ItemClickListener, with the holder's
 * current adapter position. Progress is computed only when a row is bound, so it advances only
 * when the row is rebound.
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

public class EpgCustomAdapter extends RecyclerView.Adapter<EpgCustomAdapter.ViewHolder> {

    private ArrayList<ItemEpg> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public EpgCustomAdapter(Context context, ArrayList<ItemEpg> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row_epg, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemEpg epg = mData.get(position);
        String title = epg.getTitle();
        // The title passes through ApplicationUtil.decodeBase64 before it is shown.
        holder.epg_title.setText(ApplicationUtil.decodeBase64(title));
        // Times are formatted in the device's default time zone; Locale.US only fixes the digit
        // style.
        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        // Timestamps are in seconds, so 3600 becomes 3,600,000 ms. parseLong throws on a null or
        // non-numeric string, and that exception is not caught here.
        Long start_time = Long.parseLong(epg.getStartTimestamp()) * 1000;
        Long stop_time = Long.parseLong(epg.getStopTimestamp()) * 1000;
        String new_start_time = sdf.format(start_time);
        String new_stop_time = sdf.format(stop_time);
        String day_title = checkDate(start_time);
        holder.start.setText(new_start_time);
        holder.end.setText(new_stop_time);
        holder.day_title.setText(day_title);
        
        // Calculate and set program progress
        long currentTime = System.currentTimeMillis();
        // Progress is the elapsed share of the slot as a whole percentage, truncated. A 60-minute
        // programme that is 15 minutes in gives 15 × 100 / 60 = 25. Before the start or after the
        // end, the bar is set to 0.
        if (currentTime >= start_time && currentTime <= stop_time) {
            long totalDuration = stop_time - start_time;
            long elapsedTime = currentTime - start_time;
            int progress = (int) ((elapsedTime * 100) / totalDuration);
            holder.progressLayout.setCurrentProgress(progress);
        } else {
            holder.progressLayout.setCurrentProgress(0);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView epg_title;
        TextView start;
        TextView end;
        TextView day_title;
        ProgressLayout progressLayout;
        View fd_live_card;

        ViewHolder(View itemView) {
            super(itemView);
            epg_title = itemView.findViewById(R.id.epg_title);
            start = itemView.findViewById(R.id.start);
            end = itemView.findViewById(R.id.end);
            day_title = itemView.findViewById(R.id.day_title);
            progressLayout = itemView.findViewById(R.id.progressLayout);
            fd_live_card = itemView.findViewById(R.id.fd_live_card);
            // The card view and the whole row forward to the same onClick, so a tap on either
            // reports this row.
            fd_live_card.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored until setClickListener supplies a listener.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Finds local midnight for today, tomorrow and the day after, then steps back to yesterday's
     * midnight. The time is then placed into half-open ranges from one midnight up to the next.
     * For example, 23:30 yesterday gives "Yesterday" and exactly midnight today gives "Today".
     * Anything earlier than yesterday, or on or after the day after tomorrow, is printed as
     * dd-MM-yyyy.
     */
    public static String checkDate(long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date today = cal.getTime();

        cal.add(Calendar.DAY_OF_YEAR, 1); // add 1 day to get tomorrow
        Date tomorrow = cal.getTime();

        cal.add(Calendar.DAY_OF_YEAR, 1); // add another day to get after tomorrow
        Date afterTomorrow = cal.getTime();

        // cal is at the day after tomorrow at this point, so going back three days lands on
        // yesterday's midnight.
        cal.add(Calendar.DAY_OF_YEAR, -3); // subtract 3 days to get yesterday
        Date yesterday = cal.getTime();

        Date day = new Date(time);

        if (!day.before(yesterday) && day.before(today)) {
            return "Yesterday";
        } else if (!day.before(today) && day.before(tomorrow)) {
            return "Today";
        } else if (!day.before(tomorrow) && day.before(afterTomorrow)) {
            return "Tomorrow";
        } else {
            // Uses the default locale and time zone, matching the midnights computed above.
            return new SimpleDateFormat("dd-MM-yyyy").format(day);
        }

    }
}
