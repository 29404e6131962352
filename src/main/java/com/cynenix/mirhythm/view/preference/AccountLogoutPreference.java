/*
 * A settings entry whose layout is a logout button. A tap opens a confirm dialog, and confirming
 * clears the stored user preferences and starts WelcomeActivity. onCreateView inflates the layout
 * and wires the button each time the view is created, so the click path is always attached to the
 * view that is returned.
 */
package com.cynenix.mirhythm.view.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.view.dialog.CustomDialog;

public class AccountLogoutPreference extends Preference {

    private View mContentView;
    private Button mLogoutBtn;

    public AccountLogoutPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AccountLogoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        // The view built by super is ignored. The custom layout must contain logout_btn, or
        // initView gets null and throws when it sets the listener.
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.preference_logout, parent, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        mLogoutBtn = (Button) view.findViewById(R.id.logout_btn);
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void logout() {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(getContext());
        customBuilder.setMessage(R.string.account_logout);
        customBuilder.setTitle(R.string.prompt);
        customBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logoutConfirm();
            }
        });
        customBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog, and no stored data is touched.
                dialog.dismiss();
            }
        });
        customBuilder.create().show();
    }

    private void logoutConfirm() {
        // 清空用户信息
        PreferenceUtil.getInstance().clear();
        Intent intent = new Intent();
        intent.setClass(getContext(), WelcomeActivity.class);
        // If a WelcomeActivity is already in the task, CLEAR_TOP finishes the activities above it
        // and brings it forward. Otherwise a new one is started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }
}
