/*
 * Shows one of four pages, chosen by the EXTRAS_FRAGMENT_FLAG intent extra, with account info when
 * the extra is absent. The page goes into R.id.container through the framework fragment manager,
 * and the toolbar gets the matching title. The toolbar's navigation icon finishes the activity,
 * and key presses go to the attach-buy page first when it is showing.
 */
package com.cynenix.mirhythm.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.fragment.AboutSoftwareFragment;
import com.cynenix.mirhythm.fragment.AccountInfosFragment;
import com.cynenix.mirhythm.fragment.FragmentAttachBuy;
import com.cynenix.mirhythm.fragment.FragmentSamplingTime;
import com.cynenix.mirhythm.util.ConstValue;

public class MineActivity extends BaseActivity {

    private Toolbar mToolbar;

    /**
     * The page now in container; onKeyDown checks its type to decide whether to forward key
     * events.
     */
    private Fragment mShowedFragment;

    @Override
    protected int setLayoutResId() {
        return R.layout.mine_activity;
    }

    @Override
    protected void initView(){
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mToolbar = fvb(R.id.mine_toolbar);
    }

    @Override
    protected void initData(Bundle savedInstanceState){
        // The base initData is empty; setSupportActionBar relies on mToolbar having been found in
        // initView.
        super.initData(savedInstanceState);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.left_button);

        initFragment();
    }

    @Override
    protected void initListener(){
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        finish();
            }
        });
    }

    private void initFragment(){
        Intent intent = getIntent();
        int flag = intent.getIntExtra(ConstValue.EXTRAS_FRAGMENT_FLAG, ConstValue.CONTENT_FRAGMENT_ACCOUNT_INFO);

        // Uses getFragmentManager for these android.app.Fragment pages, not the support manager
        // that BaseActivity.onFragmentChange expects.
        getFragmentManager().beginTransaction().replace(R.id.container,getFragment(flag)).commit();
    }

    /**
     * Creates the page for the flag and sets the matching toolbar title; a flag that matches no
     * case leaves mShowedFragment as it was, which is null on the first call.
     */
    private Fragment getFragment(int flag)
    {
        switch (flag) {
            case ConstValue.CONTENT_FRAGMENT_ACCOUNT_INFO:
                mShowedFragment = new AccountInfosFragment();
                mToolbar.setTitle(getResources().getString(R.string.mine_account_info));
                break;

            case ConstValue.CONTENT_FRAGMENT_ABOUT:
                mShowedFragment = new AboutSoftwareFragment();
                mToolbar.setTitle(getResources().getString(R.string.mine_about_software));
                break;

            case ConstValue.CONTENT_FRAGMENT_ATTACH_BUY:
                mShowedFragment = new FragmentAttachBuy();
                mToolbar.setTitle(getResources().getString(R.string.mine_attach_buy));
                break;

            case ConstValue.CONTENT_SAMPLING_TIME:
                mShowedFragment = new FragmentSamplingTime();
                mToolbar.setTitle(getResources().getString(R.string.mine_sampling_time));
                break;
        }

       setSupportActionBar(mToolbar);
       return mShowedFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Gives FragmentAttachBuy the first chance at the key; when it returns false the event
        // falls through to normal handling, such as back finishing the activity.
        if(mShowedFragment instanceof FragmentAttachBuy){
            if (((FragmentAttachBuy)mShowedFragment).onKeyDown(keyCode, event))
                return true;
        }

       return super.onKeyDown(keyCode, event);
    }

}
