/*
 * Keeps a button enabled only while a phone number field is non-empty, and, when format checking
 * is on, only while CommonUtil.isMobileFormat accepts the text, showing or clearing errors on the
 * TextInputLayout. The constructor checks the text already present and installs a focus listener.
 * afterTextChanged then repeats the same check after every edit. Typing shows a format error only
 * at the counter's maximum length, while leaving the field reports empty or badly formatted input
 * at any length.
 */
package com.cynenix.mirhythm.view.edittext;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.StringUtil;

/**
 * 通用手机号输入框监听器
 */

public class PhoneInputEditWatcher implements TextWatcher {

    private TextInputLayout mTextInputLayout;
    private Button mNextClickBtn;
    //是否判断手机号格式
    private boolean isCount;

    /**
     * The layout must already hold its EditText, since both the initial check and the focus
     * listener go through getEditText().
     */
    public PhoneInputEditWatcher(TextInputLayout textInputLayout, final Button btn, boolean isCount) {
        mTextInputLayout = textInputLayout;
        mNextClickBtn = btn;
        this.isCount = isCount;
        // Evaluating the current text here sets the button state for prefilled input before any
        // edit arrives.
        initBtnEnable(mTextInputLayout.getEditText().getText().toString());
        initFocusListener();
    }

    /**
     * 根据输入内容设置按钮是否可用; 需要判断格式时, 输入达到最大长度且格式错误则提示错误
     */
    private void initBtnEnable(String s) {
        if (this.isCount) {
            if (StringUtil.isEmpty(s)) {
                mNextClickBtn.setEnabled(false);
            } else {
                //手机数据格式合法
                if (CommonUtil.isMobileFormat(s)) {
                    mNextClickBtn.setEnabled(true);
                    this.mTextInputLayout.setError(null);
                    //手机号位数达到最大字符限制值并且错误, 提示错误问题
                } else {
                    mNextClickBtn.setEnabled(false);
                    // With a counter maximum of 11, ten invalid digits show no error yet, but an
                    // eleventh invalid digit does.
                    if (s.length() == this.mTextInputLayout.getCounterMaxLength()) {
                        this.mTextInputLayout.setError(this.mTextInputLayout.getResources().getString(R.string.login_error_phone_num_wrong));
                    } else {
                        // Clears an error left from a full-length entry once the user deletes
                        // characters below the maximum.
                        this.mTextInputLayout.setError(null);
                    }
                }
            }
        } else {
            if (StringUtil.isEmpty(s)) {
                mNextClickBtn.setEnabled(false);
            } else {
                mNextClickBtn.setEnabled(true);
            }
        }
    }

    /**
     * 初始化手机号输入框焦点监听器; 获取焦点时清除错误提示, 失去焦点时校验输入
     */
    private void initFocusListener() {
        // This replaces any focus listener already set on the EditText.
        this.mTextInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    //获取焦点时
                    mTextInputLayout.setError(null);
                } else {
                    //失去焦点时
                    String phone = mTextInputLayout.getEditText().getText().toString();
                    // An empty field is reported on leaving focus even when format checking is
                    // off.
                    if (StringUtil.isEmpty(phone)) {
                        //提示非空
                        mTextInputLayout.setError(mTextInputLayout.getResources().
                                getString(R.string.empty_phone_number));
                    } else {
                        //如果判断手机号格式
                        if (isCount) {
                            //如果格式错误,进行底层提示
                            if (CommonUtil.isMobileFormat(phone)) {
                                mTextInputLayout.setError(null);
                            } else {
                                mTextInputLayout.setError(mTextInputLayout.getResources().
                                        getString(R.string.login_error_phone_num_wrong));
                            }
                        } else {
                            mTextInputLayout.setError(null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs the full button and error check after each edit, so the state always follows the
        // latest text.
        this.initBtnEnable(s.toString());
    }
}
