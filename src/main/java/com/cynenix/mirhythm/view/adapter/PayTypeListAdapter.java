/*
 * Feeds a list of payment-type beans into ListView rows, each showing a logo, title, summary, a
 * recommend badge and a check box. getView reuses rows through a ViewHolder kept in the row's tag,
 * so the view lookups run once per inflated row. getCount treats a null list as empty, and the
 * list is held by reference, so changes the caller makes to it show up on the next refresh.
 */
package com.cynenix.mirhythm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.PayTypeBean;

import java.util.List;

/**
 * @Description: 支付类型列表
 */
public class PayTypeListAdapter extends BaseAdapter {
    /**
     * Kept as given, not copied; a null list yields zero rows, but getItem indexes it directly.
     */
    private List<PayTypeBean> mPayTypeList;
    private LayoutInflater mInflator;

    public PayTypeListAdapter(Context context, List<PayTypeBean> payTypes) {
        this.mPayTypeList = payTypes;
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so the ListView never asks getView for a row.
        return mPayTypeList == null ? 0 : mPayTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPayTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a new row is inflated and looked up; a recycled convertView already carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflator.inflate(R.layout.listitem_pay, null);
            viewHolder.payTypeLogo = (ImageView) convertView.findViewById(R.id.pay_type_logo);
            viewHolder.payTitle = (TextView) convertView.findViewById(R.id.pay_title);
            viewHolder.paySummary = (TextView) convertView.findViewById(R.id.pay_summary);
            viewHolder.payRecommendImg = (ImageView) convertView.findViewById(R.id.pay_recommend_img);
            viewHolder.payCheckBox = (CheckBox) convertView.findViewById(R.id.pay_check_box);
            convertView.findViewById(R.id.pay_divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on each call because a recycled row still shows the values of the
        // position it last held.
        PayTypeBean payTypeBean = mPayTypeList.get(position);
        viewHolder.payTypeLogo.setImageResource(payTypeBean.getLogoRes());
        viewHolder.payTitle.setText(payTypeBean.getPayTitle());
        viewHolder.paySummary.setText(payTypeBean.getPaySummary());
        viewHolder.payCheckBox.setChecked(payTypeBean.isChecked());
        // 微信支付显示推荐图片
        if (R.drawable.wx_pay_logo == payTypeBean.getLogoRes()) {
            viewHolder.payRecommendImg.setVisibility(View.VISIBLE);
        } else {
            // Both branches are needed: without GONE, a recycled row that once showed the badge
            // would keep it.
            viewHolder.payRecommendImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the child views of one row so binding skips repeated findViewById calls.
     */
    static class ViewHolder {
        ImageView payTypeLogo;
        TextView payTitle;
        TextView paySummary;
        ImageView payRecommendImg;
        CheckBox payCheckBox;
    }
}
