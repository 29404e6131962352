/*
 * Base for the app's screens. When no login type is stored, onCreate sends the user to
 * WelcomeActivity, except on the login and register screens. Otherwise it sets window options and
 * the layout from setLayoutResId, warns when offline, then calls initView, initData and
 * initListener in that order, so subclasses find views first, use them next and attach listeners
 * last. getResources pins the configuration to defaults, onFragmentChange swaps pages into
 * register_content, and startProgress/stopProgress lock and unlock a set of views around
 * background work.
 */
package com.cynenix.mirhythm.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.WindowUtil;
import com.cynenix.mirhythm.util.assist.ContentFragment;

public abstract class BaseActivity extends AppCompatActivity{
    protected View mRootView;
    protected ConnectionUtil mConnectionUtil;
    /**
     * Never assigned in this class; a subclass must set it before it calls onFragmentChange.
     */
    protected FragmentManager mFragmentManager;
    /**
     * Index of the page last passed to onFragmentChange.
     */
    protected int mCurrent;
    protected abstract void initView();
    /**
     * Receives the launching intent's extras, which may be null, not the saved instance state,
     * whatever the parameter is called.
     */
    protected void initData(Bundle savedInstanceState){};
    protected abstract void initListener();
    protected abstract int setLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 未登录时(登录类型为空)跳转到splash页,登录页和注册页不需要验证
        if (!(this instanceof LoginActivity) && !(this instanceof AccountRegisterActivity) && StringUtil.isEmpty(PreferenceUtil.getInstance().getLoginType())) {
            Intent intent = new Intent();
            intent.setClass(this, WelcomeActivity.class);
            this.startActivity(intent);
            this.finish();
            // Returning skips setContentView and every init hook; code in a subclass onCreate
            // after super.onCreate still runs, with no layout set.
            return;
        }

        // 设置透明状态栏
        WindowUtil.setTransTitleBar(this);

        // 键盘弹出时平移布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(setLayoutResId());

        mConnectionUtil = new ConnectionUtil(this);
        // The offline toast is only a warning, and setup continues either way.
        if (!mConnectionUtil.isNetworkConnected())
            CommonUtil.customToast(this,
                    getResources().getString(R.string.error_no_net),
                    Toast.LENGTH_SHORT, Gravity.TOP);
        initView();
        initData(getIntent().getExtras());
        initListener();
    }

    @Override
    public Resources getResources() {
        // 强制以默认配置(如字体大小)显示,即使设置中字体大小改变也不起作用
        Resources resources = super.getResources();
        // Runs on every resource lookup, so each call re-applies the default configuration to the
        // shared Resources object before returning it.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T fvb(int id){
        // The cast is unchecked, so a mismatched target type surfaces as ClassCastException where
        // the result is assigned, not here.
        return (T)super.findViewById(id);
    }

    /**
     * 切换register_content中显示的fragment(具体布局根据索引在ContentFragment中)
     * @param current 当前应跳转位置
     */
    public void onFragmentChange(int current){
        mCurrent = current;
        // Needs mFragmentManager to be set already; replace drops whatever page register_content
        // held.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.register_content,
                ContentFragment.newInstance(mCurrent));
        transaction.commit();
    }

    /**
     * 对话框fragment关闭时的回调,默认空实现
     * @param intent 对话框返回的intent
     */
    public void onDFragmentDismiss(Intent intent){}

    /**
     * Each view is locked by its type, so the order of the arguments doesn't matter.
     */
    protected void startProgress(View... views){
        for (View v : views){
            if (v instanceof ProgressBar) {
                if (v.getVisibility() == View.GONE || v.getVisibility() == View.INVISIBLE)
                    v.setVisibility(View.VISIBLE);
            } else if (v instanceof TextInputLayout){
                ((TextInputLayout) v).setError(null);
                v.setEnabled(false);
            } else if (v instanceof SwipeRefreshLayout) {
                if (!((SwipeRefreshLayout) v).isRefreshing())
                    ((SwipeRefreshLayout) v).setRefreshing(true);
            } else if (v instanceof Toolbar){
                ((Toolbar) v).setOnMenuItemClickListener(null);
                ((Toolbar) v).setNavigationOnClickListener(null);
            } else
                v.setEnabled(false);
        }
    }

    /**
     * Reverses startProgress except for Toolbar listeners. A TextInputLayout or Toolbar falls to
     * the last branch and is only re-enabled.
     */
    protected void stopProgress(View... views){
        for (View v : views){
            if (v instanceof ProgressBar){
                if (v.getVisibility() == View.VISIBLE)
                    v.setVisibility(View.GONE);
            } else if (v instanceof SwipeRefreshLayout)
                ((SwipeRefreshLayout) v).setRefreshing(false);
            else
                v.setEnabled(true);
        }
    }

}
