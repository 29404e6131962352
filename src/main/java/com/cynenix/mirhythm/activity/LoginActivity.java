/*
 * Login screen. A phone/password form sends a user_login request to the web service on an I/O
 * thread and parses the SOAP reply into WSResponseBean; on success it stores the login in
 * preferences and opens MainActivity. The register and forgot-password buttons start
 * AccountRegisterActivity for a result and remember which was used in isRegister, so a successful
 * return opens the matching password dialog. QQ login goes through the Tencent SDK, and its result
 * comes back through onActivityResult to mIUiListener. Each onResume unlocks the form and requests
 * runtime permissions, and the process exits if they are refused.
 */
package com.cynenix.mirhythm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.fragment.DFragmentLoginCode;
import com.cynenix.mirhythm.fragment.WebAddressFragment;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FragmentUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.RSAHelper;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.log.LogUtil;
import com.cynenix.mirhythm.view.dialog.PrivacyPolicyDialog;
import com.cynenix.mirhythm.view.edittext.PhoneInputEditWatcher;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity {
    private TextInputLayout mAccountTIL;
    private TextInputLayout mPasswordTIL;

    private EditText mAccountET;
    private EditText mPasswordET;

    /**
     * Read from the form on the main thread before the background login uses them; mPhone is also
     * what activityGo stores.
     */
    private String mPhone, mPassword;

    private Button mLoginOK;
    private ImageView mLoginQQ;
    private ImageView mLoginWeChat;
    private TextView mForgetPassword;
    private TextView mLoginCode;
    private ImageView mWebAddressSet;
    private Button mRegister;
    private ProgressBar mProgressBar;
    /**
     * Set by registerAccount and read by showPswSetting, so it has to keep its value until
     * AccountRegisterActivity returns.
     */
    private boolean isRegister = false;
    private RxPermissions mRxPermissions;
    /**
     * Created in the first onResume only, so later resumes don't stack text watchers on the
     * account field.
     */
    private PhoneInputEditWatcher mPhoneWatcher;

    /**
     * One listener shared by every clickable view on the screen; it dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_ok:
                    // Only the password is checked here; an empty field shows the error on its
                    // TextInputLayout and no request is made.
                    if (StringUtil.isEmpty(mPasswordET.getText().toString()))
                        mPasswordTIL.setError(getString(R.string.login_psw_empty));
                    else if (!mConnectionUtil.isNetworkConnected())
                        CommonUtil.customSnackbar(mLoginOK, getResources().
                                getString(R.string.error_no_net));
                    else
                        validateAccount();
                    break;
                case R.id.login_qqchat:
                    qqLogin();
                    break;
                case R.id.login_wechat:
                    wechatLogin();
                    break;
                case R.id.login_forget_password:
                    // false opens the forgot-password flow; the register button below passes true.
                    registerAccount(false);
                    break;
                case R.id.login_service_code:
                    DFragmentLoginCode.newInstance().show(
                            getSupportFragmentManager(), "login_code");
                    break;
                case R.id.login_privacy_policy:
                    new PrivacyPolicyDialog(LoginActivity.this,
                            "privacy_policy.txt", R.string.privacy_policy);
                    break;
                case R.id.login_user_agreement:
                    new PrivacyPolicyDialog(LoginActivity.this,
                            "user_agreement.txt", R.string.user_agreement);
                    break;
                case R.id.login_ip_setting:
                    showIPAddress();
                    break;
                case R.id.login_register_btn:
                    registerAccount(true);
                    break;
            }
        }
    };

    /**
     * Starts AccountRegisterActivity for a result under REQUEST_REGISTER_CODE. The flag goes into
     * the extra, which picks the toolbar title there, and into isRegister for when the result
     * arrives.
     */
    private void registerAccount(boolean register){
        isRegister = register;
        Intent intent = new Intent();
        intent.setClass(this, AccountRegisterActivity.class);
        intent.putExtra(ConstValue.REGISTER_IS_REGISTER, register);
        startActivityForResult(intent, ConstValue.REQUEST_REGISTER_CODE);
    }

    /**
     * Runs on RESULT_OK from the register screen. It reads the phone stored under REGISTER_PHONE,
     * shows the password dialog for that phone and flow, then clears the stored phone so a later
     * return can't reuse it.
     */
    private void showPswSetting(){
        startProgress(false);
        mPhone = PreferenceUtil.getInstance().getDefaultString(ConstValue.REGISTER_PHONE, "");
        FragmentUtil.showRegisterDialog(this, mPhone, isRegister, false);
        PreferenceUtil.getInstance().defaultPersist(ConstValue.REGISTER_PHONE, "");
        stopProgress(false);
    }

    private void showIPAddress(){
        WebAddressFragment fragment = new WebAddressFragment();
        fragment.show(getSupportFragmentManager(),
                ConstValue.ACTIVITY_WEB_SET);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already run initView, initData and initListener, so anything set
        // after this line is not yet there for those hooks.
        super.onCreate(savedInstanceState);

        // Clears FLAG_TRANSLUCENT_STATUS after the base setup has run, so this screen doesn't keep
        // a translucent status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Created here, before the first onResume, which calls requestPermission and skips the
        // request while this is null.
        mRxPermissions = new RxPermissions(this);
    }

    @Override
    protected void initView() {
        mLoginOK = fvb(R.id.login_ok);
        mLoginQQ = fvb(R.id.login_qqchat);
        mLoginWeChat = fvb(R.id.login_wechat);
        mForgetPassword = fvb(R.id.login_forget_password);
        mLoginCode = fvb(R.id.login_service_code);
        mProgressBar = fvb(R.id.login_progress_bar);

        mAccountTIL = fvb(R.id.account_wrapper);
        // The EditTexts are taken from their wrappers, so each TextInputLayout in the layout must
        // contain one.
        mAccountET = mAccountTIL.getEditText();
        mPasswordTIL = fvb(R.id.password_wrapper);
        mPasswordET = mPasswordTIL.getEditText();

        mWebAddressSet = fvb(R.id.login_ip_setting);
        mRegister = fvb(R.id.login_register_btn);

        // 键盘弹出时滚动布局,避免遮住登录按钮
        controlKeyboardLayout((ConstraintLayout) fvb(R.id.root_view), mLoginOK);
    }

    /**
     * Adds a global-layout listener. When the visible frame is more than 100 pixels short of the
     * root view's height, it scrolls root so that scrollToView's bottom edge meets the visible
     * bottom; otherwise it scrolls back to the top.
     */
    private void controlKeyboardLayout(final View root, final View scrollToView){
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();

                // 获取root在窗体的可视区域
                root.getWindowVisibleDisplayFrame(rect);
                // 获取root在窗体的不可视区域高度(键盘)
                int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                // 若不可视区域高度大于100，则键盘显示
                if (rootInvisibleHeight > 100) {
                    int[] location = new int[2];
                    // 获取scrollToView在窗体的坐标
                    scrollToView.getLocationInWindow(location);
                    // 计算root滚动高度，使scrollToView在可见区域的底部
                    int scrollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                    if (scrollHeight < 0)
                        root.scrollTo(0, 0);
                    else
                        root.scrollTo(0, scrollHeight);
                } else
                    //键盘隐藏
                    root.scrollTo(0, 0);
            }
        });
    }

    @Override
    protected void initListener() {
        mLoginOK.setOnClickListener(onClickListener);
        mLoginQQ.setOnClickListener(onClickListener);
        mLoginWeChat.setOnClickListener(onClickListener);
        mForgetPassword.setOnClickListener(onClickListener);
        mLoginCode.setOnClickListener(onClickListener);
        mWebAddressSet.setOnClickListener(onClickListener);
        mRegister.setOnClickListener(onClickListener);
        fvb(R.id.login_privacy_policy).setOnClickListener(onClickListener);
        fvb(R.id.login_user_agreement).setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlocks the form on every resume, including a return from a screen opened while it was
        // locked; loginProgress is false, so the button text is left as it is.
        stopProgress(false);

        if (mPhoneWatcher == null) {
            mPhoneWatcher = new PhoneInputEditWatcher(mAccountTIL, mLoginOK, false);
            mAccountET.addTextChangedListener(mPhoneWatcher);
        }

        // Runs on every resume, so the permission check repeats each time the screen comes back.
        requestPermission();
    }

    private void requestPermission(){
        if (mRxPermissions != null) {
            // Asks for location, storage, phone state and Bluetooth admin in one request;
            // RxPermissions emits one Boolean that is true only if all of them are granted.
            mRxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN)
                    .subscribeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            // 权限被拒绝则退出应用
                            if (!aBoolean) {
                                // finish alone would leave the process running, so killProcess
                                // ends it right after.
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Locks the form: every control, including both the TextInputLayouts and their EditTexts, is
     * disabled and the progress bar is shown; with loginProgress the login button also shows the
     * in-progress text.
     */
    private void startProgress(boolean loginProgress){
        super.startProgress(mLoginOK, mLoginQQ, mLoginWeChat, mLoginCode,
                mForgetPassword, mAccountET, mPasswordET, mAccountTIL, mPasswordTIL,
                mWebAddressSet, mRegister, mProgressBar);
        if (loginProgress)
            mLoginOK.setText(getResources().getString(R.string.login_oking));
    }

    /**
     * Mirror of startProgress; with loginProgress the login button gets its normal text back.
     */
    private void stopProgress(boolean loginProgress){
        super.stopProgress(mLoginOK, mLoginQQ, mLoginWeChat, mLoginCode,
                mForgetPassword, mAccountET, mPasswordET, mAccountTIL, mPasswordTIL,
                mWebAddressSet, mRegister, mProgressBar);
        if (loginProgress)
            mLoginOK.setText(getResources().getString(R.string.login_ok));
    }

    /**
     * Locks the form and takes the field values, then runs login() on Schedulers.io() and handles
     * the reply on the main thread.
     */
    private void validateAccount(){
        startProgress(true);
        mPhone = mAccountET.getText().toString();
        mPassword = mPasswordET.getText().toString();

        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // Any exception from the request, including one from encrypting the key, goes
                    // to onError instead of escaping the I/O thread.
                    subscriber.onNext(login());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).
                filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return !StringUtil.isEmpty(s);
                    }
                }).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.print("login", "completed");
                        // Also runs after onNext has handled a reply; calling stopProgress a
                        // second time just re-enables the same views.
                        stopProgress(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Only java.util.concurrent.TimeoutException gets the timeout message;
                        // every other failure, socket timeouts included, shows the general network
                        // message.
                        if (e instanceof TimeoutException)
                            CommonUtil.customSnackbar(mLoginOK, getResources().
                                    getString(R.string.connect_net_timeout));
                        else
                            CommonUtil.customSnackbar(mLoginOK, getString(R.string.
                                    login_network_not_avilable));
                        stopProgress(true);
                    }

                    @Override
                    public void onNext(String s) {
                        SoapXmlParser parser = new SoapXmlParser(WSResponseBean.class);
                        try {
                            List<WSResponseBean> values = parser.parseXMLToEntity(s);
                            // An empty list makes get(0) throw, and the catch below sends that to
                            // the error path.
                            WSResponseBean value = values.get(0);
                            showEndMessage(value.getCode());
                        } catch (Exception e) {
                            // Parse failures reuse onError for the message and the unlocking;
                            // onCompleted still follows afterwards.
                            onError(e);
                        }
                    }
                });
    }

    /**
     * Builds the user_login parameters in insertion order (LinkedHashMap) and calls the web
     * service synchronously, so it has to run off the main thread, as validateAccount arranges.
     */
    private String login() throws Exception {
        WSDaoImp imp = new AccountDaoImp(this);
        Map<String, String> params = new LinkedHashMap<>();

        // The key is the current time, formatted with mDateTimeFormat1 and encrypted by RSAHelper.
        String now = RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1));
        params.put("key", now);
        params.put("userid", mPhone);
        params.put("pwd", mPassword);
        params.put("type", ConstValue.LOGIN_TYPE_REGISTERS);
        params.put("patient_name", null);

        return (String) imp.exceute(params, "user_login");
    }

    /**
     * Maps the service code to an action: success logs in, three known failure codes each show
     * their own snackbar, and any other code only unlocks the form.
     */
    private void showEndMessage(int code){
        stopProgress(true);

        switch (code){
            case ConstValue.WS_OPERATOR_SUCCESS:
                activityGo();
                break;

            case ConstValue.WS_OPERATOR_KEY_FAIL:
                CommonUtil.customSnackbar(mLoginOK, getResources().
                        getString(R.string.error_ws_key_wrong));
                break;

            case ConstValue.WS_OPERATOR_LOGIN_WRONG_PSW:
                CommonUtil.customSnackbar(mLoginOK, getResources().
                        getString(R.string.error_ws_login_wrong));
                break;

            case ConstValue.WS_OPERATOR_LOGIN_UNKNOWN_FAIL:
                CommonUtil.customSnackbar(mLoginOK, getResources().
                        getString(R.string.error_ws_unknown));
                break;
        }

    }

    /**
     * Handles the register screen's result and passes request code 11101 to
     * Tencent.onActivityResultData, so mIUiListener gets the QQ login outcome; every result also
     * reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case ConstValue.REQUEST_REGISTER_CODE:
                if (Activity.RESULT_OK == resultCode)
                    showPswSetting();
                break;
            case 11101:
                Tencent.onActivityResultData(requestCode,resultCode,data,
                        mIUiListener);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the Tencent instance for QQ_APP_ID and starts login with scope "all"; the result
     * comes back through onActivityResult.
     */
    private void qqLogin(){
        Tencent.createInstance(ConstValue.QQ_APP_ID, getApplicationContext())
                .login(this, "all", mIUiListener);
    }

    private void wechatLogin(){
    }

    /**
     * Any completed QQ login goes straight to activityGo without looking at the response; errors
     * and cancels leave the form as it was.
     */
    private IUiListener mIUiListener = new IUiListener() {
        @Override
        public void onComplete(final Object response) {
            activityGo();
        }

        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {

        }
    };

    private IRequestListener mIRequestListener = new IRequestListener() {
        @Override
        public void onComplete(JSONObject jsonObject) {

        }

        @Override
        public void onIOException(IOException e) {

        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {

        }

        @Override
        public void onJSONException(JSONException e) {

        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e) {

        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e) {

        }

        @Override
        public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {

        }

        @Override
        public void onHttpStatusException(HttpUtils.HttpStatusException e) {

        }

        @Override
        public void onUnknowException(Exception e) {

        }
    };

    /**
     * Stores the account, the registers login type and CUSTODY_TYPE_NONE, then opens MainActivity
     * and finishes so back can't return to the login form.
     */
    private void activityGo(){

        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_LOGIN_ACCOUNT, mPhone);
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_LOGIN_TYPE, ConstValue.LOGIN_TYPE_REGISTERS);
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_CUSTODY_TYPE, Integer.valueOf(ConstValue.CUSTODY_TYPE_NONE));

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog's intent carries both the confirmation flag and the activity to start. On
     * confirmation the form is locked, that intent is started and this screen finishes; an
     * unconfirmed dismissal does nothing.
     */
    @Override
    public void onDFragmentDismiss(Intent intent) {
        if (intent.getBooleanExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED, false)) {
            startProgress(true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. The app exits only when no login is running (progress bar
            // GONE) and ClickUtil.isFinishAPP returns true, and killProcess follows finish to end
            // the process.
            if (mProgressBar.getVisibility() == View.GONE && ClickUtil.isFinishAPP(this)) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
