/*
 * Shows a payment-method picker dialog and reports the confirmed choice back to its caller.
 * initData fills mPayTypes with a single entry that starts checked, initView binds the views,
 * initListener wires the confirm button and the single-choice list, and onLazyLoad sets the
 * toolbar and custody text and attaches the adapter. On confirm, an Intent goes to the target
 * fragment's onActivityResult when one is set, otherwise to mContext.onDFragmentDismiss, and the
 * dialog then closes. The Intent carries the dismiss and confirmed flags, the checked entry's logo
 * resource id and the displayed fee text.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.PayTypeBean;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.view.adapter.PayTypeListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式dialog
 */

public class DFragmentPayChoose extends BaseDFragment {
    private Toolbar mToolbar;
    private ListView mPayListView;
    private Button mPayBtn;
    private List<PayTypeBean> mPayTypes = new ArrayList<>();
    private PayTypeListAdapter mPayTypeListAdapter;
    private TextView mCustodyType;
    private TextView mTotalFee;

    /**
     * Each call builds a new dialog and stores it in the inherited static mBaseDFragment,
     * replacing whatever instance was stored there before.
     */
    public static DFragmentPayChoose getInstance(){
        mBaseDFragment = new DFragmentPayChoose();
        return (DFragmentPayChoose) mBaseDFragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Clearing first keeps the list from growing if initData runs again on the same instance.
        // The one entry is created checked, so confirm finds a selection without any tap.
        mPayTypes.clear();
        mPayTypes.add(new PayTypeBean(R.drawable.wx_pay_logo
                ,getResources().getString(R.string.wx_pay_title)
                ,getResources().getString(R.string.wx_pay_summary)
                ,true));
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.dfragment_pay_layout;
    }

    @Override
    protected void initView() {
        mToolbar = (Toolbar)fvb(R.id.pay_toolbar);
        mPayListView = (ListView)fvb(R.id.pay_type_list);
        mPayBtn = (Button)fvb(R.id.pay_confirm);
        mCustodyType = (TextView)fvb(R.id.pay_custody_type);
        mTotalFee = (TextView)fvb(R.id.pay_total_fee);
    }

    @Override
    protected void initListener() {
        mPayBtn.setOnClickListener(mOnClickListener);
        mPayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Checks only the tapped position and unchecks every other entry, which gives
                // single-choice behaviour. The adapter, built from mPayTypes, is then told to
                // redraw.
                for (int j = 0 ; j < mPayTypes.size() ; j ++){
                    if (position == j){
                        mPayTypes.get(j).setChecked(true);
                    }else {
                        mPayTypes.get(j).setChecked(false);
                    }
                }
                mPayTypeListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onLazyLoad() {
        // Takes the second colon-separated segment of the stored web address. When it equals
        // either listed value, trial-mode text is shown and the tag is ignored. Otherwise the
        // dialog's tag picks between the long-term text and the other custody text.
        String typeNumber = PreferenceUtil.getInstance().getWebAddress().split(":")[1];
        mToolbar.setTitle(R.string.pay_type);
        if (typeNumber.equals("1235") || typeNumber.equals("2536")) {
            mCustodyType.setText(getResources().getString(R.string.trial_mode));
        } else {
            if (ConstValue.CUSTODY_TYPE_LONG.equals(getTag())) {
                mCustodyType.setText(getResources().getString(R.string.custody_type_long));
            } else {
                mCustodyType.setText(getResources().getString(R.string.custody_type_realtie));
            }
        }
        // The adapter is created here. Item clicks need rows, and rows only exist once this
        // adapter is set, so the item listener can rely on mPayTypeListAdapter being assigned.
        mPayTypeListAdapter = new PayTypeListAdapter(mContext,mPayTypes);
        mPayListView.setAdapter(mPayTypeListAdapter);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pay_confirm){
                Intent intent = new Intent();
                intent.putExtra(ConstValue.DIALOG_FRAGMENT_DISMISS , ConstValue.PAY_CHOOSE_DISMISS);
                intent.putExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED , true);
                // PAY_TYPE carries the drawable resource id of the first checked entry, not a list
                // index. If nothing is checked, the extra is left out.
                for (int i = 0 ; i < mPayTypes.size(); i++){
                    if(mPayTypes.get(i).isChecked()){
                        intent.putExtra(ConstValue.PAY_TYPE,mPayTypes.get(i).getLogoRes());
                        break;
                    }
                }
                isConFirm = true;
                // The fee is sent as the text currently shown in the fee view, not as a number.
                intent.putExtra("total_fee",mTotalFee.getText().toString());
                // With a target fragment, the result goes through its onActivityResult with
                // PAY_REQUEST and RESULT_OK. Without one, the same Intent is handed to
                // mContext.onDFragmentDismiss.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(ConstValue.PAY_REQUEST, Activity.RESULT_OK, intent);
                } else {
                    mContext.onDFragmentDismiss(intent);
                }
                dismiss();
            }
        }
    };
}
