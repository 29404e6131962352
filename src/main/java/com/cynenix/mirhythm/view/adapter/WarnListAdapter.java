/*
 * Shows stored abnormal-rhythm records in a swipe-menu RecyclerView, one row per record with a
 * running number, the rhythm's name and its date. setItems swaps in a whole new list and
 * refreshes. The swipe library asks onCreateContentView for the row layout and
 * onCompatCreateViewHolder for the holder around it. Row taps go from the holder to the
 * ItemClickListener with the adapter position.
 */
package com.cynenix.mirhythm.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.util.DateTools;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 异常心律列表适配器
 */
public class WarnListAdapter extends SwipeMenuAdapter<WarnListAdapter.ViewHolder> {
    private ItemClickListener mClickListener;
    /**
     * Starts empty; setItems replaces it by reference, and a null list counts as no rows.
     */
    private List<AbNormalRhythm> mItems;
    private Context mContext;

    /**
     * 条目点击回调
     */
    public interface ItemClickListener {
        /**
         * position comes from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while the
         * row is being removed.
         */
        void onItemClick(int position);
    }

    public WarnListAdapter(ItemClickListener clickListener, Context context) {
        this.mClickListener = clickListener;
        mItems = new ArrayList<>();
        this.mContext = context;
    }

    public void setItems(List<AbNormalRhythm> items) {
        mItems = items;
        // Full refresh: every visible row is rebound against the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AbNormalRhythm item = mItems.get(position);
        // The record's abnormal number is used directly as an index into this array, so it must
        // lie within the array's bounds.
        String[] arrAbnormalRhythm = mContext.getResources().getStringArray(R.array.abnormal_rhythm_names);
        String name = arrAbnormalRhythm[item.getMAbNormalNum()];
        holder.warnName.setText(name);
        holder.warnDate.setText(DateTools.getDate(item.getMAbNormalDate()));
        StringBuffer number = new StringBuffer();
        // Numbering is 1-based: position 0 shows "1.", position 9 shows "10.".
        number.append(position + 1).append(".");
        holder.warnNum.setText(number.toString());
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // without adding it to the parent.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_warn, parent, false);
    }

    @Override
    public ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new ViewHolder(realContentView, mClickListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView warnName;
        public TextView warnNum;
        public TextView warnDate;

        public ViewHolder(View itemView, final ItemClickListener clickListener) {
            super(itemView);
            warnName = (TextView) itemView.findViewById(R.id.warn_item_name);
            warnNum = (TextView) itemView.findViewById(R.id.warn_item_num);
            warnDate = (TextView) itemView.findViewById(R.id.warn_item_date);

            // The listener is captured once per holder; with a null listener a tap does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
