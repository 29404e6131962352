/*
 * Builds the account page: entries that open other screens, dialogs or an external shop link, a
 * toolbar menu for web-service address settings, and a logout action. initData decides from the
 * stored login type whether the login is a registered one, and initView hides the sampling-time
 * entry otherwise, so initData has to run first. One shared click listener dispatches on view id.
 * Logout asks for confirmation, then clears preferences, resets a global sample type and restarts
 * at the welcome screen.
 */
package com.cynenix.mirhythm.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.MineActivity;
import com.cynenix.mirhythm.activity.MineDeviceActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JumpToTaobaoUtils;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.view.dialog.CustomDialog;
import com.cynenix.mirhythm.view.dialog.PrivacyPolicyDialog;

public class FragmentMine extends BaseFragment {
    private TextView mAccountInfo;
    private TextView mAboutSoftware;
    private TextView mAboutDevice;
    private TextView mSamplingTime;
    private TextView mAttachBuy;
    private TextView mUserAgreement;
    private TextView mPrivacyPolicy;
    private Button mLoginOut;
    private Toolbar mToolbar;
    private boolean mIsRegister;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These inherited flags are set before super.onCreate, so any use of them in the base
        // onCreate already sees false.
        mHasBLE = false;
        mHasDB = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // mIsRegister is true only when the stored login type equals LOGIN_TYPE_REGISTERS.
        // setHasOptionsMenu lets the fragment take part in options menu handling.
        mIsRegister = ConstValue.LOGIN_TYPE_REGISTERS.equals(PreferenceUtil.getInstance().getLoginType());
        setHasOptionsMenu(true);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        mAccountInfo = (TextView) fvb(R.id.mine_account_info);
        mAboutSoftware = (TextView) fvb(R.id.mine_about_software);
        mAboutDevice = (TextView) fvb(R.id.mine_about_device);
        mSamplingTime = (TextView) fvb(R.id.mine_sampling_time);
        mAttachBuy = (TextView) fvb(R.id.mine_attach_buy);
        mToolbar = (Toolbar) fvb(R.id.mine_toolbar);
        mLoginOut = (Button) fvb(R.id.mine_login_out);
        mUserAgreement = (TextView) fvb(R.id.mine_user_agreement);
        mPrivacyPolicy = (TextView) fvb(R.id.mine_privacy_policy);
        // Non-registered logins never see the sampling-time entry. Its click listener is still
        // attached in initListener, but the hidden view gets no taps.
        if( ! mIsRegister){
            mSamplingTime.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDataLoad() {
        // The menu is inflated straight into this fragment's own toolbar, and its clicks are
        // handled by the listener set in initListener.
        mToolbar.inflateMenu(R.menu.mine_page_menu);
        mToolbar.setTitle(getActivity().getResources().getString(R.string.app_name));
    }

    @Override
    protected void initListener() {
        mAccountInfo.setOnClickListener(onClickListener);
        mAboutSoftware.setOnClickListener(onClickListener);
        mAttachBuy.setOnClickListener(onClickListener);
        mSamplingTime.setOnClickListener(onClickListener);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the web-service setting item has an action, but true is returned for every
                // item, marking each click as consumed.
                if (menuItem.getItemId() == R.id.webservice_setting_menu) {
                    showAddressSet();
                }
                return true;
            }
        });
        mLoginOut.setOnClickListener(onClickListener);
        mUserAgreement.setOnClickListener(onClickListener);
        mPrivacyPolicy.setOnClickListener(onClickListener);
        mAboutDevice.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mine_account_info:
                    activityGo(ConstValue.CONTENT_FRAGMENT_ACCOUNT_INFO);
                    break;
                case R.id.mine_about_software:
                    activityGo(ConstValue.CONTENT_FRAGMENT_ABOUT);
                    break;
                case R.id.mine_about_device:
                    activityGoToMineDevice();
                    break;
                case R.id.mine_sampling_time:
                    // The sampling-time screen is not opened while the global IS_RECORDING flag is
                    // set; the tap is ignored then.
                    if( ! ConstValue.IS_RECORDING){
                        activityGo(ConstValue.CONTENT_SAMPLING_TIME);
                    }
                    break;
                case R.id.mine_attach_buy:
                    // The shop link is opened through JumpToTaobaoUtils only when its
                    // isExistTaobao check passes. Otherwise a short toast asks the user to install
                    // the app first and nothing is opened.
                    if (JumpToTaobaoUtils.isExistTaobao()) {
                        Toast.makeText(mContext, "即将跳转淘宝界面", Toast.LENGTH_SHORT).show();
                        JumpToTaobaoUtils.toTaoBao(mContext, "https://h5.m.taobao.com/awp/core/detail.htm?id=556056239301&spm=a2141.7631565.hotsell_goods_17732186334.556056239301&pvid=c65054ab-531b-423d-a32a-4b25c36514ca");
                    } else {
                        Toast.makeText(mContext, "请先安装淘宝", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.mine_user_agreement:
                    // Each dialog is built from a text file name and a title string resource, and
                    // the instance is not stored here.
                    new PrivacyPolicyDialog(mContext,"user_agreement.txt", R.string.user_agreement);
                    break;
                case R.id.mine_privacy_policy:
                    new PrivacyPolicyDialog(mContext, "privacy_policy.txt", R.string.privacy_policy);
                    break;
                // This case has no break, but it only falls into default, which just breaks.
                case R.id.mine_login_out:
                    logout();
                default:
                    break;
            }
        }
    };

    private void activityGoToMineDevice(){
        Intent intent = new Intent();
        intent.setClass(mContext, MineDeviceActivity.class);
        startActivity(intent);
    }

    /**
     * The flag travels as the EXTRAS_FRAGMENT_FLAG extra. The callers here pass only CONTENT_
     * constants from ConstValue.
     */
    private void activityGo(int flag ) {
        Intent intent = new Intent();
        intent.setClass(mContext, MineActivity.class);
        intent.putExtra(ConstValue.EXTRAS_FRAGMENT_FLAG, flag);
        startActivity(intent);
    }

    private void logout() {
        // Nothing is cleared until the user presses OK; cancel only closes the dialog.
        CustomDialog.Builder dialog = new CustomDialog.Builder(getContext());
        dialog.setMessage(R.string.dialog_message_logout);
        dialog.setTitle(R.string.dialog_title_alert);
        dialog.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logoutConfirm();
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void logoutConfirm() {
        // Every stored preference is wiped, not just the login. The new-task and clear-task flags
        // remove the existing back stack so the welcome screen starts fresh, and the global
        // SAMPLE_TYPE is reset to 0 before the current activity finishes.
        PreferenceUtil.getInstance().clear();
        Intent intent = new Intent();
        intent.setClass(getContext(), WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(intent);
        ConstValue.SAMPLE_TYPE = 0;
        getActivity().finish();
    }

    private void showAddressSet(){
        WebAddressCheckFragment webAddressCheckFragment = new WebAddressCheckFragment();
        // Setting this fragment as target, with request code 1, lets the address dialog hand
        // results back through getTargetFragment(). The MINE_WEB_SET tag names the dialog in the
        // fragment manager.
        webAddressCheckFragment.setTargetFragment(this,1);
        webAddressCheckFragment.show(getFragmentManager(),ConstValue.MINE_WEB_SET);
    }
}
