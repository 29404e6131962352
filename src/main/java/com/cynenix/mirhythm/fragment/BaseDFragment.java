/*
 * Abstract base for dialog fragments that fixes the order of setup hooks and reports dismissals
 * that were not confirmed. onCreate builds the helpers and passes the arguments to initData.
 * onCreateView inflates setLayoutResId and then calls initView, onLazyLoad and initListener, so
 * views exist before lazy loading and listeners. On dismiss, unless a subclass set isConFirm, a
 * target fragment gets RESULT_CANCELED through onActivityResult; without a target, the host
 * BaseActivity is told through onDFragmentDismiss. startProgress and stopProgress switch the given
 * views between busy and idle states according to their type.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.cynenix.mirhythm.activity.BaseActivity;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.WindowUtil;

public abstract class BaseDFragment extends DialogFragment {

    protected static volatile BaseDFragment mBaseDFragment;

    protected int mResultRequest = -1;
    protected BaseActivity mContext;
    protected View mRootView;
    protected ConnectionUtil mConnectionUtil;
    protected WindowUtil mWindowUtil;
    protected boolean mIsVisible;
    protected boolean mIsPrepare;
    protected boolean isConFirm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        this.mContext = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowUtil = new WindowUtil(mContext);
        // The request code is saved so that onDismiss reports with the same code the target used.
        mResultRequest = getTargetRequestCode();
        mConnectionUtil = new ConnectionUtil(mContext);
        initData(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(setLayoutResId(), container, false);
        initView();
        // mIsPrepare is set just before onLazyLoad, so a subclass can tell whether its views are
        // ready when the visibility hint arrives.
        mIsPrepare = true;
        onLazyLoad();

        initListener();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wrap sizing and touch-outside cancel are reapplied on every resume.
        mWindowUtil.setWrapDialog(getDialog());
        getDialog().setCanceledOnTouchOutside(true);
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The else binds to the inner if, so the host is told only when the dialog was not
        // confirmed and has no target; the extra then always carries false.
        if (!isConFirm)
            if (getTargetFragment() != null)
                getTargetFragment().onActivityResult(mResultRequest, Activity.RESULT_CANCELED, null);
            else {
                Intent intent = new Intent();
                intent.putExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED,isConFirm);
                mContext.onDFragmentDismiss(intent);
            }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onVisibleToUser runs only when the fragment becomes visible, never when it becomes
        // hidden.
        mIsVisible = isVisibleToUser;
        if(isVisibleToUser) {
            onVisibleToUser();
        }
    }

    // 可见时的回调，子类按需覆写
    protected void onVisibleToUser() {
    }

    protected abstract void onLazyLoad();

    protected void startProgress(View... views) {
        for (View v : views) {

            if (v instanceof ProgressBar) {
                if (v.getVisibility() == View.GONE || v.getVisibility() == View.INVISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            } else if (v instanceof TextInputLayout){

                TextInputLayout textInputLayout = (TextInputLayout) v;
                textInputLayout.setError(null);
                textInputLayout.setEnabled(false);
            } else if (v instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout srl = (SwipeRefreshLayout) v;
                if (!srl.isRefreshing())
                    srl.setRefreshing(true);
            } else if (v instanceof Toolbar) {
                Toolbar toolbar = (Toolbar) v;
                // stopProgress does not restore the Toolbar listeners removed here, because its
                // fallback branch only re-enables the view; the subclass must set them again.
                toolbar.setOnMenuItemClickListener(null);
                toolbar.setNavigationOnClickListener(null);

            }else {
                v.setEnabled(false);
            }
        }
    }

    protected void stopProgress(View... views) {
        for (View v : views) {
            if (v instanceof ProgressBar) {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.GONE);
                }
            } else if(v instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) v).setRefreshing(false);
            }else {
                // TextInputLayout and Toolbar views reach this branch, so an input disabled in
                // startProgress is enabled again, and its error stays cleared.
                v.setEnabled(true);
            }
        }
    }

    protected abstract void initView();


    protected abstract void initData(Bundle bundle);

    protected abstract void initListener();

    protected abstract int setLayoutResId();




    protected <T extends View> T fvb(int resId) {
        // This returns null before onCreateView has inflated the root; the result type is inferred
        // from the assignment target.
        if (mRootView == null) {
            return null;
        }
        return mRootView.findViewById(resId);
    }
}
