/*
 * A dialog that serves three account flows chosen by its arguments: registering a new account,
 * changing a known password, and resetting a forgotten one. onCreateView sets the title, the
 * button label and which fields and links are visible for the chosen mode. The submit listener
 * locks the inputs, runs validate(), builds an AccountXMLInfo with type code "1", "2" or "3", and
 * calls register(). register() sends an encrypted timestamp key and the account XML on a new
 * thread, then parses the SOAP reply on the main thread and passes its code to showEndMessage. A
 * failed validation, an error and a parsed reply each end in stopProgress, which unlocks the
 * inputs.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.RSAHelper;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.WindowUtil;
import com.cynenix.mirhythm.view.dialog.PrivacyPolicyDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UsersRegisterFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set from the arguments in initParams. Together with isEdit it selects the mode; the submit
     * path and showEndMessage test isRegister before isEdit.
     */
    private boolean isRegister;

    /**
     * The host activity, stored in onAttach and used to build WindowUtil, toasts and the policy
     * dialogs.
     */
    private Context mContext;

    private WindowUtil mWindowUtil;

    /**
     * True for the change-password mode, the only mode that shows and checks the old-password
     * field.
     */
    private boolean isEdit;

    private TextInputLayout mpswTIL, mconfirmpswTIL, moldpswTIL;

    private EditText mpswEditText, mconfirmpswEditText, moldpswEditText;

    private Button mRegistBtn;

    private ProgressBar mProgressBar;

    private TextView mPrivecyPolicy, mUserAgreement;

    /**
     * The phone number passed in the arguments, which goes into the request for every mode.
     */
    private String mPhone;

    /**
     * Assigned by the submit listener just before register() runs; the background request reads
     * it, so it must be set first.
     */
    private AccountXMLInfo mAccountXMLInfo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because onCreate, which runs after onAttach, needs it to build WindowUtil.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        mWindowUtil = new WindowUtil(mContext);
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // The arguments must be set before the fragment is created; each mode depends on these
        // three keys.
        Bundle args = getArguments();
        isRegister = args.getBoolean(ConstValue.LOGIN_REGISTE);
        isEdit = args.getBoolean(ConstValue.EDIT_PASSWORD);
        mPhone = args.getString(ConstValue.USER_PHONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed because the layout's own Toolbar shows the title.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.user_register_and_alter, container, false);
        moldpswTIL = (TextInputLayout) view.findViewById(R.id.user_register_old_psw_til);
        mpswTIL = (TextInputLayout) view.findViewById(R.id.user_register_psw_til);
        mconfirmpswTIL = (TextInputLayout) view.findViewById(R.id.user_register_confirm_psw_til);
        // The EditTexts come from their TextInputLayouts, so errors set on a layout appear under
        // its field.
        mpswEditText = mpswTIL.getEditText();
        mconfirmpswEditText = mconfirmpswTIL.getEditText();
        moldpswEditText = moldpswTIL.getEditText();
        mRegistBtn = (Button) view.findViewById(R.id.user_register_ok);
        mProgressBar = (ProgressBar) view.findViewById(R.id.registe_progress_bar);
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.user_register_alter_toolbar);
        LinearLayout mPrivacyPolicy = (LinearLayout) view.findViewById(R.id.privacy_policy_ll);
        mPrivecyPolicy = (TextView) view.findViewById(R.id.privacy_policy);
        mUserAgreement = (TextView) view.findViewById(R.id.user_agreement);
        initListener();
        // Change-password is the default label. Edit mode shows the old-password field and hides
        // the policy links; register mode keeps the links and relabels the button;
        // forgotten-password mode hides both.
        mRegistBtn.setText(getString(R.string.login_modify_psw));
        if (isEdit) {
            mPrivacyPolicy.setVisibility(View.GONE);
            moldpswTIL.setVisibility(View.VISIBLE);
            mToolbar.setTitle(getString(R.string.account_infos_editpsw_title));
        } else {
            moldpswTIL.setVisibility(View.GONE);
            if (isRegister) {
                mToolbar.setTitle(getString(R.string.account_infos_register_title));
                mRegistBtn.setText(getString(R.string.login_register_user));
            } else {
                mPrivacyPolicy.setVisibility(View.GONE);
                mToolbar.setTitle(getString(R.string.account_infos_forget_title));
                mRegistBtn.setText(getString(R.string.login_modify_psw));
            }
        }
        return view;
    }

    private void initListener() {
        // The submit button has its own listener; the fragment's onClick handles only the two
        // policy links.
        mRegistBtn.setOnClickListener(myOnclickListener);
        // 输入框检测
        mpswEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if (!isFocus) {
                    // The six-character minimum is shown here as focus leaves the field; validate()
                    // checks it again on submit.
                    if (mpswEditText.length() < 6) {
                        mpswTIL.setError(getString(R.string.user_regist_error_minlen));
                    } else {
                        mpswTIL.setError(null);
                    }
                }
            }
        });
        mPrivecyPolicy.setOnClickListener(this);
        mUserAgreement.setOnClickListener(this);
    }

    View.OnClickListener myOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Inputs are locked before validation so a second tap cannot submit while a request
            // runs; a failed validation unlocks them again.
            startProgress();
            if (validate()) {
                moldpswTIL.setError(null);
                mpswTIL.setError(null);
                mconfirmpswTIL.setError(null);
                // The confirm field is used as the new password because validate() has already
                // made it equal to the first field.
                String newPsw = mconfirmpswEditText.getText().toString();
                // The old password is read in every mode but only sent in edit mode; the other two
                // modes put the new password in both slots.
                String oldPsw = moldpswEditText.getText().toString();
                if (isRegister) {
                    mAccountXMLInfo = new AccountXMLInfo(mPhone, newPsw, newPsw, "1");
                    register();
                } else if (isEdit) {
                    mAccountXMLInfo = new AccountXMLInfo(mPhone, oldPsw, newPsw, "2");
                    register();
                } else {
                    mAccountXMLInfo = new AccountXMLInfo(mPhone, newPsw, newPsw, "3");
                    register();
                }
            } else {
                stopProgress();
            }
        }
    };

    /**
     * 注册操作
     */
    private void register() {
        // Receives the reply on the main thread, as set by observeOn below.
        Subscriber<String> registerOncePsw = new Subscriber<String>() {
            @Override
            public void onCompleted() {
                Log.d("Test", "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Only a timeout shows a message; any other error just unlocks the inputs.
                if (e instanceof TimeoutException) {
                    CommonUtil.customSnackbar(getView(),
                            getResources().getString(R.string.connect_net_timeout));
                }
                stopProgress();
            }

            @Override
            public void onNext(String s) {
                SoapXmlParser<WSResponseBean> xmlParser = new SoapXmlParser<>(WSResponseBean.class);
                try {
                    List<WSResponseBean> list = xmlParser.parseXMLToEntity(s);
                    // Only the first parsed bean is used. An empty list throws here and is routed
                    // to onError through the catch below.
                    WSResponseBean bean = list.get(0);
                    showEndMessage(bean.getCode());
                } catch (Exception e) {
                    // Calling onError directly runs the same cleanup as a failed request.
                    onError(e);
                }
            }
        };

        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on the new thread chosen by subscribeOn, so the blocking network call stays
                // off the main thread.
                WSDaoImp imp = new AccountDaoImp(getActivity());
                Map<String, String> requestMap = new LinkedHashMap<>();
                try {
                    // The key is the current time in DateTools' format, encrypted with RSAHelper.
                    // LinkedHashMap keeps "key" before "xml" in insertion order.
                    requestMap.put("key", RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1)));
                    requestMap.put("xml", mAccountXMLInfo.getRegisterXML());
                    // All three modes use the "user_register" operation; only the type code inside
                    // the XML tells them apart.
                    String s = (String) imp.exceute(requestMap, "user_register");
                    subscriber.onNext(s);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    subscriber.onError(e);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).filter(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                // An empty or null response (the call failed) is thrown here, so it reaches
                // onError, which re-enables the input.
                if (StringUtil.isEmpty(s)) throw new IllegalStateException("empty response");
                return true;
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(registerOncePsw);
    }

    /**
     * 判断输入数据是否合法
     */
    private boolean validate() {
        // 检查旧密码是否为空
        if (isEdit) {
            // Checks run in a fixed order: old password empty, new password shorter than six, then
            // a mismatch. The first failure sets its field's error and returns false. For example,
            // "abc12" with a matching confirmation fails the length check and is never compared.
            String oldPsw = moldpswEditText.getText().toString();
            if (StringUtil.isEmpty(oldPsw)) {
                moldpswTIL.setError(getString(R.string.user_regist_error_oldpsd));
                return false;
            }
        }
        // If either field is missing, validation fails without showing any error.
        if (mpswEditText != null && mconfirmpswEditText != null) {
            String newPsw = mpswEditText.getText().toString();
            String confirmPsw = mconfirmpswEditText.getText().toString();
            if (newPsw.length() < 6) {
                mpswTIL.setError(getString(R.string.user_regist_error_minlen));
                return false;
            } else if (!newPsw.equals(confirmPsw)) {
                mconfirmpswTIL.setError(getString(R.string.user_regist_error_differ));
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Disables the password fields and the button, shows the spinner and blocks dismissal by back;
     * stopProgress reverses each of these steps.
     */
    private void startProgress() {
        mpswEditText.setEnabled(false);
        mconfirmpswEditText.setEnabled(false);
        mRegistBtn.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        getDialog().setCancelable(false);
    }

    private void stopProgress() {
        mpswEditText.setEnabled(true);
        mconfirmpswEditText.setEnabled(true);
        mRegistBtn.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
        getDialog().setCancelable(true);
    }

    /**
     * message is the code from the server reply; stopProgress runs first so the inputs are
     * unlocked in every case.
     */
    private void showEndMessage(int message) {
        stopProgress();
        int msg = -1;
        switch (message) {
            // On success a toast is shown and the dialog closes. In edit mode the target fragment
            // first gets REQUEST_EDIT_PSW with RESULT_OK, so the caller must set a target fragment
            // for that mode.
            case ConstValue.WS_OPERATOR_SUCCESS:
                if (isRegister) {
                    msg = R.string.user_regist_successful;
                } else if (isEdit) {
                    // 更改了登录密码、需要更新数据
                    getTargetFragment().onActivityResult(ConstValue.REQUEST_EDIT_PSW, Activity.RESULT_OK, null);
                    msg = R.string.user_modify_successful;
                } else {
                    msg = R.string.user_modify_successful;
                }
                CommonUtil.customToast(mContext, getResources().getString(msg),
                        Toast.LENGTH_SHORT, Gravity.CENTER);
                dismiss();
                break;
            // Key and unknown failures keep the dialog open with a snackbar so the user can retry.
            // Already-existing and unknown-account codes close it after a toast.
            case ConstValue.WS_OPERATOR_KEY_FAIL:
                CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_ws_key_wrong));
                break;
            case ConstValue.WS_OPERATOR_USER_ALREADY_EXIT:
                CommonUtil.customToast(mContext, getResources().getString(R.string.user_regist_already),
                        Toast.LENGTH_SHORT, Gravity.CENTER);
                dismiss();
                break;
            case ConstValue.WS_OPERATOR_USER_UNKNOWN_FAIL:
                CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_ws_unknown));
                break;
            case ConstValue.WS_OPERATOR_USER_NOT_EXIT:
                CommonUtil.customToast(mContext, getResources().getString(R.string.login_unregist_account),
                        Toast.LENGTH_SHORT, Gravity.CENTER);
                dismiss();
                break;
            // Other codes only unlock the inputs.
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the dialog is sized again after returning from the
        // background.
        mWindowUtil.setWrapDialog(getDialog());
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_policy:
                PrivacyPolicyDialog policyDialog = new PrivacyPolicyDialog(mContext, "privacy_policy.txt", R.string.privacy_policy);
                break;
            case R.id.user_agreement:
                PrivacyPolicyDialog userAgreementDialog = new PrivacyPolicyDialog(mContext, "user_agreement.txt", R.string.user_agreement);
                break;
            default:
                break;
        }
    }

}
