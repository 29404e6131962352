/*
 * Abstract drawing strategy for an ECG surface. Subclasses map sample offsets to screen points
 * inside a shared wave area and draw the wave, the speed label and the 1 mV pulse.
 */
package com.cynenix.mirhythm.view.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class UDrawMode {

    /**
     * Screen rectangle of the wave, stored by reference from the constructor.
     */
    protected Rect mWaveArea;

    public UDrawMode(Rect waveArea) {
        mWaveArea = waveArea;
    }

    public abstract Point calculatePos(int minWidth, float minHeight) ;

    public abstract int getLeadNum() ;

    public abstract int getMinLeadLen() ;

    public abstract void drawECGWave(float[] ect, SurfaceHolder holder, Bitmap bgBitmap, Paint wavePaint) ;

    public abstract void drawGainAndSpeed(Canvas canvas, int color, String ecgSpeed, float bgScale);

    public abstract void drawOnemVLable(Canvas canvas, int bgColor, final float mBigGridSize, float scale) ;

}
