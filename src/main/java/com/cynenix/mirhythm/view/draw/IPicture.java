/*
 * Holds the drawing state shared by the ECG view (pixel scales, paint and colors) and leaves the
 * grid, wave and label drawing to subclasses. The constructor derives both scales from the
 * WaveBody, so its speed, gain, grid size and sample rate must be set beforehand. Callers
 * recompute the scales after changing the grid size.
 */
package com.cynenix.mirhythm.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 *类说明: 接口，里面有对ECG的处理算法，绘制坐标系的算法
 */

public abstract class IPicture {
    private double mPrecision; //精度
    protected WaveBody mWaveBody;
    protected float mScaleY = 0;
    protected float mScaleX = 0;
    protected Paint paint = null;

    /**
     * 波形的颜色，网格颜色
     */
    protected int waveFormColor = 0;
    protected int gridColor = 0;
    protected int roundColor;
    protected int leadNameColor;
    protected int calibratorColor;
    protected int gainColor;

    protected Context mContext;

    public IPicture(Context context, WaveBody waveBody, double realSize) {
        mContext = context;
        mWaveBody = waveBody;
        mPrecision = realSize;
        initValue();
    }

    /**
     * 根据以前参数初始化画笔
     */
    private void initValue() {
        setmXScale(mWaveBody.getmSpeed());
        setGainScale(mWaveBody.getmGain());
        paint = new Paint();
    }

    /*
    * 都是设置x或者y轴绘制方向时径。也就是每个单位的间距大小
    * 体现了ECG的gain（放大或缩小）和走纸速率（speed）
    * */
    public void setGainScale(float gain) {
        // bigGridSize / 5 is one small square; e.g. gain 10, a 50 px grid and realSize 1 give
        // 10*10*1/1000 = 0.1.
        mScaleY = (float) (gain * (mWaveBody.getmBigGridSize() / 5) * mPrecision / 1000);//得到放大或者缩小的比例
    }

    public void setmXScale(float mXScale) { //设置采样点的时间间隔，
        // Pixels per sample: speed times big-grid width over five times the sample rate, e.g.
        // 25*50/(250*5) = 1.0.
        mScaleX = mXScale * mWaveBody.getmBigGridSize() / (mWaveBody.getSampleRate() * 5);//大格线上的采样点
    }

    protected abstract void drawWaveForm(Canvas canvas, int waveFormColor);

    /**
     * 画grid
     */
    protected abstract void drawBgGrid(Canvas canvas, int color);

    protected abstract void drawRoundRect(Canvas canvas, int color);

    public abstract void drawGainAndSpeed(Canvas canvas, String strGainAndSpeed, float scale);

    public abstract void drawOnemVLable(Canvas canvas, int color, float gain);

}
