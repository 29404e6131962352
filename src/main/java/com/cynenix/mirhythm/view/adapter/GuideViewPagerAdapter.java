/*
 * Serves a fixed list of prebuilt views as pager pages: instantiateItem attaches the view for a
 * position and returns it as the page key, isViewFromObject compares by identity, and destroyItem
 * detaches the view again.
 */
package com.cynenix.mirhythm.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of the instructions guide, one view each.
 */
public class GuideViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> mViews;

    public GuideViewPagerAdapter(ArrayList<View> views) {
        this.mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view can have only one parent, so destroyItem must remove it before the pager
        // instantiates the same page again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
