/*
 * Base class for the app's support-library fragments: it prepares shared helpers and fixes the
 * order of the setup hooks. On attach it keeps the host activity as a BaseActivity. onCreate
 * builds a ConnectionUtil, fetches the database helper and Bluetooth adapter only when their flags
 * are set, reads the login type and first-open flag from preferences, and then passes the
 * arguments to initData. onCreateView inflates setLayoutResId and calls initView, onDataLoad and
 * initListener in that order. startProgress and stopProgress move a set of views into and out of a
 * busy state, and fvb finds views under the root view.
 */
package com.cynenix.mirhythm.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cynenix.mirhythm.activity.BaseActivity;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;

public abstract class BaseFragment extends Fragment {
    protected BaseActivity mContext;
    protected View mRootView;
    protected ConnectionUtil mConnectionUtil;
    protected BluetoothAdapter mBluetoothAdapter;

    protected BaseDFragment mBaseDFragment;
    protected BleDeviceBean mBleDeviceBean;

    protected WSOperateAssist mWsOperateAssist;
    protected DBHelper mDBManager;

    /**
     * mHasDB and mHasBLE are read inside onCreate, so a subclass must set them before
     * super.onCreate runs; setting them later leaves mDBManager and mBluetoothAdapter null.
     */
    protected boolean mHasDB;
    protected boolean mHasBLE;
    protected boolean isFirst;
    protected boolean isRegister = false;

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract int setLayoutResId();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void onDataLoad();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a BaseActivity; the
        // activity comes from getActivity(), not from the context parameter.
        mContext = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectionUtil = new ConnectionUtil(mContext);

        if (mHasDB)
            mDBManager = DBHelper.getInstance(mContext);


        if (mHasBLE) {
            final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // The constant is the receiver of equals, so a null stored login type gives false instead
        // of a NullPointerException.
        isRegister = ConstValue.LOGIN_TYPE_REGISTERS.equals(PreferenceUtil.getInstance().getLoginType());
        isFirst = PreferenceUtil.getInstance().getBooleanValue(ConstValue.FIRST_OPEN_APP);

        // initData runs last so subclasses can already use mConnectionUtil, the optional helpers
        // and both preference flags; getArguments() is null when no arguments were set.
        initData(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(setLayoutResId(), container, false);
        // initView must find the views before onDataLoad fills them and before initListener
        // attaches listeners to them.
        initView();
        onDataLoad();
        initListener();

        return mRootView;
    }

    /**
     * Busy state by view type: progress bars become visible, TextInputLayouts lose their error and
     * are disabled, SwipeRefreshLayouts start refreshing, toolbars lose their menu and navigation
     * listeners, and any other view is disabled.
     */
    protected void startProgress(View... views) {
        for (View view : views) {
            if (view instanceof ProgressBar) {
                if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)
                    view.setVisibility(View.VISIBLE);
            } else if (view instanceof TextInputLayout) {

                ((TextInputLayout) view).setError(null);
                view.setEnabled(false);

            } else if (view instanceof SwipeRefreshLayout) {

                if (!((SwipeRefreshLayout) view).isRefreshing())
                    ((SwipeRefreshLayout) view).setRefreshing(true);

            } else if (view instanceof Toolbar) {

                ((Toolbar) view).setOnMenuItemClickListener(null);
                ((Toolbar) view).setNavigationOnClickListener(null);

            } else {
                view.setEnabled(false);
            }
        }
    }

    /**
     * stopProgress hides progress bars with GONE and stops refreshing; every other view, including
     * a TextInputLayout or Toolbar, is only re-enabled, and toolbar listeners are not set again
     * here.
     */
    protected void stopProgress(View... views) {
        for (View view : views) {
            if (view instanceof ProgressBar) {
                if (view.getVisibility() == View.VISIBLE)
                    view.setVisibility(View.GONE);
            } else if (view instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) view).setRefreshing(false);
            } else {
                view.setEnabled(true);
            }
        }
    }

    /**
     * The cast to T is unchecked, so a wrong T fails at the caller's assignment; the method
     * returns null before onCreateView and after onDestroyView.
     */
    protected <T extends View> T fvb(int viewId) {
        if (mRootView == null)
            return null;

        return (T) mRootView.findViewById(viewId);
    }

    /**
     * Reports busy when either indicator is active; both arguments must be non-null.
     */
    protected boolean isDoing(ProgressBar progressBar, SwipeRefreshLayout swipeRefreshLayout) {
        if (progressBar.getVisibility() == View.VISIBLE || swipeRefreshLayout.isRefreshing()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, fvb returns null instead of views from the destroyed hierarchy.
        mRootView = null;
    }
}
