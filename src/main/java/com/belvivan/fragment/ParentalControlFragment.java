/*
 * Hosts the parental-control tabs in a ViewPager linked to a TabLayout. onCreateView binds the
 * views, makes the back icon forward to the activity's back handling, and then calls setupTabs.
 * setupTabs builds a ParentalControlPagerAdapter on the child fragment manager with a page count
 * of 4. It then links the tabs and swaps each tab's default view for the adapter's custom view.
 */
package com.belvivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvivan.R;
import com.belvivan.adapter.ParentalControlPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ParentalControlFragment extends Fragment {

    private ViewPager pager;
    private TabLayout tabLayoutInvoices;
    /**
     * The same list object is handed to the pager adapter, and the field is final so that
     * reference never changes.
     */
    private final ArrayList<Integer> tabInvoicesTotalCount = new ArrayList<>();
    private Context context;

    public ParentalControlFragment() {
        // Required empty public constructor
    }

    public static ParentalControlFragment newInstance(String param1, String param2) {
        return new ParentalControlFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_parental_control, container, false);

        pager = mView.findViewById(R.id.pager);
        tabLayoutInvoices = mView.findViewById(R.id.tab_layout_invoices);
        View ivBackPress = mView.findViewById(R.id.iv_back_press);
        
        if (ivBackPress != null) {
            ivBackPress.setOnClickListener(v -> {
                if (getActivity() != null) {
                    // Forwards to the host activity's back handling, so this fragment decides
                    // nothing about navigation itself.
                    getActivity().onBackPressed();
                }
            });
        }

        // context must be set before setupTabs, which returns early without building any tabs if
        // it is null.
        context = getContext();
        setupTabs();

        return mView;
    }

    private void setupTabs() {
        if (pager == null || context == null) return;

        // The child fragment manager is used because the pages are fragments nested inside this
        // one; 4 is the page count given to the adapter.
        ParentalControlPagerAdapter adapter = new ParentalControlPagerAdapter(
                getChildFragmentManager(),
                4,
                context,
                tabInvoicesTotalCount
        );

        pager.setAdapter(adapter);
        if (tabLayoutInvoices != null) {
            // setupWithViewPager creates one tab per adapter page, so the custom views can only be
            // applied after it, in the loop below.
            tabLayoutInvoices.setupWithViewPager(pager);

            // Use the adapter's custom tab views
            for (int i = 0; i < tabLayoutInvoices.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayoutInvoices.getTabAt(i);
                if (tab != null) {
                    View customTab = adapter.getTabView(i);
                    // When the adapter returns null for a position, that tab keeps the default
                    // view from setupWithViewPager.
                    if (customTab != null) {
                        tab.setCustomView(customTab);
                    }
                }
            }
        }
    }
}
