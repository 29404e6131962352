/*
 * Preference screen that shows the logged-in account and lets registered users change their
 * password. The account summary is set only when the login name is in mobile format, and then it
 * is masked in the middle. A password change opens UsersRegisterFragment with this fragment as its
 * target. An OK result clears the stored preferences and restarts the app at WelcomeActivity in a
 * new task.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;

public class AccountInfosFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener{


    private String mPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.account_info_preference);
        initAccountInfos();
    }


    private void initAccountInfos() {
        Preference account = getPreferenceManager().findPreference(getResources().getString(R.string.account_infos_account_key));
        mPhone = PreferenceUtil.getInstance().getLoginName();
        if(!StringUtil.isEmpty(mPhone)) {
            if(CommonUtil.isMobileFormat(mPhone)){
                // The mask keeps the first three and last four digits of an 11-digit run; for
                // example, "13812345678" becomes "138****5678".
                account.setSummary(mPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
            }

        }

        getPreferenceManager().findPreference(getResources().getString(R.string.account_infos_editpsw_key)).setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks from other login types are consumed without any action, because true is returned
        // either way.
        if(ConstValue.LOGIN_TYPE_REGISTERS.equals(PreferenceUtil.getInstance().getLoginType()) && preference.getKey().equals(getResources().getString(R.string.account_infos_editpsw_key))){
            showEditDialog();
        }
        return true;
    }

    private void showEditDialog() {
        DialogFragment editDialogFragment = new UsersRegisterFragment();
        Bundle arguments = new Bundle();
        // These flags select password editing instead of registration, and the unmasked phone is
        // passed along.
        arguments.putBoolean(ConstValue.LOGIN_REGISTE,false);
        arguments.putBoolean(ConstValue.EDIT_PASSWORD,true);
        arguments.putString(ConstValue.USER_PHONE,mPhone);
        editDialogFragment.setArguments(arguments);
        // The target request code lets onActivityResult recognise this dialog's result.
        editDialogFragment.setTargetFragment(this,ConstValue.REQUEST_EDIT_PSW);
        editDialogFragment.show(getFragmentManager(),ConstValue.EDIT_AND_REGISTER_FRAGMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ConstValue.REQUEST_EDIT_PSW){
            if(Activity.RESULT_OK == resultCode){
                //注销登录
                editSuccess();
            }
        }
    }

    private void editSuccess() {
        PreferenceUtil.getInstance().clear();
        Intent intent = new Intent();
        intent.setClass(getActivity(), WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing activity stack, so pressing back after the
        // logout does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
