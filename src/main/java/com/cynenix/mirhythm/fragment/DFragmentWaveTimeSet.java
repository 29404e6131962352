/*
 * Lets the user type a start time as hours, minutes and seconds, and accepts it only if it does
 * not go past a limit in seconds. The limit builds up through updateLimitTime. It is shown as a
 * range from 00:00:00 when the dialog loads, or at once if the dialog is already showing. On
 * confirm, validateTime totals the fields and stores mStartTime, which is sent as the start_time
 * extra through mContext.onDFragmentDismiss before the dialog closes.
 */
package com.cynenix.mirhythm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.StringUtil;

public class DFragmentWaveTimeSet extends BaseDFragment {

    private TextView mTimeLimit;
    private Button mConfirm;
    private Toolbar mToolbar;
    private EditText mHours, mMins, mSecs;
    private float mStartTime, mLimitTime;

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.ecg_time_set;
    }

    @Override
    protected void initView() {
        mTimeLimit = (TextView) fvb(R.id.ecg_time_limit);
        mHours = (EditText) fvb(R.id.time_edit_hour);
        mMins = (EditText) fvb(R.id.time_edit_min);
        mSecs = (EditText) fvb(R.id.time_edit_sec);
        mConfirm = (Button) fvb(R.id.ecg_time_set_btn);
        mToolbar = (Toolbar) fvb(R.id.ecg_time_set_toolbar);
    }

    @Override
    protected void onLazyLoad() {
        mToolbar.setTitle(getString(R.string.ecg_time_set_title));
        // The int cast drops fractional seconds for display, so a limit of 125.7 is formatted as
        // 125 seconds.
        mTimeLimit.setText("00:00:00~" + DateAndTimeUtil.secToTime((int) mLimitTime));
    }

    @Override
    protected void initListener() {
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateTime must run first because it is what sets mStartTime. On failure it
                // shows a snackbar and the dialog stays open.
                if (validateTime()) {
                    isConFirm = true;
                    Intent intent = new Intent();
                    intent.putExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED, isConFirm);
                    intent.putExtra("start_time", mStartTime);
                    mContext.onDFragmentDismiss(intent);
                    dismiss();
                }
            }
        });
    }

    public void updateLimitTime(float limit) {
        // Adds to the stored limit rather than replacing it, so calls with 60 and then 30 leave a
        // limit of 90 seconds. The label is refreshed here only while the dialog is visible;
        // otherwise onLazyLoad shows the total.
        mLimitTime += limit;
        if (getDialog() != null && getDialog().isShowing()) {
            mTimeLimit.setText("00:00:00~" + DateAndTimeUtil.secToTime((int) mLimitTime));
        }
    }

    private boolean validateTime() {
        boolean isValidateTime = false;
        String hour = mHours.getText().toString();
        String min = mMins.getText().toString();
        String sec = mSecs.getText().toString();

        // total time in seconds
        float time = 0;

        // Empty fields count as zero, so entering only minutes 2 and seconds 5 gives 125 seconds,
        // and all three empty gives 0.
        if (!StringUtil.isEmpty(hour)) {
            time += Float.valueOf(hour) * 3600;
        }
        if (!StringUtil.isEmpty(min)) {
            time += Float.valueOf(min) * 60.f;
        }
        if (!StringUtil.isEmpty(sec)) {
            time += Float.valueOf(sec);
        }

        // Passes when the total exceeds mLimitTime by less than CONST_FLOAT_ACCURACY, a margin for
        // float rounding. For example, entering 1, 30 and 0 gives 1*3600 + 30*60 = 5400 seconds,
        // which is compared with the limit this way.
        if (time - mLimitTime < ConstValue.CONST_FLOAT_ACCURACY) {
            isValidateTime = true;
            mStartTime = time;
        } else {
            CommonUtil.customSnackbar(mConfirm, getResources().getString(R.string.error_ecg_time_set));
        }

        return isValidateTime;
    }
}
