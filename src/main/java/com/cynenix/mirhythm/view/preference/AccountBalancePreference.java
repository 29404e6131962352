/*
 * Shows a persisted balance as this preference's summary in a custom layout whose button adds one
 * to it, saves the new value and shows a snackbar. The counter is a static field, so every
 * instance shares the last value read or incremented.
 */
package com.cynenix.mirhythm.view.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;

/**
 * 账户余额模块 -> [余额充值]
 */

public class AccountBalancePreference extends Preference {

    private static float testNum;

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default view from super is discarded and replaced by the inflated custom layout.
        super.onCreateView(parent);
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.preference_account_balance, parent, false);
        initView(view);
        return view;
    }

    private void initView(View v) {
        // Reloads the saved value on each view creation, defaulting to "0.0" when nothing is
        // stored, and a non-numeric string throws NumberFormatException.
        testNum = Float.valueOf(getPersistedString("0.0"));
        setSummary(testNum + "");
        Button button = v.findViewById(R.id.balance_recharge_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a stored "2.0" this becomes 3.0, which is saved as "3.0" and shown as the
                // summary.
                testNum++;
                persistString(testNum + "");
                setSummary(testNum + "");
                CommonUtil.customSnackbar(view,"测试充值+1");
            }
        });
    }

    public AccountBalancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
