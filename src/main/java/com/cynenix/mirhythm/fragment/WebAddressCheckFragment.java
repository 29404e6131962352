/*
 * Shows the stored web-service address in a dialog without letting it be edited. onCreate reads
 * the address from preferences, onCreateView splits it into host and port fields and locks both,
 * and the button only closes the dialog; onStart fits the dialog to its content.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.WindowUtil;

public class WebAddressCheckFragment extends DialogFragment {

    private String mAddress;
    private WindowUtil mWindowUtil;
    private Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowUtil = new WindowUtil(mContext);
        getTag();
        mAddress = PreferenceUtil.getInstance().getWebAddress();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.webservice_address_set, container, false);
        EditText webservice = ((TextInputLayout) inflate.findViewById(
                R.id.webservice_address_til)).getEditText();
        EditText port = ((TextInputLayout) inflate.findViewById(
                R.id.webservice_port_til)).getEditText();
        // Show the stored address read-only
        if (!StringUtil.isEmpty(mAddress)) {
            // The value is split at colons and the first two parts fill host and port, so a stored
            // value must contain a colon; with nothing stored the fields stay empty and editable.
            String[] strings = mAddress.split(":");
            webservice.setText(strings[0]);
            port.setText(strings[1]);
            // Disabling, removing focus and dropping the key listener together keep the text from
            // being changed by typing.
            webservice.setEnabled(false);
            webservice.setFocusable(false);
            webservice.setKeyListener(null);
            port.setEnabled(false);
            port.setFocusable(false);
            port.setKeyListener(null);
        }
        Button set = (Button) inflate.findViewById(R.id.webservice_address_set_btn);
        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.webservice_address_set_toolbar);
        toolbar.setTitle(getString(R.string.webservice_address_set_title));
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return inflate;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so the wrap sizing applies to the
        // shown window.
        mWindowUtil.setWrapDialog(getDialog());
    }
}
