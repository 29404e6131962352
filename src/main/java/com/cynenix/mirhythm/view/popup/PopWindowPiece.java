/*
 * Shows a segment of ECG samples in a full-width popup built around an EcgWaveView. The
 * two-argument constructor inflates the layout and configures the window, keeping the accuracy
 * value that scales the background. createPop must be called after that setup: it first prepares
 * the background from that value, then wraps the samples in a new FileCaseModel, draws the wave
 * and returns the same popup so the caller can show it.
 */
package com.cynenix.mirhythm.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.view.draw.EcgWaveView;

/**
 * 心电片弹窗
 */

public class PopWindowPiece extends PopupWindow {

    private Context mContext;
    private EcgWaveView mEcgWaveView;
    private double mAccuracyData;

    /**
     * Leaves the context null and builds no content, so createPop cannot work on an instance made
     * this way.
     */
    public PopWindowPiece() {
    }

    public PopWindowPiece(Context context, double accuracyData) {
        this.mContext = context;
        this.mAccuracyData = accuracyData;
        initPop();
    }

    private void initPop() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.abnormal_rhythm_pop, null);
        // 主布局
        setContentView(contentView);
        // 心电波形图
        mEcgWaveView = contentView.findViewById(R.id.piece_ecg_wave);
        // 设置宽度
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置高度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置背景
        setBackgroundDrawable(new BitmapDrawable());
        // 设置是否可以获得焦点
        setFocusable(true);
        //设置弹窗外部可点击
        setOutsideTouchable(true);
        // 设置弹窗可触摸
        setTouchable(true);
        // 设置动画
        setAnimationStyle(R.style.popwindow_anim_style);
        //设置按键监听,back关闭弹窗
        getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN dismisses once per back press instead of again on
                // key up.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(PopWindowPiece.this.isShowing()) {
                        PopWindowPiece.this.dismiss();
                        return true;
                    }
                }
                // Other keys, or a back press while hidden, are not consumed and pass on to other
                // handlers.
                return false;
            }
        });
    }

    private void drawWaveBg() {
        // The rectangle starts at the view's position and takes its layout-params width and height
        // as right and bottom edges.
        Rect mRect = new Rect(mEcgWaveView.getLeft(), mEcgWaveView.getTop(), mEcgWaveView.getLayoutParams().width, mEcgWaveView.getLayoutParams().height);
        mEcgWaveView.setBgRect(mRect);
        mEcgWaveView.initPopWaveParams(mAccuracyData);
        mEcgWaveView.drawBitmap();
        mEcgWaveView.drawPopWaveBg();
        mEcgWaveView.invalidate();
    }

    public PopWindowPiece createPop(short[] data) {
        drawWaveBg();
        // A new model on every call means earlier samples are never mixed into the new wave.
        FileCaseModel model = new FileCaseModel();
        model.setmData(data);
        mEcgWaveView.setmFileCaseModel(model);
        mEcgWaveView.initWaveData();
        mEcgWaveView.drawWave();
        mEcgWaveView.invalidate();
        return this;
    }
}
