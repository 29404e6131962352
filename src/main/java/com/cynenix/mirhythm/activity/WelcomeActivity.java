/*
 * Acts as the launch screen, deciding 100 ms after creation whether to go straight to MainActivity
 * or to show the login, register and server-address controls. The delayed handler message runs
 * finishDelayed, which reads the login type and bound device from preferences and calls
 * requestPermission with true for a logged-in user and false otherwise. When the permissions are
 * granted, the screen either opens MainActivity or reveals the buttons. The buttons open login,
 * registration or the address dialog, and onActivityResult finishes this screen or continues to
 * password setup, depending on which request returned.
 */
package com.cynenix.mirhythm.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.fragment.WebAddressFragment;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FragmentUtil;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * APP 欢迎界面
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private Button mLoginBtn;
    private ImageView mWebAddressSet;
    private Button mRegisterBtn;
    private View mRoot;
    private ProgressBar mProgressBar;
    private RxPermissions mRxPermissions;    // 动态获取权限库
    /**
     * Cleared in onStart and set in onDestroy. requestPermission checks it so that a late message
     * does nothing after the activity is destroyed.
     */
    private boolean isDestroy = false;  //activity销毁标识

    /**
     * Main-thread handler: message 1 starts the routing and message 2 shows the address-needed
     * snackbar on the root view. onDestroy removes all pending messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //启动APP
                    finishDelayed(); //延迟100ms消息发送
                    break;

                case 2: //需设置WebService地址
                    CommonUtil.customSnackbar(mRoot, getResources().getString(R.string.webservice_address_need));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 原因，当某个Activity在Manifest文件中配置为<intent-filter>
         * 的action为Main 和category为LAUNCHER时,
         * 再按home键时返回到桌面后，重新启动会启实例化一个新的Task，
         */

        if (!isTaskRoot()) { //判断当前Activity是否为其所在Task的根
            // When the launcher sends MAIN/LAUNCHER again to a task whose root is another
            // activity, this duplicate instance finishes at once. It then skips all the setup
            // below, including the delayed message.
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {

                    finish();  // 结束进入
                    return;
                }
            }
        }
        //每日首次登录初始化数据
        DateTools.is1stLoginToday();
        // Stores the current date, formatted with mDateFormat1, under last_login_date.
        PreferenceUtil.getInstance().defaultPersist("last_login_date",
                DateTools.getNow(DateTools.mDateFormat1)); //最后一次登录的日期
        setContentView(R.layout.welcome_page);
        // The 100 ms delay lets init and onStart run first, and onStart creates mRxPermissions.
        // Without the delay, requestPermission would find it null and return without doing
        // anything.
        mHandler.sendEmptyMessageDelayed(1, 100);  // 延迟 100ms
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isDestroy = false;
        // Created in onStart, so requestPermission's null check passes only after this point.
        mRxPermissions = new RxPermissions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        // The first child of the content view serves as the anchor for snackbars.
        mRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mLoginBtn = findViewById(R.id.welcome_login_btn); //登录
        mRegisterBtn = findViewById(R.id.welcome_register_btn);//注册
        mWebAddressSet = findViewById(R.id.ip_setting);   //网络地址
        mProgressBar = findViewById(R.id.register_progress); //进度布局
        initListener();
    }

    private void initListener() {
        mLoginBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mWebAddressSet.setOnClickListener(this);
    }


    /**
     * 跳转到主界面，延迟执行，以便做一些初始化工作
     */
    private void finishDelayed() {
        //登录方式
        final String loginType = PreferenceUtil.getInstance().getLoginType();
        //登录方式为空：为第一次登录APP
        if (StringUtil.isEmpty(loginType)) {
            // Routing rules: an empty login type requests with false. A code login requests with
            // true only when a bound-device JSON exists and its type is not -1. Any other
            // non-empty login type requests with true.
            requestPermission(false);
        } else {
            //不为空：已登录情况
            if (ConstValue.LOGIN_TYPE_CODE.equals(loginType)) {
                //设备登录
                String bounds = PreferenceUtil.getInstance().getBoundMac();
                if (StringUtil.isEmpty(bounds)) {
                    requestPermission(false);
                } else {
                    BleDeviceBean bean = JsonUtil.fromJson(bounds, BleDeviceBean.class);
                    // A type of -1 marks a stored record that has no bound device.
                    if (bean.getType() == -1) { //无绑定设备
                        requestPermission(false);
                    } else {
                        requestPermission(true);  // 请求权限
                    }
                }
            } else {
                requestPermission(true);
            }
        }
    }

    /**
     * 请求相应权限
     *
     * @param isLogin 是否已登录
     */
    private void requestPermission(final boolean isLogin) {
        // Returns silently when the activity has been destroyed or onStart has not yet run, so no
        // permission dialog or navigation follows.
        if (mRxPermissions == null
                || isDestroy) {
            return;
        }
        // RxPermissions emits one combined result: granted is true only when all six permissions
        // are granted.
        mRxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_ADMIN
        )
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) { // 被允许
                            if (isLogin) {     //跳转至首页
                                Intent intent = new Intent();
                                intent.setClass(WelcomeActivity.this, MainActivity.class);
                                // Started for result with REQUEST_LOGIN_SUCCESS so that
                                // onActivityResult finishes this screen when MainActivity returns,
                                // whatever its result code.
                                startActivityForResult(intent, ConstValue.REQUEST_LOGIN_SUCCESS);  //返回

                            } else {  // 欢迎页面获取到权限
                                //第一次打开APP 持久 true
                                PreferenceUtil.getInstance().defaultPersist(ConstValue.FIRST_OPEN_APP, true);

                                //登录、注册、webAddress 可见
                                mLoginBtn.setVisibility(View.VISIBLE);
                                // The buttons stay hidden until the permissions are granted.
                                // onKeyDown uses the login button's visibility to tell whether
                                // that state has been reached.
                                mRegisterBtn.setVisibility(View.VISIBLE);
                                mWebAddressSet.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // After a denial the buttons stay hidden and nothing requests the
                            // permissions again.
                            CommonUtil.customToast(WelcomeActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT, Gravity.TOP);
                        }
                    }
                });
    }


    /**
     * 登录请求
     */
    private void loginClick() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, ConstValue.REQUEST_LOGIN);
    }


    /**
     * 注册请求
     */
    private void registerClick() {
        Intent intent = new Intent();
        intent.setClass(this, AccountRegisterActivity.class);
        intent.putExtra(ConstValue.REGISTER_IS_REGISTER, true);
        startActivityForResult(intent, ConstValue.REQUEST_REGISTER_CODE);
    }

    /**
     * 显示Register Activity 密码设置对话框
     */
    private void showPswSetting() {
        // Controls are disabled only while the register dialog is being shown; stopProgress runs
        // as soon as showRegisterDialog returns.
        startProgress();
        // The phone number is read from REGISTER_PHONE, with an empty string as the default.
        FragmentUtil.showRegisterDialog(this, PreferenceUtil.getInstance().getDefaultString(ConstValue.REGISTER_PHONE,
                ""), true, false);
        stopProgress();
    }

    private void startProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoginBtn.setEnabled(false);
        mRegisterBtn.setEnabled(false);
        mWebAddressSet.setEnabled(false);
    }

    private void stopProgress() {
        mProgressBar.setVisibility(View.GONE);
        mLoginBtn.setEnabled(true);
        mRegisterBtn.setEnabled(true);
        mWebAddressSet.setEnabled(true);
    }

    //APP 注册、登录后返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ConstValue.REQUEST_LOGIN:   // 登录返回
                if (RESULT_OK == resultCode) {
                    // A successful login closes the welcome screen; a cancelled login keeps it
                    // open.
                    finish();
                }
                break;
            case ConstValue.REQUEST_REGISTER_CODE:    // 注册返回
                if (RESULT_OK == resultCode) {
                    showPswSetting(); //密码设置
                }
                break;
            // Returning from MainActivity closes this screen regardless of the result code.
            case ConstValue.REQUEST_LOGIN_SUCCESS:
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It acts only once the buttons are visible, and then
        // kills the process when ClickUtil.isFinishAPP returns true; before that point, back does
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoginBtn.getVisibility() == View.VISIBLE) {
                // 退出应用
                if (ClickUtil.isFinishAPP(this)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.welcome_login_btn:  //登录
                // Login and register both need a stored web service address; without one, a toast
                // is shown instead.
                if (!StringUtil.isEmpty(PreferenceUtil.getInstance()
                        .getWebAddress())) {
                    loginClick();
                } else {
                    CommonUtil.customToast(WelcomeActivity.this, getString(R.string.webservice_address_need),
                            Toast.LENGTH_SHORT, Gravity.BOTTOM);
                }
                break;
            case R.id.ip_setting:
                // Rapid repeat taps are filtered so the address dialog opens only once.
                if (!ClickUtil.isFastDoubleClick()) {
                    showAddressSet();
                }
                break;
            case R.id.welcome_register_btn: //注册
                if (!StringUtil.isEmpty(PreferenceUtil.getInstance()
                        .getWebAddress())) {
                    registerClick();
                } else {
                    CommonUtil.customToast(WelcomeActivity.this, getString(R.string.webservice_address_need),
                            Toast.LENGTH_SHORT, Gravity.BOTTOM);
                }
                break;
            default:
                break;
        }
    }

    //显示WebService 地址设置对话框
    private void showAddressSet() {
        // The dialog is shown under the ACTIVITY_WEB_SET fragment tag.
        new WebAddressFragment().show(getSupportFragmentManager(), ConstValue.ACTIVITY_WEB_SET);
    }
}
