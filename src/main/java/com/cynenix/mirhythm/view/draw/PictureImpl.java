/*
 * Renders one ECG view onto a Canvas from the samples and geometry held in a WaveBody: sample
 * lines, a background grid, a 1 mV calibration pulse, a right-aligned label and a border around
 * the wave area. Each method reads the wave rectangle and start positions from the shared WaveBody
 * and uses the inherited scale factors mScaleX and mScaleY. drawWaveForm, drawBgGrid and
 * drawRoundRect reset and reuse the inherited paint, so each sets its whole style before drawing.
 * The pulse and the label each build their own Paint.
 */
package com.cynenix.mirhythm.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.MathUtil;

public class PictureImpl extends IPicture {


    public PictureImpl(Context context, WaveBody bodyInfo, double accuracyFactor) {
        super(context, bodyInfo, accuracyFactor);
    }


    @Override
    public void drawWaveForm(Canvas canvas, int waveColor) {
        // Reset first because the shared paint may still carry grid or border settings from an
        // earlier call.
        paint.reset();
        paint.setColor(waveColor);
        paint.setAntiAlias(true);

        paint.setStrokeWidth(ConstValue.SURFACE_VIEW_WAVE_STROKE_SIZE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        short[] waveData = mWaveBody.getWaveDataLists();
        float startX = mWaveBody.getStartXPos();
        int startY = mWaveBody.getStartYPos();
        // A null or empty sample array draws nothing.
        if (waveData != null && waveData.length > 0) {
            waveData = MathUtil.convertData(waveData, ConstValue.ACCURACY_DATA);
            // Sized for one segment per sample, four floats each, but n samples give only n-1
            // segments, so the unused tail is trimmed before drawing.
            float[] pts = new float[waveData.length * 4];
            int lineCur = 0;
            int drawLineDataLen = 0;
            // Each pass joins sample i-1 to sample i, and y is subtracted because canvas y grows
            // downward. Example: converted samples {0,10,5}, mScaleX 2, mScaleY 1, startX 100 and
            // startY 200 give segments (100,200)-(102,190) and (102,190)-(104,195).
            for (int i = 1; i < waveData.length; i++) {

                float lineEndX = (float) i * mScaleX;
                float lineStartX = (float) (i - 1) * mScaleX;
                float lineStartY = startY - (float) (waveData[i - 1]) * mScaleY;
                float lineEndY = startY - (float) (waveData[i]) * mScaleY;

                drawLineDataLen += 4;
                float[] swap = new float[4];
                swap[0] = startX + lineStartX;
                swap[1] = lineStartY;
                swap[2] = startX + lineEndX;
                swap[3] = lineEndY;

                System.arraycopy(swap, 0, pts, lineCur * 4, swap.length);

                lineCur++;
            }
            // Copy only the filled part so drawLines does not also draw the zero-filled tail as
            // segments at the origin.
            float[] linePts = new float[drawLineDataLen];
            System.arraycopy(pts, 0, linePts, 0, drawLineDataLen);

            canvas.drawLines(linePts, paint);

        }
    }

    @Override
    public void drawOnemVLable(Canvas canvas, int bgColor, float scale) {
        // The pulse is three units long, each a third of a big grid, and pan pixels tall. Example:
        // big grid 30 and scale 10 give unit 10 and pan 60.
        float mvLableLen = mWaveBody.getmBigGridSize();
        float unit = mvLableLen / 3;
        float pan = mvLableLen * scale / 5;

        Point startPoint = new Point();
        startPoint.x = mWaveBody.getWaveRect().left;
        startPoint.y = mWaveBody.getStartYPos();
        // If the pulse top (y minus pan) would reach or cross the wave area's top edge, the
        // baseline is moved down to top plus pan so the whole pulse stays inside.
        boolean overView = startPoint.y - pan - mWaveBody.getWaveRect().top < 0.0001f;
        if (overView) {
            startPoint.y = (int) (mWaveBody.getWaveRect().top + pan);
        }

        Paint paint = new Paint();
        paint.setColor(bgColor);
        paint.setStrokeWidth(3);
        float[] pts = new float[20];

        // Five segments as x,y pairs: flat from x 0 to unit at the baseline, up by pan, across one
        // unit, back down, then flat for one more unit. x starts at 0, not at the area's left
        // edge.
        pts[0] = 0;
        pts[1] = startPoint.y;
        pts[2] = pts[0] + unit;
        pts[3] = pts[1];
        pts[4] = pts[2];
        pts[5] = pts[3];
        pts[6] = pts[4];
        pts[7] = pts[5] - pan;
        pts[8] = pts[6];
        pts[9] = pts[7];
        pts[10] = pts[8] + unit;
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

    @Override
    public void drawGainAndSpeed(Canvas canvas, String samplePointer, float bgScale) {
        Paint mTextPaint;// 数字笔触

        mTextPaint = new Paint();
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextSize(bgScale * ConstValue.SURFACE_VIEW_TEXT_SIZE);
        mTextPaint.setColor(ContextCompat.getColor(mContext, R.color.color_blue));
        // The label is right-aligned 10 pixels in from the wave area's right edge. Its baseline
        // sits below the top by the height of the first character's bounds, so the string must
        // hold at least one character.
        int width = (int) mTextPaint.measureText(samplePointer);
        Rect mTextRect = new Rect();
        mTextPaint.getTextBounds(samplePointer, 0, 1, mTextRect);
        int height = mTextRect.height();
        float pointOffSetWidth = 10;//point offset width
        float x = mWaveBody.getWaveRect().right - width - pointOffSetWidth;
        canvas.drawText(samplePointer, x, (float) mWaveBody.getWaveRect().top + height, mTextPaint);

    }

    /**
     * the main wave background grid
     *
     * @param canvas
     */
    @Override
    public void drawBgGrid(Canvas canvas, int gridColor) {
        paint.reset();
        paint.setColor(gridColor);
        paint.setStrokeWidth(ConstValue.SURFACE_VIEW_GRID_STROKE_SIZE);
        float mBigGridSize = mWaveBody.getmBigGridSize();
        Rect rect = new Rect(mWaveBody.getWaveRect().left, mWaveBody.getWaveRect().top, mWaveBody.getWaveRect().right, mWaveBody.getWaveRect().bottom);
        // Below 20 pixels per big grid the grid is dotted instead of lined. Each big-grid row gets
        // a dot every mScaleX pixels across, and each big-grid column gets a dot every mScaleX
        // pixels down; the vertical step also uses mScaleX.
        if (mBigGridSize < 20) {
            for (float y = rect.top; y < rect.bottom; y += mBigGridSize) {
                for (float x = rect.left + mScaleX; x < rect.right; x += mScaleX) {
                    canvas.drawPoint((int) x, (int) y, paint);
                }
            }
            for (float x = rect.left + mBigGridSize; x < rect.right; x += mBigGridSize) {
                for (float y = rect.top + mScaleX; y < rect.bottom; y += mScaleX) {
                    canvas.drawPoint((int) x, (int) y, paint);
                }
            }

        } else {

            // Big-grid lines start one grid in from the top and left edges, so none is drawn on
            // the border that drawRoundRect outlines.
            for (float lineY = rect.top + mBigGridSize; lineY < rect.bottom; lineY += mBigGridSize) {
                // big grid
                canvas.drawLine(rect.left, lineY, rect.right, lineY, paint);
            }

            for (float lineX = rect.left + mBigGridSize; lineX < rect.right; lineX += mBigGridSize) {
                canvas.drawLine(lineX, rect.top, lineX, rect.bottom, paint);
            }

            // small grid unit
            float xLen = mBigGridSize / 5;
            float yLen = mBigGridSize / 5;
            int xCounter = 0;
            int yCounter = 0;
            boolean drawLine = false;
            // Dots mark the small grid at a fifth of a big grid, and every fifth row and column is
            // skipped because it lands on a big-grid line. Example: big grid 50 puts dot rows at
            // top+10, 20, 30 and 40, skips top+50 and resumes at 60.
            for (float y = rect.top + yLen; y < rect.bottom; y += yLen) {
                yCounter++;
                drawLine = yCounter % 5 != 0;
                if (drawLine) {
                    for (float x = rect.left + xLen; x < rect.right; x += xLen) {
                        xCounter++;
                        drawLine = xCounter % 5 != 0;
                        if (drawLine) {
                            canvas.drawPoint(x, y, paint);
                        }
                    }
                    // Reset per row so column skipping restarts from the left edge.
                    xCounter = 0;
                }

            }

        }

    }


    /**
     * the main wave area round rect
     *
     * @param canvas
     */
    @Override
    protected void drawRoundRect(Canvas canvas, int color) {
        paint.reset();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Nothing is drawn for an empty area. The right edge is pulled in one pixel so the stroke
        // lands on the last column inside the area rather than one past it.
        RectF rect = new RectF(mWaveBody.getWaveRect());
        if (rect.width() != 0 && rect.height() != 0) {
            rect = new RectF(rect.left, rect.top, rect.right - 1, rect.bottom);
            canvas.drawRect(rect, paint);
        }

        if (rect.height() != mWaveBody.getWaveRect().height()) {
            RectF rectF = new RectF(rect.left, mWaveBody.getWaveRect().top, rect.right, mWaveBody.getWaveRect().bottom);
            if (rectF.width() != 0 && rectF.height() != 0) {
                canvas.drawRoundRect(rectF, 0, 0, paint);
            }
        }
    }
}
