/*
 * Login dialog for a patient name plus service code. The OK click checks both fields, the privacy
 * checkbox and the network, then validateLogin shows progress and runs login() on a new thread
 * through an RxJava Observable. The web-service XML reply is parsed into WSResponseBean on the
 * main thread, and showEndMessage turns its code into either activityGo or an error snackbar.
 * activityGo saves the login to preferences, passes a MainActivity intent to the host activity and
 * dismisses. mUsername, mServiceCode and mResponseBean are written by the click handler and
 * subscriber and read later by login() and activityGo.
 */
package com.cynenix.mirhythm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.RSAHelper;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.view.dialog.PrivacyPolicyDialog;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DFragmentLoginCode extends BaseDFragment {

    private ProgressBar mProgressBar;
    private TextInputLayout mLoginCodeNameTIL, mLoginCodeTIL;
    private EditText mLoginCodeName, mLoginCode;
    private Button mLoginCodeOK;
    private Toolbar mToolbar;
    private CheckBox mCheckBox;
    private TextView mPrivacyPolicy,mUserAgreement;

    /**
     * Set on each OK click before validateLogin; login() reads them on the worker thread.
     */
    private String mUsername, mServiceCode;
    private WSResponseBean mResponseBean;

    /**
     * The new instance is also stored in the static mBaseDFragment.
     */
    public static BaseDFragment newInstance() {
        mBaseDFragment = new DFragmentLoginCode();

        return mBaseDFragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        // getDialog() must be non-null, so the fragment has to be shown as a dialog; the window
        // gets a transparent background, centered gravity and full width.
        Window window = getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = 0;

        window.setAttributes(lp);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.login_service_code;
    }

    @Override
    protected void initView() {
        mLoginCodeNameTIL = (TextInputLayout) fvb(R.id.logincode_username_wrapper);
        mLoginCodeTIL = (TextInputLayout) fvb(R.id.logincode_wrapper);

        // Each TextInputLayout in the layout must wrap an EditText, or these are null.
        mLoginCodeName = mLoginCodeNameTIL.getEditText();
        mLoginCode = mLoginCodeTIL.getEditText();
        mLoginCodeOK = (Button) fvb(R.id.login_code_ok);

        mProgressBar = (ProgressBar) fvb(R.id.login_code_progress_bar);

        mToolbar = (Toolbar) fvb(R.id.login_code_toolbar);

        mCheckBox = (CheckBox) fvb(R.id.privacy_policy_code_checkbox);
        mPrivacyPolicy = (TextView) fvb(R.id.privacy_policy_code);
        mUserAgreement = (TextView) fvb(R.id.user_agreement_code);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initListener() {
        // One shared listener handles all three clicks by switching on the view id.
        mLoginCodeOK.setOnClickListener(myOnclickListener);
        mPrivacyPolicy.setOnClickListener(myOnclickListener);
        mUserAgreement.setOnClickListener(myOnclickListener);
    }

    @Override
    protected void onLazyLoad() {
        mToolbar.setTitle(getString(R.string.login_code_title));
    }

    View.OnClickListener myOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.login_code_ok:

                    mUsername = mLoginCodeName.getText().toString().trim();
                    mServiceCode = mLoginCode.getText().toString().trim();

                    // The checks run in order and only the first failure is reported; with both
                    // fields empty, only the name error appears. The error stays until
                    // startProgress clears it on a later submit.
                    if (StringUtil.isEmpty(mUsername)) {

                        mLoginCodeNameTIL.setError(getString(R.string.login_code_name_empty));

                    } else if (StringUtil.isEmpty(mServiceCode)) {

                        mLoginCodeTIL.setError(getString(R.string.login_code_empty));

                    } else if (!mCheckBox.isChecked()) {

                        CommonUtil.customToast(mContext, getResources().getString(R.string.about_agree_privacy_policy_login), Toast.LENGTH_SHORT, Gravity.CENTER);

                    }else if (!mConnectionUtil.isNetworkConnected()) {
                        CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_no_net));
                    } else {
                        validateLogin();

                    }
                    break;

                case R.id.privacy_policy_code:
                    new PrivacyPolicyDialog(mContext, "privacy_policy.txt", R.string.privacy_policy);
                    break;

                case R.id.user_agreement_code:
                    new PrivacyPolicyDialog(mContext, "user_agreement.txt", R.string.user_agreement);
                    break;
            }
        }
    };

    private void validateLogin() {

        // Disables the inputs, wrappers and OK button and shows the progress bar; onError and
        // showEndMessage both call stopProgress with the same views to undo this.
        startProgress(mLoginCodeName, mLoginCode, mLoginCodeOK, mLoginCodeNameTIL, mLoginCodeTIL, mProgressBar);

        Subscriber loginSubscriber = new Subscriber<String>() {
            @Override
            public void onCompleted() {
                Log.d("Test", "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

                // Only a timeout gets a message; other errors just restore the views.
                if (e instanceof TimeoutException)
                    CommonUtil.customSnackbar(getView(), getResources().getString(R.string.connect_net_timeout));

                stopProgress(mLoginCodeName, mLoginCode, mLoginCodeOK, mLoginCodeNameTIL, mLoginCodeTIL, mProgressBar);
            }

            @Override
            public void onNext(String result) {

                SoapXmlParser parser = new SoapXmlParser(WSResponseBean.class);
                try {
                    // Takes the first parsed entity; an empty result throws, and the catch below
                    // routes it to onError.
                    mResponseBean = (WSResponseBean) parser.parseXMLToEntity(result).get(0);
                    showEndMessage(mResponseBean.getCode());
                } catch (Exception e) {
                    // Sending parse failures to onError makes sure the views leave the busy state.
                    onError(e);
                }
            }
        };

        // login() runs synchronously inside call on a fresh thread (subscribeOn), and results are
        // delivered on the main thread (observeOn) so the subscriber can touch views; this source
        // emits only onNext or onError.
        Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                try {
                    ((Subscriber) o).onNext(login());

                } catch (TimeoutException e) {
                    ((Subscriber) o).onError(e);
                } catch (Exception e) {
                    ((Subscriber) o).onError(e);
                }
            }
        })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {

                        // A null or empty response (the call failed) is thrown here, so it reaches
                        // onError, which restores the views.
                        if (StringUtil.isEmpty(s)) throw new IllegalStateException("empty response");
                        return true;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginSubscriber);
    }

    /**
     * The key is the current time formatted with mDateTimeFormat1 and then RSA-encrypted. userid
     * carries the service code, pwd is null, and the name goes in patient_name. LinkedHashMap
     * keeps this insertion order when iterated.
     */
    private String login() throws Exception {

        WSDaoImp mWSDaoImp = new AccountDaoImp(getActivity());

        LinkedHashMap params = new LinkedHashMap();
        params.put("key", RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1)));
        params.put("userid", mServiceCode);
        params.put("pwd", null);
        params.put("type",ConstValue.LOGIN_TYPE_CODE);
        params.put("patient_name", mUsername);

        // Calls the "user_login" operation; the result is cast to String and is the XML parsed in
        // onNext.
        return (String) mWSDaoImp.exceute(params, "user_login");
    }


    private void showEndMessage(int message) {

        // Views are restored before any branch runs; a code that matches no case produces no
        // message.
        stopProgress(mLoginCodeName, mLoginCode, mLoginCodeOK, mLoginCodeNameTIL, mLoginCodeTIL, mProgressBar);
        switch (message) {
            case ConstValue.WS_OPERATOR_SUCCESS:
                activityGo();
                break;
            case ConstValue.WS_OPERATOR_KEY_FAIL:
                CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_ws_key_wrong));
                break;
            case ConstValue.WS_OPERATOR_LOGIN_WRONG_PSW:
                CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_ws_login_code_wrong));
                break;
            case ConstValue.WS_OPERATOR_LOGIN_UNKNOWN_FAIL:
                CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_ws_unknown));
                break;

        }
    }

    private void activityGo() {

        // The service code is saved as the account, and the name is saved separately; the custody
        // type comes from the response bean parsed in onNext.
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_LOGIN_ACCOUNT, mServiceCode);

        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_LOGIN_TYPE, ConstValue.LOGIN_TYPE_CODE);

        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_CUSTODY_TYPE, mResponseBean.getType());

        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_LOGIN_CODE_NAME, mUsername);


        isConFirm = true;
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED, isConFirm);
        // The host activity receives the intent with the confirmed flag already true, and only
        // then does the dialog dismiss.
        mContext.onDFragmentDismiss(intent);

        dismiss();
    }
}
