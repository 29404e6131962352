/*
 * Introduction dialog that shows the layouts in pics as swipeable ViewPager pages. onLazyLoad
 * inflates one view per layout id, hands them in order to GuideViewPagerAdapter and then shows a
 * short centered toast; initData and initListener do nothing. onResume sizes the dialog through
 * mWindowUtil each time it becomes visible.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.view.adapter.GuideViewPagerAdapter;

import java.util.ArrayList;

/**
 * 简介
 */

@SuppressLint("NewApi")
public class DFragmentInstructions extends BaseDFragment {
    /**
     * The array order is the page order, and adding a layout id here adds a page.
     */
    private static final int pics[] = new int[]{
            R.layout.introduce_view1,
            R.layout.introduce_view2,
            R.layout.introduce_view3,
            R.layout.introduce_view4,
            R.layout.introduce_view5,
            R.layout.introduce_view6
    };

    private ViewPager mViewPager;

    /**
     * The new instance is also kept in the static mBaseDFragment.
     */
    public static BaseDFragment newInstance() {
        mBaseDFragment = new DFragmentInstructions();

        return mBaseDFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWindowUtil.setDialogSize(getDialog());
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_introduce;
    }

    @Override
    protected void initView() {
        mViewPager = (ViewPager) fvb(R.id.introduce_guide);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

        ArrayList<View> viewPagerList = new ArrayList<>();

        // 实例化视图图片
        for (int pic : pics) {
            // With a null parent, each page root is inflated without parent layout params, and the
            // adapter gets views that are not yet attached.
            View view = LayoutInflater.from(mContext).inflate(pic, null);
            viewPagerList.add(view);
        }

        // 填充view 数组
        GuideViewPagerAdapter guideViewPagerAdapter = new GuideViewPagerAdapter(viewPagerList);
        mViewPager.setAdapter(guideViewPagerAdapter);

        CommonUtil.customToast(mContext, "左滑查看更多！", Toast.LENGTH_SHORT, Gravity.CENTER);

    }
}
