/*
 * Lets the user enter and save the web-service address as host and port. The stored value is read
 * in onCreate and split into the two fields; the button checks the fields and, when they pass,
 * joins them as host:port, hands the result to the target fragment when the dialog was shown under
 * the settings tag, saves it to preferences and closes. Invalid input leaves the dialog open with
 * an error on the failing field.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.WindowUtil;

public class WebAddressFragment extends DialogFragment {

    private String mAddress;
    private WindowUtil mWindowUtil;
    private Context mContext;
    private EditText mWebservice, mWebPort;
    private TextInputLayout mWebserviceTIL, mWebPortTIL;
    /**
     * The tag the dialog was shown with; it decides whether the target fragment is told the new
     * address.
     */
    private String mTag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowUtil = new WindowUtil(mContext);
        mTag = getTag();
        mAddress = PreferenceUtil.getInstance().getWebAddress();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = inflater.inflate(R.layout.webservice_address_set, container, false);
        mWebserviceTIL = (TextInputLayout) inflate.findViewById(
                R.id.webservice_address_til);
        mWebservice = mWebserviceTIL.getEditText();
        mWebPortTIL = (TextInputLayout) inflate.findViewById(
                R.id.webservice_port_til);
        mWebPort = mWebPortTIL.getEditText();
        // A stored value is split at colons, the first part into the host field and the second
        // into the port field, so it must contain a colon.
        if (!StringUtil.isEmpty(mAddress)) {
            String[] strings = mAddress.split(":");
            mWebservice.setText(strings[0]);
            mWebPort.setText(strings[1]);
        }
        Button set = (Button) inflate.findViewById(R.id.webservice_address_set_btn);
        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.webservice_address_set_toolbar);
        toolbar.setTitle(getString(R.string.webservice_address_set_title));
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first so only the current failing check shows; checks
                // stop at the first failure, in the order empty host, host format, empty port.
                mWebserviceTIL.setError(null);
                mWebPortTIL.setError(null);
                String address = mWebservice.getText().toString().trim();
                String port = mWebPort.getText().toString().trim();
                if (StringUtil.isEmpty(address)) {
                    mWebserviceTIL.setError(getString(R.string.webservice_address_empty));
                } else if (!MathUtil.isBoolIp(address)) {
                    mWebserviceTIL.setError(getString(R.string.webservice_address_wrong_format));
                } else if (StringUtil.isEmpty(port)) {
                    mWebPortTIL.setError(getString(R.string.webservice_port_empty));
                } else {
                    mAddress = address + ":" + port;
                    // Opened from the settings screen: hand the new address back to it
                    if (mTag.equals(ConstValue.MINE_WEB_SET)) {
                        Intent intent = new Intent();
                        intent.putExtra(ConstValue.PERSIST_WEB_ADDRESS, mAddress);
                        // Calls the target fragment's onActivityResult directly with request code
                        // 1 and RESULT_OK, before the value is persisted; whoever shows the dialog
                        // under this tag must have set the target fragment.
                        getTargetFragment().onActivityResult(1, Activity.RESULT_OK, intent);
                    }
                    PreferenceUtil.getInstance().persist(ConstValue.PERSIST_WEB_ADDRESS, mAddress);
                    dismiss();
                }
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
