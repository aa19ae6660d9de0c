package com.lorvinia.android.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the fragments added with addFragment, in that order. The list can be cleared and
 * filled again; notifyDataSetChanged then rebuilds every page from the new fragments.
 */
public class MyViewPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public MyViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
    }

    public void clearFragments() {
        fragments.clear();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    // Every page is rebuilt on notifyDataSetChanged, as the fragments may have been replaced
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
