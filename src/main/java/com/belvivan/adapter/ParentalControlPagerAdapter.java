/*
 * Supplies the fragments and tab labels for a parental-control pager: three category pages built
 * with content types 1, 2 and 3, then a settings page. Titles are resolved once at construction,
 * from string resources when a context exists and from fixed English text otherwise. The tab-view
 * helpers inflate a custom tab layout and restyle its label as tabs are selected or left. Selected
 * styles give white text, and unselected ones give a fixed non-white color.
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
import com.belvivan.fragment.ParentalControlCategoriesFragment;
import com.belvivan.fragment.ParentalControlSettingFragment;

import java.util.ArrayList;

public class ParentalControlPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    /**
     * Always four slots, one per page that getItem knows, whatever count is passed in.
     */
    private final String[] tabTitles = new String[4];
    /**
     * Page count reported to the pager; a zero or negative constructor argument falls back to 4.
     */
    private int mNumOfTabs = 4;
    private ArrayList<Integer> tabServicesTotalCount = new ArrayList<>();

    public ParentalControlPagerAdapter(FragmentManager fm, int numOfTabs, Context myContext, ArrayList<Integer> tabServicesTotalCount) {
        // With this behavior only the shown page's fragment reaches the resumed state; the others
        // stay started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mNumOfTabs = numOfTabs > 0 ? numOfTabs : 4;
        context = myContext;
        this.tabServicesTotalCount = tabServicesTotalCount;
        initTitles();
    }

    public ParentalControlPagerAdapter(FragmentManager fm, Context myContext) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mNumOfTabs = 4;
        context = myContext;
        initTitles();
    }

    /**
     * Must run after context is assigned, which both constructors do first.
     */
    private void initTitles() {
        if (context != null) {
            tabTitles[0] = context.getResources().getString(R.string.live_tv_home);
            tabTitles[1] = context.getResources().getString(R.string.movies_home);
            tabTitles[2] = context.getResources().getString(R.string.series_home);
            tabTitles[3] = context.getResources().getString(R.string.settings);
        } else {
            tabTitles[0] = "Live TV";
            tabTitles[1] = "Movies";
            tabTitles[2] = "Series";
            tabTitles[3] = "Security PIN";
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 give the category fragment for types 1, 2 and 3, and position 3 gives
        // the settings fragment; any other position falls back to type 1.
        switch (position) {
            case 0:
                return ParentalControlCategoriesFragment.newInstance(1);
            case 1:
                return ParentalControlCategoriesFragment.newInstance(2);
            case 2:
                return ParentalControlCategoriesFragment.newInstance(3);
            case 3:
                return new ParentalControlSettingFragment();
            default:
                return ParentalControlCategoriesFragment.newInstance(1);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With a count above 4, the extra pages get an empty title.
        if (position >= 0 && position < tabTitles.length) {
            return tabTitles[position];
        }
        return "";
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    public View getTabView(int positionTab) {
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so no container's layout params apply; the caller attaches
        // the view to a tab.
        View view = inflater.inflate(R.layout.tablayout_invoices, null);
        TextView tv = view.findViewById(R.id.tv_tab_service_name);
        // An out-of-range position keeps the layout's default label text.
        if (tv != null && positionTab >= 0 && positionTab < tabTitles.length) {
            tv.setText(tabTitles[positionTab]);
            tv.setVisibility(TextView.VISIBLE);
        }
        return view;
    }

    /**
     * Bold typeface when one is given, otherwise the current typeface stays, with white text; a
     * null view or a layout without the label does nothing.
     */
    public void selectPaidTabView(View selectedTabView, Typeface fontOPenSansBold, int position) {
        if (selectedTabView != null) {
            TextView tv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansBold != null) tv.setTypeface(fontOPenSansBold);
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    public void selectUnpaidTabView(View selectedTabView, Typeface fontOPenSansBold) {
        if (selectedTabView != null) {
            TextView tv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansBold != null) tv.setTypeface(fontOPenSansBold);
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Regular typeface when given, with the fixed unselected color, and the same null handling as
     * the selected helpers.
     */
    public void unselectPaidTabView(View selectedTabView, Typeface fontOPenSansRegular) {
        if (selectedTabView != null) {
            TextView tv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansRegular != null) tv.setTypeface(fontOPenSansRegular);
                tv.setTextColor(Color.parseColor("#A9B7D0"));
            }
        }
    }

    public void unselectUnpaidTabView(View selectedTabView, Typeface fontOPenSansRegular) {
        if (selectedTabView != null) {
            TextView tv = selectedTabView.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansRegular != null) tv.setTypeface(fontOPenSansRegular);
                tv.setTextColor(Color.parseColor("#A9B7D0"));
            }
        }
    }

    /**
     * Applies the selected styling, bold when given and white text, to the tab that opens first.
     */
    public void setDefaultOpningViewTab(View viewDefaultOPeningTab, Typeface fontOPenSansBold) {
        if (viewDefaultOPeningTab != null) {
            TextView tv = viewDefaultOPeningTab.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansBold != null) tv.setTypeface(fontOPenSansBold);
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    public void setSecondViewTab(View viewsec, Typeface fontOPenSansBold) {
        if (viewsec != null) {
            TextView tv = viewsec.findViewById(R.id.tv_tab_service_name);
            if (tv != null) {
                if (fontOPenSansBold != null) tv.setTypeface(fontOPenSansBold);
                tv.setTextColor(Color.WHITE);
            }
        }
    }
}
