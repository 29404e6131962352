/*
 * Collects a phone number and country, then asks SMSSDK to send a verification code to it. The
 * country comes from preferences or falls back to zone 86, and it can be changed through a
 * country-list dialog whose pick returns via onActivityResult. onDataLoad reapplies the label, the
 * length limit and a fresh text watcher each time the country changes. SDK results come back
 * through the registered EventHandler and are posted to mHandler for UI work. When the code is
 * sent, the country and phone are persisted and the host is told to move to fragment index 1, the
 * code-entry step.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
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
import com.cynenix.mirhythm.view.edittext.PhoneInputEditWatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegisterPhone extends BaseFragment {

    private Button mGetICodeBtn;
    private EditText mRegisterPhoneET;
    private ProgressBar mProgressBar;
    private TextView mCountryTV;
    /**
     * The selected country; initData loads or defaults it, and onActivityResult replaces it with
     * the dialog's choice.
     */
    private CountrySortModel mCountrySortModel;
    private EventHandler mEventHandler;
    private TextInputLayout mRegisterPhoneTIL;
    /**
     * Refreshed from the trimmed field text on every click, and persisted once a code is sent.
     */
    private String mPhone;
    private PhoneInputEditWatcher mPhoneWatcher;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Read before the switch, so both getICode and the later persist use the text present
            // at click time.
            mPhone = mRegisterPhoneET.getText().toString().trim();

            switch (view.getId()) {
                case R.id.register_phone_next:
                    getICode();
                    break;
                case R.id.register_phone_country:
                    getCountryList();
                    break;
            }
        }
    };

    /**
     * Created with the fragment, so it is tied to the looper of the thread that built the
     * fragment; SDK callbacks post here for view changes.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                default:
                    return;
                // Every SDK callback ends the progress state, whatever its result.
                case ConstValue.LOGIN_HANDLER_MOB_CALLBACK:
                    stopProgress(mGetICodeBtn, mCountryTV, mRegisterPhoneTIL, mRegisterPhoneET,
                            mProgressBar);
                    break;
                case ConstValue.LOGIN_HANDLER_GETCOUNTRIES_SUCCESS:
                    startProgress(mGetICodeBtn, mCountryTV, mRegisterPhoneTIL, mRegisterPhoneET,
                            mProgressBar);
                    showCountries(message.obj);
                    break;
            }

        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {

        String localCountryInfo = PreferenceUtil.getInstance().getDefaultString("countryInfo", "");

        // With nothing saved, a built-in default country with zone 86 is used.
        if (StringUtil.isEmpty(localCountryInfo)) {

            mCountrySortModel = new CountrySortModel();
            mCountrySortModel.setCountryName("\u4e2d\u56fd");
            mCountrySortModel.setCountryZone("86");

        } else {
            // Holds the country stored after the last successful code request.
            mCountrySortModel = JsonUtil.fromJson(localCountryInfo, CountrySortModel.class);
        }

    }

    @Override
    protected void initView() {
        mGetICodeBtn = (Button) fvb(R.id.register_phone_next);
        mRegisterPhoneTIL = (TextInputLayout) fvb(R.id.register_phone_til);
        mRegisterPhoneET = mRegisterPhoneTIL.getEditText();
        mProgressBar = (ProgressBar) fvb(R.id.register_phone_progress);
        mCountryTV = (TextView) fvb(R.id.register_phone_country);
    }

    @Override
    protected void onDataLoad() {

        String countryZone = mCountrySortModel.getCountryZone();
        String countryName = mCountrySortModel.getCountryName();
        // Shows the name followed by the zone in brackets, e.g. a zone-86 country as "name(86)".
        mCountryTV.setText(String.format("%s(%s)", countryName, countryZone));

        InputFilter[] filters;

        // Zone 86 caps input at 11 characters and shows the counter; other zones allow 30
        // characters, hide the counter and enable the button only when mPhone is non-empty.
        if (countryZone.equals("86")) {
            mRegisterPhoneTIL.setCounterEnabled(true);
            filters = new InputFilter[]{
                    new InputFilter.LengthFilter(11)
            };
        } else {
            filters = new InputFilter[]{new InputFilter.LengthFilter(30)};
            mRegisterPhoneTIL.setCounterEnabled(false);
            if (StringUtil.isEmpty(mPhone)) {
                mGetICodeBtn.setEnabled(false);
            } else {
                mGetICodeBtn.setEnabled(true);
            }
        }

        // Filters apply to later edits; text already in the field is not trimmed here.
        mRegisterPhoneET.setFilters(filters);
        // The watcher is told whether the counter is on, so it can treat the two length rules
        // differently. The previous country's watcher is removed first.
        mRegisterPhoneET.removeTextChangedListener(mPhoneWatcher);
        mPhoneWatcher = new PhoneInputEditWatcher(mRegisterPhoneTIL,
                mGetICodeBtn, mRegisterPhoneTIL.isCounterEnabled());
        mRegisterPhoneET.addTextChangedListener(mPhoneWatcher);
    }

    @Override
    protected void initListener() {
        mGetICodeBtn.setOnClickListener(onClickListener);
        mCountryTV.setOnClickListener(onClickListener);
        mEventHandler = new EventHandler() {

            public void afterEvent(int event, int result, Object
                    data) {

                // As in the code-entry step, progress ends before the result is examined.
                mHandler.sendEmptyMessage(ConstValue.LOGIN_HANDLER_MOB_CALLBACK);

                if (result == SMSSDK.RESULT_COMPLETE) {        //result is successful

                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {

                        // These keys are what FragmentRegisterICode reads in initData, so they
                        // must be written before the switch to index 1.
                        PreferenceUtil.getInstance().defaultPersist("countryInfo", JsonUtil.toJson
                                (mCountrySortModel));

                        PreferenceUtil.getInstance().defaultPersist(ConstValue.REGISTER_PHONE, mPhone);

                        mContext.onFragmentChange(1);

                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {    //get the country list successful

                        // The SDK's country data rides along in message.obj.
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.LOGIN_HANDLER_GETCOUNTRIES_SUCCESS;
                        message.obj = data;
                        mHandler.sendMessage(message);
                    }
                } else {
                    //error
                    ((Throwable) data).printStackTrace();
                    // The failure message is parsed as JSON; a snackbar appears only for a
                    // positive status with a non-empty detail, otherwise the error is only
                    // printed.
                    JSONObject errorJson = null;
                    try {
                        errorJson = new JSONObject(((Throwable) data)
                                .getMessage());
                        String detail = errorJson.optString("detail");

                        int errorCode = errorJson.optInt("status");
                        if ((errorCode > 0) && !StringUtil.isEmpty(detail)) {
                            CommonUtil.customSnackbar(mGetICodeBtn, detail);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        };

        // Paired with the unregister in onDestroy.
        SMSSDK.registerEventHandler(mEventHandler);
    }

    private void getICode() {
        if (!mConnectionUtil.isNetworkConnected()) {
            CommonUtil.customSnackbar(mGetICodeBtn, getResources().getString(R
                    .string.error_no_net));
            return;
        }
        // Puts the button, country label and phone field into the progress state until the SDK
        // callback ends it.
        startProgress(mGetICodeBtn, mCountryTV, mRegisterPhoneTIL, mRegisterPhoneET,
                mProgressBar);
        SMSSDK.getVerificationCode(mCountrySortModel.getCountryZone(), mPhone);
    }

    private void getCountryList() {
        if (!mConnectionUtil.isNetworkConnected()) {
            CommonUtil.customSnackbar(mGetICodeBtn, getResources().getString(R
                    .string.error_no_net));
            return;
        }
        // Opens the dialog straight away without asking the SDK for countries.
        showCountries(null);
    }

    private void showCountries(Object countries) {

        // Dismisses a visible earlier dialog first, so only one country list is shown.
        if (mBaseDFragment != null && mBaseDFragment.isVisible()) {
            mBaseDFragment.dismiss();
            mBaseDFragment = null;
        }
        mBaseDFragment = DFragmentCountryList.newInstance();
        // The target fragment and request code route the dialog's choice back to onActivityResult.
        mBaseDFragment.setTargetFragment(FragmentRegisterPhone.this, ConstValue.REQUEST_GET_COUNTRY);
        mBaseDFragment.show(getFragmentManager(), "getCountry");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstValue.REQUEST_GET_COUNTRY && Activity.RESULT_OK == resultCode) {
            // The dialog returns the country as a Serializable extra named "country"; onDataLoad
            // then rebuilds the label, the length rule and the watcher.
            mCountrySortModel = (CountrySortModel) data.getSerializableExtra("country");
            onDataLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(mEventHandler);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.register_phone;
    }
}
