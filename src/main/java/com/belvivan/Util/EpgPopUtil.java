/*
 * Shows a focusable popup beside a view, listing the programme guide for one stream fetched over
 * the network. The constructor anchors the popup at the view's top-right corner and opens it at
 * once. showPopup binds an adapter to an initially empty list and starts getEpgData. LoadEpg's
 * onEnd callback then refills that same list, refreshes the adapter and scrolls to the programme
 * airing now. Without a network connection only a toast appears and the list stays empty.
 */
package com.belvivan.Util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.helper.Helper;
import com.belvivan.adapter.EpgCustomAdapter;
import com.belvivan.asyncTask.LoadEpg;
import com.belvivan.interfaces.EpgListener;
import com.belvivan.item.live.ItemEpg;

import java.util.ArrayList;

public class EpgPopUtil {
    Context context;
    Helper helper;
    EpgCustomAdapter adapterEpg;
    ArrayList<ItemEpg> arrayListEpg = new ArrayList<>();
    private SharedPref sharedPref;
    private ProgressBar progressBar;
    private RecyclerView rv_epg;

    public interface PopUpListener {
        void onClickListener(int pos);
    }

    public EpgPopUtil(Context context, View view, String streamId, PopUpListener listener) {
        int[] location = new int[2];

        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        view.getLocationOnScreen(location);

        //Initialize the Point with x, and y positions
        Point point = new Point();
        // The anchor is the view's right edge and top in screen coordinates; showPopup then
        // offsets it 200 px left and 60 px down.
        point.x = location[0] + view.getWidth();
        point.y = location[1];

        helper = new Helper(context);
        sharedPref = new SharedPref(context);
        this.context = context;
        // Field initializers run before the constructor body, so this replaces the "0" default
        // declared below; it must precede showPopup, because getEpgData builds its request from
        // it.
        this.streamId = streamId;
        showPopup(context, point, listener);

    }

    String streamId = "0";

    public void showPopup(Context context, Point p, PopUpListener listener) {
        //Inflate the Popup using XML file
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout_epg, null);

        // create the popup window
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        // Closes the popup window when touch outside of it - when looses focus
        popup.setFocusable(true);

        // Setting a background drawable, together with setFocusable, lets touches outside the
        // popup dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setAnimationStyle(R.style.popup_window_animation);
        // Show the popup at the specified location, 200 pixels left of and 60 pixels below the anchor point
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x - 200, p.y + 60);

        rv_epg = layout.findViewById(R.id.rv_epg);
        rv_epg.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rv_epg.setItemAnimator(new DefaultItemAnimator());
        rv_epg.setHasFixedSize(true);
        // The adapter is given arrayListEpg itself; onEnd clears and refills that same list object
        // instead of replacing it, then calls notifyDataSetChanged.
        adapterEpg = new EpgCustomAdapter(context, arrayListEpg);
        rv_epg.setAdapter(adapterEpg);
        // The list is still empty here; the scroll is repeated in onEnd once data arrives.
        rv_epg.scrollToPosition(findCurrentProgramPosition());
        progressBar = layout.findViewById(R.id.progressBar);
        getEpgData();
    }

    private void getEpgData() {
        if (helper.isNetworkAvailable()) {
            LoadEpg loadEpg = new LoadEpg(context, new EpgListener() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEnd(String success, ArrayList<ItemEpg> arrayListEpg) {
                    Log.d("stream", arrayListEpg.size() + "  " + success);
                    progressBar.setVisibility(View.GONE);
                    // Old entries are dropped even when the new result is empty, so an empty load
                    // leaves the list blank.
                    EpgPopUtil.this.arrayListEpg.clear();
                    if (!arrayListEpg.isEmpty() && arrayListEpg.size() > 0) {

                        EpgPopUtil.this.arrayListEpg.addAll(arrayListEpg);

                    }
                    adapterEpg.notifyDataSetChanged();
                    rv_epg.scrollToPosition(findCurrentProgramPosition());
                }
            }, helper.getAPIRequestID("get_simple_data_table", "stream_id", streamId, sharedPref.getUserName(), sharedPref.getPassword()));
            loadEpg.execute();
        } else {
            Toast.makeText(context, context.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    private int findCurrentProgramPosition() {
        long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < arrayListEpg.size(); i++) {
            ItemEpg program = arrayListEpg.get(i);
            // Timestamps are read as seconds and scaled to milliseconds: a start of "60" and a
            // stop of "120" give 60,000 to 120,000 ms, and a current time of 90,000 ms selects
            // that entry.
            long startTimeMillis = Long.parseLong(program.getStartTimestamp()) * 1000L;
            long endTimeMillis = Long.parseLong(program.getStopTimestamp()) * 1000L;

            // Check if the current time falls within the program's start and end time
            if (currentTimeMillis >= startTimeMillis && currentTimeMillis <= endTimeMillis) {
                return i; // Return the position of the current program
            }
        }
        // Returned for an empty list or when no entry spans the current time.
        return -1; // Return -1 if no current program is found
    }

}
