/*
 * Hosts the register and forgot-password flows under one toolbar. The REGISTER_IS_REGISTER intent
 * extra picks the title, and content page 0 goes into register_content through
 * BaseActivity.onFragmentChange.
 */
package com.cynenix.mirhythm.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.ConstValue;

public class AccountRegisterActivity extends BaseActivity {
    private Toolbar mToolbar;

    @Override
    protected int setLayoutResId() {
        return R.layout.register_main;
    }

    @Override
    protected void initView() {
        mToolbar = fvb(R.id.register_toolbar);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Must be set before onFragmentChange(0) below, because BaseActivity.onFragmentChange
        // begins its transaction on mFragmentManager.
        mFragmentManager = getSupportFragmentManager();

        // A missing extra counts as false, which gives the forgot-password title.
        if (getIntent().getBooleanExtra(ConstValue.REGISTER_IS_REGISTER, false))
            mToolbar.setTitle(getResources().getString(R.string.login_register_user));
        else
            mToolbar.setTitle(getResources().getString(R.string.login_forget_password));
        setSupportActionBar(mToolbar);
        onFragmentChange(0);
    }

    @Override
    protected void initListener() {
    }
}
