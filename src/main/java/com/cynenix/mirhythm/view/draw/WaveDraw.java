/*
 * Draws ECG wave segments straight onto a SurfaceHolder, repainting only the strip they cover. It
 * also draws the speed label and a 1 mV pulse inside the wave area given at construction.
 * calculatePos uses the area's vertical centre as the zero line, and drawOnemVLable reuses it as
 * the pulse baseline.
 */
package com.cynenix.mirhythm.view.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import com.cynenix.mirhythm.util.ConstValue;

/**
 * Description: draw the ecg wave
 */

public class WaveDraw extends UDrawMode {
    public WaveDraw(Rect waveArea) {
        super(waveArea);
    }

    @Override
    public int getMinLeadLen() {
        return mWaveArea.width();
    }

    @Override
    public int getLeadNum() {
        return ConstValue.LEAD_NUM;
    }

    @Override
    public Point calculatePos(int minWidth, float amp) {
        Point pos = new Point();
        pos.x = mWaveArea.left + minWidth;
        //the y value
        pos.y = (int) (mWaveArea.top + mWaveArea.height() / 2 + amp);
        return pos;
    }

    @Override
    public void drawECGWave(float[] ect, SurfaceHolder holder, Bitmap bgBitmap, Paint wavePaint) {
        int height = mWaveArea.height();

        // ect holds x,y pairs for drawLines, so ect[0] is the first x and ect[length-2] the last
        // x; it needs at least two values. The strip runs 16 pixels past the last x and spans the
        // area's height starting from y 0.
        Rect currentRect = new Rect();
        currentRect.left = (int) ect[0];
        currentRect.right = (int) (ect[ect.length - 2] + 16);
        currentRect.top = 0;
        currentRect.bottom = height;

        RectF bgRect = new RectF(currentRect);

        // Only the strip is locked, so the rest of the surface keeps its pixels. A null canvas
        // skips the frame.
        Canvas canvas = holder.lockCanvas(currentRect);
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (bgBitmap != null && !bgBitmap.isRecycled()) {
                // The same rectangle serves as source and destination, so the background bitmap
                // must share the surface's pixel coordinates.
                canvas.drawBitmap(bgBitmap, currentRect, bgRect, null);
            }
            canvas.drawLines(ect, wavePaint);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void drawGainAndSpeed(Canvas c, int color, String ecgSpeed, float bgScale) {
        float pointoffSetWidth = 18;

        Paint mTextPaint;// 数字笔触

        mTextPaint = new Paint();
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextSize(bgScale * ConstValue.SURFACE_VIEW_TEXT_SIZE);
        mTextPaint.setColor(color);

        int width = (int) mTextPaint.measureText(ecgSpeed);
        Rect mTextRect = new Rect();
        mTextPaint.getTextBounds(ecgSpeed, 0, 1, mTextRect);
        int height = mTextRect.height();

        float x = mWaveArea.right - width - pointoffSetWidth;
        c.drawText(ecgSpeed, x, mWaveArea.top + height, mTextPaint);
    }

    @Override
    public void drawOnemVLable(Canvas canvas, int bgColor, final float mBigGridSize, float scale) {
        // draw the 1mV tag
        final float unit = mBigGridSize;
        // This pulse is four units wide: one flat, two across the top, one flat. Example: big grid
        // 20, scale 1 and centre y 200 run from (0,200) to (20,200), up to 180, across to x 60,
        // down, then on to x 80.
        final float pan = mBigGridSize * scale;

        Point bigPoint = calculatePos(0, 0);

        // the values
        Paint paint = new Paint();
        paint.setColor(bgColor);
        paint.setStrokeWidth(3);
        float[] pts = new float[20];

        pts[0] = 0;
        pts[1] = bigPoint.y;
        pts[2] = pts[0] + unit;
        pts[3] = pts[1];
        pts[4] = pts[2];
        pts[5] = pts[3];
        pts[6] = pts[4];
        pts[7] = pts[5] - pan;
        pts[8] = pts[6];
        pts[9] = pts[7];
        pts[10] = pts[8] + 2 * unit;
        pts[11] = pts[9];
        pts[12] = pts[10];

        pts[13] = pts[11];
        pts[14] = pts[12];
        pts[15] = pts[13] + pan;
        pts[16] = pts[14];
        pts[17] = pts[15];
        pts[18] = pts[16] + unit;
        pts[19] = pts[17];

        canvas.drawLines(pts, paint);

    }
}
