/*
 * Feeds a three-page pager of live, movie and series lists, each built with a flag taken from the
 * mode string given at construction. Tab views and page titles come from the same three string
 * resources, indexed by position. The styling helpers set a typeface and white label text, so
 * selected and unselected tabs differ only in the typeface passed in.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belvivan.R;
import com.belvivan.fragment.FavliveFragment;
import com.belvivan.fragment.SerieFavFragment;
import com.belvivan.fragment.VodFavFragment;

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Index order matches getItem, with 0 live, 1 movies and 2 series; getTabView and getPageTitle
     * index it directly, so a position outside 0 to 2 throws.
     */
    private static final int[] TAB_TITLES = new int[]{R.string.live_tv_home, R.string.movies_home, R.string.series_home};
    private final Context mContext;
    /**
     * Must be non-null, since getItem calls equals on it.
     */
    private final String type;

    public SectionsPagerAdapter(Context context, FragmentManager fm, String mtype) {
        super(fm);
        mContext = context;
        type = mtype;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 1) {
            // Each page gets 0 when the mode is exactly "favorite", matched case-sensitively, and
            // 1 for any other string.
            return VodFavFragment.newInstance(type.equals("favorite") ? 0 : 1);
        } else if (position == 2) {
            return SerieFavFragment.newInstance(type.equals("favorite") ? 0 : 1);
        } else {
            // Position 0, and any position other than 1 or 2, yields the live list.
            return FavliveFragment.newInstance(type.equals("favorite") ? 0 : 1);
        }
    }

    public View getTabView(int position) {
        // Inflated with no parent; the caller places the view in a tab.
        View view = LayoutInflater.from(mContext).inflate(R.layout.tablayout_invoices, null);
        TextView tv = view.findViewById(R.id.tv_tab_service_name);
        tv.setText(TAB_TITLES[position]);
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }
    /**
     * Each styling helper sets white text and swaps only the typeface. A null view is ignored, but
     * the layout must contain the label id, since the TextView is used without a null check.
     */
    public void selectPaidTabView(View selectedTabView, Typeface fontOPenSansBold, int position) {

        if (selectedTabView != null) {
            TextView titleTv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansBold);
            titleTv.setTextColor(Color.parseColor("#ffffff"));

        }
    }

    public void selectUnpaidTabView(View selectedTabView, Typeface fontOPenSansBold) {

        if (selectedTabView != null) {

            TextView titleTv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansBold);
            titleTv.setTextColor(Color.parseColor("#ffffff"));

        }
    }

    /**
     * Leaves the text white as well, so only the regular typeface marks the tab as unselected.
     */
    public void unselectPaidTabView(View selectedTabView, Typeface fontOPenSansRegular) {

        if (selectedTabView != null) {
            TextView titleTv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansRegular);
            titleTv.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public void unselectUnpaidTabView(View selectedTabView, Typeface fontOPenSansRegular) {

        if (selectedTabView != null) {

            TextView titleTv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansRegular);
            titleTv.setTextColor(Color.parseColor("#ffffff"));

        }
    }

    public void setDefaultOpningViewTab(View viewDefaultOPeningTab, Typeface fontOPenSansBold) {

        if (viewDefaultOPeningTab != null) {
            TextView titleTv = viewDefaultOPeningTab.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansBold);
            titleTv.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public void setSecondViewTab(View viewsec, Typeface fontOPenSansBold) {

        if (viewsec != null) {
            TextView titleTv = viewsec.findViewById(R.id.tv_tab_service_name);
            titleTv.setTypeface(fontOPenSansBold);
            titleTv.setTextColor(Color.parseColor("#ffffff"));
        }
    }


    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
