/*
 * Deletes a batch of history records off the main thread: each record is removed through the
 * DBHelper, and then its local file is deleted if it has a path. The Message built in
 * doInBackground is passed to onPostExecute, which relays the completion code to the caller's
 * Handler. A ProgressBar is created in onPreExecute and checked again in onPostExecute. Use the
 * three-argument constructor, because the no-argument one leaves the context, handler and helper
 * null.
 */
package com.cynenix.mirhythm.util.assist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.StringUtil;

import java.util.ArrayList;

/**
 * 批量删除数据库记录和本地落盘文件
 *
 */
public class HistoryDeleteTask extends AsyncTask<Object, Long, Message> {
    private ProgressBar mProgress;
    private Context mContext;
    private Handler mHandler;
    private DBHelper mDBManager;
    private ArrayList<MirhythmRecord> toDeleteRecords;
    
    public HistoryDeleteTask() {
        super();
    }

    public HistoryDeleteTask(Context context, Handler handler,
            DBHelper dbManager) {
        this.mContext = context;
        this.mHandler = handler;
        this.mDBManager = dbManager;
    }

    @Override
    protected void onPostExecute(Message result) {
        switch (result.what) {
            case ConstValue.HISTORY_DELETE_COMPLETE:
                mHandler.sendEmptyMessage(ConstValue.HISTORY_DELETE_COMPLETE);
                break;
        }

        if(mProgress.isShown()) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPreExecute() {
        mProgress = new ProgressBar(mContext);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected Message doInBackground(Object... objects) {
        // The first execute argument must be an ArrayList of MirhythmRecord, and any further
        // arguments are ignored.
        toDeleteRecords = (ArrayList<MirhythmRecord>) objects[0];
        Message msg = new Message();

        try {
            for (MirhythmRecord to_del_record : toDeleteRecords) {
                mDBManager.deleteRecord(to_del_record);
                // 删除本地的record文件
                String path = to_del_record.getMFileAbsolutePath();
                
                if(!StringUtil.isEmpty(path)) {
                    FileUtil.deleteFile(path);
                }
            }

            // This is reached only when the whole loop finishes. If an exception is thrown, what
            // keeps its default, and records handled before the failure stay deleted.
            msg.what = ConstValue.HISTORY_DELETE_COMPLETE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }
}
