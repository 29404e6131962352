/*
 * Supplies the main pager's fragments from a caller-owned list; FragmentPagerAdapter calls getItem
 * only when the FragmentManager holds no fragment for that position yet, so the list's instances
 * are the ones added.
 */
package com.cynenix.mirhythm.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the main screen; getItem returns the stored fragment itself.
 */
public class ViewFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public ViewFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
