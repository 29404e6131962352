/*
 * Draws a live ECG-style trace on a SurfaceView over a pre-rendered grid bitmap. initCanvas
 * derives the grid cell size and the sample-to-pixel scales from the view size and the stored
 * speed and gain, builds the WaveDraw layout and renders the grid; preDraw runs it, sets the start
 * position and shows the grid once. drawToView turns each batch of samples into connected line
 * segments and hands them to the draw mode with the grid, keeping the pen position and x cursor in
 * fields so the next batch continues where the last ended and wraps left at the lead's end. The
 * view must have its size before the first draw, since every size comes from its width and height.
 */
package com.cynenix.mirhythm.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.WindowUtil;

import java.util.List;

/**
 * @Description: 实时导联数据的绘制
 */
public class DrawRealtimeWave {
    private Context mContext;
    private SurfaceView mSurWaveView;
    private SurfaceHolder mSurWaveHolder;
    private UDrawMode mDrawMode;

    /**
     * Pixel offset of the next sample within the lead, counted from the wave's left edge; it drops
     * back to 1 when a pass runs past the lead's end.
     */
    private int mStartX = 0;
    // 每一个小格子的大小
    private float mSmallGridSize = 4;
    // 将数据点X轴映射到Android坐标系X轴的缩放比例
    private float mScaleX = 1.0f;
    // 将数据点Y轴映射到Android坐标系Y轴的缩放比例
    private float mScaleY = 0.4f;
    private Paint mPaint = null;
    // 背景网格图是否已绘制完成
    private boolean isBGDrawed = false;
    /**
     * Grid with labels, drawn under the wave on every batch; recycled and rebuilt whenever
     * initCanvas runs.
     */
    private Bitmap mBitmapGrid = null;
    /**
     * Last pen position on screen; each batch's first segment starts here, so batches join without
     * a gap.
     */
    private Point mStartPoint;
    // 波形变化起点,控制曲线图正常起始点
    private int mWaveLeftEdge = 0;
    /**
     * Number of small cells across the view width; the cell size is the width divided by it.
     */
    private int smallGridNum;
    private int mColorBiggrid;
    private int mColorWave;

    // 速度
    private float mSpeed = ConstValue.SAMPLE_SPEED;
    // 增益
    private float mGain = 10f;
    /**
     * Extra vertical stretch multiplied onto the gain-based Y scale.
     */
    private float mScaleYFactor = 1.08f;

    /**
     * 构造函数
     *
     * @param waveView
     *            描绘表面
     */
    public DrawRealtimeWave(Context context, SurfaceView waveView) {
        mSurWaveView = waveView;
        this.mContext = context;
        smallGridNum = CommonUtil.getSmallGridNum(mContext);
        // Speed and gain are read from preferences once; later changes reach this object only
        // through setGain or a new instance.
        mSpeed = PreferenceUtil.getInstance().getSpeed();
        mGain = PreferenceUtil.getInstance().getGain();
        setColor(context);
    }

    public void setColor(Context context) {
        mColorBiggrid = ContextCompat.getColor(context, R.color.red_normal);
        mColorWave = ContextCompat.getColor(context, R.color.color_blue);
        int mColorBlue = ContextCompat.getColor(context, R.color.color_blue);
    }

    /**
     * 计算相关参数
     */
    public void initCanvas() {
        // Canvas尺寸
        int nCanvasHeight = mSurWaveView.getHeight();
        int nCanvasWidth = mSurWaveView.getWidth();
        // Integer division: a 1080 px wide view with 250 cells gives 4 px cells, not 4.32.
        mSmallGridSize = nCanvasWidth / smallGridNum; // 计算显示屏中一临格大小
        // X step per sample: speed divided by sample rate, times the cell size in pixels.
        mScaleX = (mSpeed / ConstValue.SAMPLE_RATES) * mSmallGridSize;
        // Turns a sample value into a pixel height; setGain repeats this formula when the gain
        // changes.
        mScaleY = (float) (mGain * mSmallGridSize * ConstValue.ACCURACY_DATA / 1000.0) * mScaleYFactor;

        mPaint = new Paint(); // 建立画笔
        mPaint.setColor(mColorWave); // 设置画笔颜色
        mPaint.setStrokeWidth(ConstValue.SURFACE_VIEW_WAVE_STROKE_SIZE); // 设置画笔粗细
        mPaint.setAntiAlias(true); // 设置抗锯齿
        mPaint.setStrokeJoin(Paint.Join.BEVEL);
        mPaint.setStyle(Paint.Style.STROKE); // 设置画笔的样式，为空心
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The wave's rectangle starts five cells in, so the first five cells stay outside the
        // trace area.
        mWaveLeftEdge = (int) (mSmallGridSize * 5);

        Rect reClient = new Rect(mWaveLeftEdge, 0, nCanvasWidth, nCanvasHeight);
        // The draw mode maps lead-relative (x, y) into this rectangle and does the drawing on the
        // surface.
        mDrawMode = new WaveDraw(reClient);

        int intReduce = mDrawMode.getLeadNum();
        mStartPoint = calStartPoint();

        // The old grid is freed before the new one is built, and the reset isBGDrawed makes the
        // next preDraw show the grid again.
        recycleBgBitmap();
        mBitmapGrid = drawGrid();
        isBGDrawed = false;
        mStartX = 0;
    }

    /**
     * 计算导联上绘图原点
     *
     * @return 导联上绘图原点
     */
    private Point calStartPoint() {
        return mDrawMode.calculatePos(0, 0);
    }

    /**
     * 初始化起始位置
     */
    private synchronized void initStartPos() {
        mStartPoint = calStartPoint();
        // Turns the origin's screen x back into an offset from mWaveLeftEdge, one pixel in.
        mStartX = mStartPoint.x + 1 - mWaveLeftEdge;
    }

    /**
     * 画图核心算法
     *
     * @param orgDataList
     *            所有数据
     */
    public synchronized void drawToView(List<Short> orgDataList) {
        // The first call sets up sizes, grid and holder lazily; preDraw sets mSurWaveHolder, so
        // this runs once.
        if (mSurWaveHolder == null) {
            preDraw();
        }
        // Lead length in pixels; a pass that runs past it wraps the cursor.
        int nLeadLen = mDrawMode.getMinLeadLen();
        int orgDataIndex = 0;
        while (orgDataList.size() > 0 && orgDataIndex < orgDataList.size()) {
            // The whole list is converted on each pass; orgDataIndex marks where this pass starts
            // in it.
            short[] data = MathUtil.convertData(orgDataList, ConstValue.ACCURACY_DATA);
            int nNumOfOrgPoint = data.length - orgDataIndex;
            // Points this pass are the fewer of samples left and columns left before the lead
            // ends: lead 800, cursor 790, 50 samples gives 800 - 790 + 1 = 11.
            int nNum = nNumOfOrgPoint >= (nLeadLen - mStartX + 1) ? nLeadLen - mStartX + 1 : nNumOfOrgPoint;
            // No columns left: the cursor goes back to the left and the rest of this batch is
            // dropped.
            if (nNum == 0) {
                this.mStartX = 0;
                return;
            }
            // Layout is pen, p0, p0, p1, p1, …, pLast, so nNum points form nNum connected segments
            // from the previous pen position: 2 + 4(nNum - 1) + 2 = 4·nNum floats.
            float[] linePoints = new float[(nNum) * 4];

            linePoints[0] = mStartPoint.x;
            linePoints[1] = mStartPoint.y;
            int iLinePointIndex = 2;
            int pixelX = mStartX;
            int orgIndex = orgDataIndex;
            while (pixelX <= nLeadLen && orgIndex < data.length) {
                // The sample is negated because screen y grows downward, so positive values rise.
                Point startMoveToPoint = mDrawMode.calculatePos(pixelX, -data[orgIndex] * mScaleY);// 得到一个点
                int len = orgIndex - orgDataIndex;
                int index = 4 * len + iLinePointIndex;
                try {
                    linePoints[index] = startMoveToPoint.x;
                    linePoints[index + 1] = startMoveToPoint.y;
                    // The last point is written only once, which closes the final segment and
                    // exactly fills the array.
                    if (len < nNum - 1) {
                        linePoints[index + 2] = startMoveToPoint.x;
                        linePoints[index + 3] = startMoveToPoint.y;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pixelX += mScaleX;
                orgIndex++;// 取下一个点
            }
            // With no holder or no live grid this pass draws nothing, but the cursor and pen still
            // advance.
            if (mSurWaveHolder != null && mBitmapGrid != null && !mBitmapGrid.isRecycled()) {
                mDrawMode.drawECGWave(linePoints, mSurWaveHolder, mBitmapGrid, mPaint);
            }
            // 绘制完一个个点后,设置下一个点的起始位置
            pixelX = pixelX <= nLeadLen ? pixelX : 1;
            this.mStartX = pixelX;
            // The next pass continues from the last point written.
            this.mStartPoint.x = (int) linePoints[linePoints.length - 2];
            this.mStartPoint.y = (int) linePoints[linePoints.length - 1];
            // The next pass starts at the first unused sample; the loop ends once all are
            // consumed.
            orgDataIndex = orgIndex;
        }
    }

    /**
     * 绘制网格
     *
     * @return 网格背景图
     */
    public Bitmap drawGrid() {

        int nCanvasWidth = mSurWaveView.getWidth();
        int nCanvasHeight = mSurWaveView.getHeight();
        Bitmap bitmap = null;
        // Width of a big cell, five small cells; both divisions are integer, so 1080 px and 250
        // cells give 1080 / 50 = 21.
        float caculateWidth = nCanvasWidth / (smallGridNum / 5);
        try {
            // Returns null when out of memory; preDraw and drawToView check for a missing grid
            // before using it.
            bitmap = Bitmap.createBitmap(nCanvasWidth, nCanvasHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(mColorBiggrid);
        paint.setStrokeWidth(ConstValue.SURFACE_VIEW_GRID_STROKE_SIZE);
        // Dotted horizontal lines, one row per big-cell step down and a dot per small cell across;
        // here x runs down and y across, as drawPoint(y, x) shows.
        for (float x = 0; x <= nCanvasHeight; x += caculateWidth) {
            for (float y = mSmallGridSize; y <= nCanvasWidth; y += mSmallGridSize) {
                canvas.drawPoint(y, x, paint);
            }
        }
        // Dotted vertical lines, one column per big-cell step across and a dot per small cell
        // down.
        for (float x = caculateWidth; x <= nCanvasWidth; x += caculateWidth) {
            for (float y = mSmallGridSize; y <= nCanvasHeight; y += mSmallGridSize) {
                canvas.drawPoint(x, y, paint);
            }
        }

        // Speed and gain are shown as whole numbers between their localized captions.
        String content = mContext.getString(R.string.surface_view_speed) + (int) mSpeed
                + mContext.getString(R.string.surface_view_speed_unit)
                + mContext.getString(R.string.surface_view_gain) + (int) mGain
                + mContext.getString(R.string.surface_view_gain_unit);
        WindowUtil windowUtil = new WindowUtil(mContext);
        float caculateScale = windowUtil.caculateScale();
        mDrawMode.drawGainAndSpeed(canvas, mColorWave, content, caculateScale);
        SystemClock.sleep(200);
        mDrawMode.drawOnemVLable(canvas, mColorWave, mSmallGridSize, mGain);
        return bitmap;
    }

    /**
     * 重新绘制
     */
    public void reDraw() {
        preDraw();
    }

    private void preDraw() {
        System.gc();
        // Everything is recomputed from the current view size, so reDraw picks up size or setting
        // changes.
        this.initCanvas();
        this.initStartPos();
        // The grid is shown only on the first preDraw after initCanvas; the holder is first stored
        // here.
        if (!isBGDrawed) {
            isBGDrawed = true;
            mSurWaveHolder = mSurWaveView.getHolder();
            Canvas canvas = mSurWaveHolder.lockCanvas();
            // lockCanvas returns null while the surface does not yet exist.
            if (canvas == null) {
                return;
            }
            // Clearing first keeps earlier frames from showing through around the grid.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (mBitmapGrid != null) {
                canvas.drawBitmap(mBitmapGrid, new Matrix(), null);
            } else {
                return;
            }
            mSurWaveHolder.unlockCanvasAndPost(canvas);// 释放所锁的canvas,完成一次绘制
        }
    }

    /**
     * 重绘背景网格
     */
    public void reDrawBackground() {
        // The current grid is always discarded, so the grid shown is rebuilt from current sizes
        // and settings.
        recycleBgBitmap();
        Canvas canvas = null;
        mSurWaveHolder = mSurWaveView.getHolder();
        if (mSurWaveHolder != null) {
            canvas = mSurWaveHolder.lockCanvas();
        }
        if (canvas != null) {
            if (mBitmapGrid == null) {
                mBitmapGrid = drawGrid();
            }
            canvas.drawBitmap(mBitmapGrid, new Matrix(), null);
            if (this.mSurWaveHolder != null) {
                this.mSurWaveHolder.unlockCanvasAndPost(canvas);// 释放所锁的canvas,完成一次绘制
            }
        }
    }

    /**
     * 改变增益
     *
     * @param nGain
     *            增益
     */
    public void setGain(float nGain) {
        // Only samples drawn after this use the new scale; the gain label and 1 mV mark on the
        // grid change only when the grid is redrawn.
        this.mGain = nGain;
        if (mScaleYFactor == 1.5f) {
            this.mScaleY = (float) (this.mGain * mSmallGridSize * ConstValue.ACCURACY_DATA / 1000.0)
                    * 1.5f;
        } else {
            this.mScaleY = (float) (this.mGain * mSmallGridSize * ConstValue.ACCURACY_DATA / 1000.0 * mScaleYFactor);
        }
    }

    /**
     * Does nothing without a live bitmap; setting the field to null makes drawToView skip drawing
     * until a new grid is built.
     */
    public void recycleBgBitmap() {
        if (mBitmapGrid != null && !mBitmapGrid.isRecycled()) {
            mBitmapGrid.recycle();
            mBitmapGrid = null;
        }
    }

}
