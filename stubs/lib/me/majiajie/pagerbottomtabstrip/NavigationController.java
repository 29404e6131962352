package me.majiajie.pagerbottomtabstrip;

import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Stand-in for PagerBottomTabStrip's NavigationController: keeps the selected tab of a
 * PageBottomTabLayout and, once set up with a ViewPager, keeps the two in step.
 */
public class NavigationController {

    private final List<PageBottomTabLayout.Tab> mTabs;
    private ViewPager mViewPager;
    private int mSelected = -1;

    NavigationController(List<PageBottomTabLayout.Tab> tabs) {
        mTabs = tabs;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelected(position);
            }
        });
        if (viewPager.getAdapter() != null) {
            showSelected(viewPager.getCurrentItem());
        }
    }

    /** Selects the tab at index and shows that page. */
    public void setSelect(int index) {
        showSelected(index);
        if (mViewPager != null && mViewPager.getCurrentItem() != index) {
            mViewPager.setCurrentItem(index);
        }
    }

    void showSelected(int index) {
        if (index < 0 || index >= mTabs.size() || index == mSelected) {
            return;
        }
        mSelected = index;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setChecked(i == index);
        }
    }
}
