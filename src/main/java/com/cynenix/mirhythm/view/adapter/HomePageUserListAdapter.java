/*
 * Shows saved users in a swipe-menu RecyclerView, one row per user with gender icon, name, height,
 * weight and age. A row also gets a line naming a device when the user has a serial number set.
 * setUsers swaps in the caller's list, and onBindViewHolder fills each row from it by position.
 * The holder reports taps and long presses through the two listener interfaces as adapter
 * positions.
 */
package com.cynenix.mirhythm.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.StringUtil;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomePageUserListAdapter extends SwipeMenuAdapter<HomePageUserListAdapter.RecordViewHolder> {

    private List<User> mUsers;

    private ClickListener mItemClickListener;

    private Context mContext;

    private LongClickListener mItemLongClickListener;

    public HomePageUserListAdapter(ClickListener clickListener, LongClickListener longClickListener, Context context) {
        this.mItemClickListener = clickListener;
        this.mItemLongClickListener = longClickListener;
        // Empty until setUsers is called, so no rows render and getUser throws for any position.
        this.mUsers = new ArrayList<>();
        this.mContext = context;
    }

    public void setUsers(@NonNull List<User> mUsers) {
        this.mUsers = mUsers;
        notifyDataSetChanged();
    }

    /**
     * No range check: a position outside the list throws IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return mUsers.get(position);
    }

    /**
     * Returns the live list, so the caller's edits change what the adapter shows after the next
     * notify.
     */
    public List<User> getUsers() {
        return mUsers;
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        User record = mUsers.get(position);

        // Sex 1 shows the female icon, and any other value shows the male icon.
        if (1 == record.getMPatientSex()) {
            holder.userSex.setImageResource(R.drawable.ic_gender_female);
        } else {
            holder.userSex.setImageResource(R.drawable.ic_gender_male);
        }
        holder.userName.setText(record.getMPatientName());

        // A null value, or one whose intValue is 0 or less, leaves the field blank. The blank is
        // set explicitly so a recycled row does not keep another user's number.
        if (null != record.getMPatientWeight() && record.getMPatientWeight().intValue() > 0) {
            holder.userWeight.setText(String.valueOf(record.getMPatientWeight()));
        } else {
            holder.userWeight.setText("");
        }

        if (null != record.getMPatientHeight() && record.getMPatientHeight().intValue() > 0) {
            holder.userHeight.setText(String.valueOf(record.getMPatientHeight()));
        } else {
            holder.userHeight.setText("");
        }

        // A birthday containing '-' is parsed and turned into an age. Other text is shown
        // unchanged. A failure blanks the age, so a recycled row shows no earlier user's age.
        try {
            // A null birthday throws here and falls into the catch, which blanks the age.
            if (record.getMPatientBirthday().contains(ConstValue.DATE_SEPARATOR)) {
                Date birth = DateTools.parse(record.getMPatientBirthday(), DateTools.mDateFormat1);
                int age = DateAndTimeUtil.getAge(birth);
                holder.userAge.setText(String.valueOf(age));
            } else {
                holder.userAge.setText(record.getMPatientBirthday());
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.userAge.setText("");
        }

        //现在使用的用户，显示出来
        if (StringUtil.isEmpty(record.getMSerialNum())) {
            // GONE hides the line and frees its space. A serial such as X123 instead shows the
            // device label text followed directly by X123.
            holder.userInRecording.setVisibility(View.GONE);
        } else {
            holder.userInRecording.setVisibility(View.VISIBLE);
            String text = this.mContext.getString(R.string.device_which_user_using) + record.getMSerialNum();
            holder.userInRecording.setText(text);
        }

    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_users, parent, false);
    }

    @Override
    public RecordViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new RecordViewHolder(realContentView, mItemClickListener, mItemLongClickListener);
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {

        ImageView userSex;
        TextView userName;
        TextView userHeight;
        TextView userWeight;
        TextView userAge;
        TextView userInRecording;

        public RecordViewHolder(View itemView,
                                final ClickListener clickListener,
                                final LongClickListener longClickListener) {
            super(itemView);

            userSex = (ImageView) itemView.findViewById(R.id.home_page_user_sex);
            userName = (TextView) itemView.findViewById(R.id.home_page_user_name);
            userHeight = (TextView) itemView.findViewById(R.id.home_page_user_height);
            userWeight = (TextView) itemView.findViewById(R.id.home_page_user_weight);
            userAge = (TextView) itemView.findViewById(R.id.home_page_user_age);
            userInRecording = (TextView) itemView.findViewById(R.id.home_user_in_recording);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != clickListener) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed or before new data is laid out, so the listener may
                        // receive -1.
                        clickListener.onClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != longClickListener) {
                        longClickListener.onLongClick(getAdapterPosition());
                    }
                    // Returning false leaves the long press unconsumed, so the click handling can
                    // still fire on release.
                    return false;
                }
            });

        }
    }

    public interface ClickListener {
        void onClick(int position);
    }

    public interface LongClickListener {
        void onLongClick(int position);
    }

}
