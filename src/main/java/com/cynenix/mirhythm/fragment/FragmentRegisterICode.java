/*
 * Runs the SMS verification-code step of registration for the phone number and country saved
 * earlier in preferences. The resend button shows a 60-second countdown driven by a
 * java.util.Timer whose ticks post messages to mHandler. Sending or submitting a code calls
 * SMSSDK, and the registered EventHandler reports each result back. On every callback the progress
 * state ends. A successful submit finishes the host activity with RESULT_OK, and a successful
 * resend restarts the countdown. The event handler is registered when listeners are set up and
 * unregistered in onDestroy.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.model.CountrySortModel;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegisterICode extends BaseFragment {

    /**
     * Seconds left on the resend button; startTimer resets it to 60 and each tick message lowers
     * it by one.
     */
    private int mCount = 60;
    /**
     * Null whenever no countdown runs; a cancelled java.util.Timer cannot be scheduled again, so
     * stopTimer clears it and startTimer builds a new one.
     */
    private Timer mCountDownTimer;
    private EventHandler mEventHandler;
    private String mPhone;
    private CountrySortModel mCountrySortModel;
    private Handler mHandler;
    private EditText mInputICode;
    private Button mNextBtn;
    private Button mGetICode;
    private ProgressBar mProgressBar;
    /**
     * Resend button state captured by startProgress, so stopProgress re-enables the button only if
     * it was enabled before and a running countdown keeps it disabled.
     */
    private boolean isGetEnabled;
    private TextView mPhoneTV;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_icode_next:
                    identifyICode();
                    break;
                case R.id.register_icode_resend:
                    startProgress();
                    // The outcome arrives in mEventHandler as EVENT_GET_VERIFICATION_CODE, which
                    // restarts the countdown on success.
                    SMSSDK.getVerificationCode(mCountrySortModel.getCountryZone(), mPhone);
                    break;
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {

        // Phone and country are read from the keys FragmentRegisterPhone persists just before it
        // switches to this step; the phone falls back to an empty string.
        mPhone = PreferenceUtil.getInstance().getDefaultString(ConstValue.REGISTER_PHONE, "");
        String localCountryInfo = PreferenceUtil.getInstance().getDefaultString("countryInfo", "");
        mCountrySortModel = JsonUtil.fromJson(localCountryInfo, CountrySortModel.class);

    }

    @Override
    protected void initView() {
        mNextBtn = (Button) fvb(R.id.register_icode_next);
        mGetICode = (Button) fvb(R.id.register_icode_resend);
        mInputICode = (EditText) fvb(R.id.register_icode_edit);
        mPhoneTV = (TextView) fvb(R.id.register_icode_phone);
        mProgressBar = (ProgressBar) fvb(R.id.register_icode_progress);
    }

    @Override
    protected void onDataLoad() {
        //中间四位替换成星号
        mPhoneTV.setText(mPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
    }

    @Override
    protected void initListener() {
        mNextBtn.setOnClickListener(onClickListener);
        mGetICode.setOnClickListener(onClickListener);

        this.mHandler = new Handler() {
            public void handleMessage(Message message) {

                super.handleMessage(message);

                switch (message.what) {

                    default:
                        return;
                    // Trace: startTimer shows 60, the first tick after 1 ms shows 59, and so on;
                    // when the count reaches 0, stopTimer restores the button label and enables
                    // it.
                    case ConstValue.LOGIN_HANDLER_TIMER_COUNTDOWN: {
                        mCount--;
                        if (mCount > 0) {
                            mGetICode.setText(String.valueOf(mCount));
                            break;
                        } else {
                            stopTimer();
                            break;
                        }
                    }
                    // startTimer also empties the input, clearing any code typed for the earlier
                    // SMS.
                    case ConstValue.LOGIN_HANDLER_GETICODE_SUCCESS:
                        startTimer();
                        break;
                    case ConstValue.LOGIN_HANDLER_MOB_CALLBACK:
                        stopProgress();
                        break;
                }
            }
        };

        this.mEventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {

                // Posted before the result is checked, so the progress state ends for success and
                // failure alike.
                mHandler.sendEmptyMessage(ConstValue.LOGIN_HANDLER_MOB_CALLBACK);

                if (result == SMSSDK.RESULT_COMPLETE) {

                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        //identify icode is correct
                        mContext.setResult(Activity.RESULT_OK);
                        mContext.finish();

                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //get the icode again

                        mHandler.sendEmptyMessage(ConstValue.LOGIN_HANDLER_GETICODE_SUCCESS);
                    }

                } else {

                    //error
                    ((Throwable) data).printStackTrace();
                    // The SDK's failure message is parsed as JSON; a snackbar appears only when
                    // status is positive and detail is non-empty, otherwise, including a non-JSON
                    // message, the error is only printed.
                    JSONObject errorJson = null;
                    try {
                        errorJson = new JSONObject(((Throwable) data).getMessage());
                        String detail = errorJson.optString("detail");

                        int errorCode = errorJson.optInt("status");
                        if ((errorCode > 0) && !StringUtil.isEmpty(detail)) {
                            CommonUtil.customSnackbar(mNextBtn, detail);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        // The phone step requested the first code before showing this fragment, so the countdown
        // starts at once.
        SMSSDK.registerEventHandler(mEventHandler);
        startTimer();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer and unregisters the handler so no tick or SDK callback reaches the
        // destroyed views.
        stopTimer();
        SMSSDK.unregisterEventHandler(mEventHandler);
    }

    private void startTimer() {
        mCount = 60;
        mGetICode.setText(String.valueOf(mCount));
        mGetICode.setEnabled(false);

        mInputICode.setText("");
        if (mCountDownTimer == null) {
            mCountDownTimer = new Timer();
        }
        // The task only posts a message; the count and the button text change in mHandler.
        mCountDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(ConstValue.LOGIN_HANDLER_TIMER_COUNTDOWN);
            }
        }, 1, 1000);
    }

    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = null;
        mGetICode.setEnabled(true);
        mGetICode.setText(getResources().getString(R.string.register_get_icode));
    }

    private void identifyICode() {
        // The empty-input and network checks both return before startProgress, so there is no
        // progress state to undo.
        String icode = mInputICode.getText().toString();

        if (StringUtil.isEmpty(icode)) {
            CommonUtil.customSnackbar(mNextBtn, getResources().getString(R.string
                    .register_icode_empty));
            return;
        }

        if (!mConnectionUtil.isNetworkConnected()) {
            CommonUtil.customSnackbar(mNextBtn, getResources().getString(R.string.error_no_net));
            return;
        }

        startProgress();

        // A correct code finishes the activity in mEventHandler; a wrong one goes down its error
        // path.
        SMSSDK.submitVerificationCode(mCountrySortModel.getCountryZone(), mPhone,
                icode);
    }

    private void startProgress() {
        isGetEnabled = mGetICode.isEnabled();
        if (isGetEnabled) {
            mGetICode.setEnabled(false);
        }
        // The base class switches the next button and the progress bar.
        super.startProgress(mNextBtn, mProgressBar);
    }

    private void stopProgress() {
        if (isGetEnabled) {
            mGetICode.setEnabled(true);
        }
        super.stopProgress(mNextBtn, mProgressBar);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.register_identify_code;
    }
}
