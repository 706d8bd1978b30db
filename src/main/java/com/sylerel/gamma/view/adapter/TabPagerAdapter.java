/*
 * Supplies the four roster tabs to a ViewPager. Positions 0 to 3 map to the recent, contacts,
 * favourites and groups list types, each shown by a RosterTabs fragment. getPageTitle maps the
 * same positions to their title strings. FragmentPagerAdapter keeps created fragments in the
 * fragment manager, so getItem runs only when a page has no fragment yet.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sylerel.gamma.view.roster.RosterTabs;
import com.sylerel.gamma_telstra.R;

public final class TabPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public final int getCount() {
        // Must match the cases in getItem and getPageTitle; a larger count would reach getItem's
        // null branch.
        return 4;
    }

    @Override
    public final Fragment getItem(int position) {
        int tab;
        switch (position) {
            case 0:
                tab = RosterTabs.ListType.RECENT;
                break;
            case 1:
                tab = RosterTabs.ListType.CONTACTS;
                break;
            case 2:
                tab = RosterTabs.ListType.FAVORITES;
                break;
            case 3:
                tab = RosterTabs.ListType.GROUPS;
                break;
            default:
                return null;
        }
        return RosterTabs.newInstance(tab);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.tab_name_recents);
            case 1:
                return context.getString(R.string.tab_name_contacts);
            case 2:
                return context.getString(R.string.tab_name_favourites);
            case 3:
                return context.getString(R.string.tab_name_workflow);
        }
        // Any other position falls back to the recents title.
        return context.getString(R.string.tab_name_recents);
    }
}
