/*
 * Reports each text change of a phone-number field to a Handler, so the receiver can update its
 * state on every keystroke without polling the field.
 */
package com.cynenix.mirhythm.view.edittext;

import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.StringUtil;

public class EditTextWatcher implements TextWatcher {
    private EditText editText = null;
    private Handler mHandler;

    /**
     * Takes the EditText inside the TextInputLayout, so both constructors end with the same two
     * fields set.
     */
    public EditTextWatcher(TextInputLayout mPhone, Handler mHandler) {
        this.editText = mPhone.getEditText();
        this.mHandler = mHandler;
    }

    public EditTextWatcher(EditText editText, Handler mHandler) {
        this.editText = editText;
        this.mHandler = mHandler;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        String input = s.toString();
        // obtainMessage binds the message to mHandler as its target. The raw text goes in obj, so
        // the receiver does not need access to the view.
        Message msg = mHandler.obtainMessage();
        msg.obj = input;
        // 0: empty, 2: valid mobile number, 1: invalid
        if (StringUtil.isEmpty(input)) {
            msg.what = 0;
        } else {
            if(CommonUtil.isMobileFormat(input))
                msg.what = 2;
            else
                msg.what = 1;
        }
        mHandler.sendMessage(msg);
    }
    @Override
    public void afterTextChanged(Editable s) {
    }
}
