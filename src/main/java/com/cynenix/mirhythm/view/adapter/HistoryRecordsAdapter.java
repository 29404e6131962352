/*
 * Shows exam records in a RecyclerView from the swipe-menu library, one row per record with
 * patient name, exam date, elapsed sampling time, a state label and a gender icon. setRecords
 * supplies the list, and onCreateContentView inflates the row content. onCompatCreateViewHolder
 * wraps the view it receives in a RecordViewHolder and hands it the click and long-click callbacks
 * given to the constructor. Taps are reported as layout positions, which callers can turn back
 * into a record with getRecord.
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
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.DateTools;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordsAdapter extends SwipeMenuAdapter<HistoryRecordsAdapter.RecordViewHolder> {

    /**
     * Starts as an empty list, so getItemCount is 0 before setRecords is called.
     */
    private List<MirhythmRecord> mRecords;

    private RecordClickListener mRecordClickListener;

    private RecordLongClickListener mRecordLongClickListener;

    private Context mContext;

    public HistoryRecordsAdapter(RecordClickListener clickListener, RecordLongClickListener longClickListener, Context context) {
        this.mRecordClickListener = clickListener;
        this.mRecordLongClickListener = longClickListener;
        this.mRecords = new ArrayList<>();
        this.mContext = context;
    }

    /**
     * The caller's list is kept, not copied, so later edits to it show only after a notify.
     */
    public void setRecords(@NonNull List<MirhythmRecord> mRecords) {
        this.mRecords = mRecords;
        notifyDataSetChanged();
    }

    public MirhythmRecord getRecord(int position) {
        // A position at or past the end gives null instead of throwing, but a negative position
        // still reaches get and throws.
        if (null != mRecords && position < mRecords.size()) {
            return mRecords.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        MirhythmRecord record = mRecords.get(holder.getLayoutPosition());
        holder.patientName.setText(record.getMPatientName());

        holder.recordTime.setText(DateTools.getDate(record.getMExamDateTime()));
        // Alpha is reset on every bind because rows are recycled. Without it, the faded look of a
        // non-imported row would carry over to later rows.
        holder.itemView.setAlpha(1);
        holder.sampleTimePassed.setText(record.getMTimePassed());

        // States are checked in order: not imported, then recording, then uploaded (diagnosed or
        // not), else not uploaded. A non-imported record shows that label whatever its other flags
        // say, and its elapsed time is replaced with the unknown-time text.
        if (!record.getIsImported()) {
            holder.itemView.setAlpha(0.3f);
            holder.sampleTimePassed.setText(mContext.getResources().getString(R.string.history_list_item_sample_timeunknow));
            holder.itemState.setText(mContext.getResources().getString(R.string.history_list_item_not_import));
        } else if (record.getIsRecording()) {
            holder.itemState.setText(mContext.getResources().getString(R.string.is_recording));
        } else if (record.getIsUploaded()) {
            if (record.getIsDiagnosed()) {
                holder.itemState.setText(mContext.getResources().getString(R.string.is_diagnosis));
            } else {
                holder.itemState.setText(mContext.getResources().getString(R.string.is_uploaded));
            }
        } else {
            holder.itemState.setText(mContext.getResources().getString(R.string.history_list_item_unupload));
        }
        holder.itemState.setBackground(mContext.getResources().getDrawable(R.drawable.history_listitem_unimport));

        // Sex 0 shows the male icon, and every other value, including 1, shows the female icon.
        if (record.getMPatientSex() == 0) {
            holder.sexImg.setBackground(mContext.getResources().getDrawable(R.drawable.ic_gender_male));
        } else {
            holder.sexImg.setBackground(mContext.getResources().getDrawable(R.drawable.ic_gender_female));
        }
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_history_record, parent, false);
    }

    @Override
    public RecordViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new RecordViewHolder(realContentView, mRecordClickListener, mRecordLongClickListener);
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {

        public TextView patientName;
        public TextView recordTime;
        public TextView sampleTimePassed;
        public TextView itemState;
        public ImageView sexImg;

        public RecordViewHolder(View itemView,
                                final RecordClickListener clickListener,
                                final RecordLongClickListener longClickListener) {
            super(itemView);

            patientName = (TextView) itemView.findViewById(R.id.history_record_patient_name);
            recordTime = (TextView) itemView.findViewById(R.id.history_record_time);
            sampleTimePassed = (TextView) itemView.findViewById(R.id.history_sample_timepassed);
            itemState = (TextView) itemView.findViewById(R.id.history_record_state);
            sexImg = (ImageView) itemView.findViewById(R.id.records_user_sex);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Either listener may be null, so each is checked before it is called.
                    if (null != clickListener) {
                        clickListener.onRecordClick(getLayoutPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (null != longClickListener) {
                        longClickListener.onRecordLongClick(getLayoutPosition());
                    }
                    // Returning false leaves the long press unconsumed, so the view's click
                    // handling can still run when the finger lifts.
                    return false;
                }
            });

        }
    }

    public interface RecordClickListener {
        void onRecordClick(int position);
    }

    public interface RecordLongClickListener {
        void onRecordLongClick(int position);
    }
}
