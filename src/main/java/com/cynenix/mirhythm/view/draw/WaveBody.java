/*
 * Mutable holder of one wave's samples and drawing geometry, read by PictureImpl. Sample rate and
 * speed default from ConstValue and gain defaults to 10. The rectangle, start positions and big
 * grid size stay unset until their setters run.
 */
package com.cynenix.mirhythm.view.draw;

import android.graphics.Rect;

import com.cynenix.mirhythm.util.ConstValue;

/**
 * <h>The wave information</>
 */

public class WaveBody {

    private int sampleRate = ConstValue.SAMPLE_RATES;
    private float mSpeed = ConstValue.SAMPLE_SPEED;//mm/s
    private float mGain = 10f;//mm/mV

    private float mBigGridSize;//the big grid size

    /**
     * Raw samples; null or empty makes PictureImpl draw no wave.
     */
    private short[] waveDataLists;

    /**
     * Has no default and is dereferenced by PictureImpl's grid, border, label and pulse drawing,
     * so it must be set before those run.
     */
    private Rect waveRect;
    private float startXPos;
    /**
     * Canvas y of the zero line; PictureImpl subtracts each scaled sample from it, while startXPos
     * is added to every x.
     */
    private int startYPos;

    public float getmBigGridSize() {
        return mBigGridSize;
    }

    public void setmBigGridSize(float mBigGridSize) {
        this.mBigGridSize = mBigGridSize;
    }

    public void setSampleTime(int sampleTime) {
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public float getmSpeed() {
        return mSpeed;
    }

    public void setmSpeed(float mSpeed) {
        this.mSpeed = mSpeed;
    }

    public float getmGain() {
        return mGain;
    }

    public void setmGain(float mGain) {
        this.mGain = mGain;
    }

    public short[] getWaveDataLists() {
        return waveDataLists;
    }

    public void setWaveDataLists(short[] waveDataLists) {
        this.waveDataLists = waveDataLists;
    }

    public Rect getWaveRect() {
        return waveRect;
    }

    public void setWaveRect(Rect waveRect) {
        this.waveRect = waveRect;
    }

    public float getStartXPos() {
        return startXPos;
    }

    public void setStartXPos(float startXPos) {
        this.startXPos = startXPos;
    }

    public int getStartYPos() {
        return startYPos;
    }

    public void setStartYPos(int startYPos) {
        this.startYPos = startYPos;
    }
}
