/*
 * Renders a scrollable, zoomable ECG trace from two offscreen bitmaps: a grid background and a
 * waveform layer, both drawn through an IPicture made in initParams and copied to the screen in
 * onDraw. Setup runs in order: setBgRect and setmFileCaseModel, then initParams, then drawBitmap
 * to allocate the canvases, then initWaveData to load samples and cut the first screen's slice.
 * Dragging turns a horizontal pixel offset into seconds and re-slices the sample array through
 * setStartTime, which redraws the wave layer. zoomIn rescales the grid and redraws both layers.
 * The WaveBody holds the geometry, speed, gain and current slice that the picture reads.
 */
package com.cynenix.mirhythm.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.WindowUtil;

import java.util.Arrays;

/**
 *类说明: ECG曲线绘制在screen中的view，并控制收拾，放大、缩小
 */
public class EcgWaveView extends View {

    /**
     * Grid layer, allocated by drawBitmap at waveRect size and cleared and redrawn by drawBg.
     */
    private Bitmap bgBitmapCache;
    /**
     * Waveform layer, erased and redrawn by drawWave; onDraw shifts it only vertically.
     */
    private Bitmap waveBitmapCache;
    private Canvas bgcanvasCache;
    private Canvas wavecanvasCache;
    /**
     * Touch position where the current drag began; setMovePoint measures sx from it, so
     * setStartPoint must be called first.
     */
    private Point startPoint;
    private int sx, sy;  //本次拖动的偏移量
    /**
     * Offsets summed over finished drags by savePreviousResult; only oldsy + sy reach onDraw.
     */
    private int oldsx, oldsy;
    private Rect bgRect;
    private Rect waveRect;
    private IPicture mPicture;
    private FileCaseModel mFileCaseModel;
    private short[] ecgWaveDatas = null; //依据用户是哪种leadType对原始数据处理后，最终用来绘制Wave的数据
    private int mWaveLen;//需要展示的所有的绘制点
    private int mPointsOfEachScreen;//绘制在一屏的绘制点的数量
    private Matrix bgMatrix;
    private Matrix waveMatrix;
    private int mSampleRate = ConstValue.SAMPLE_RATES;

    private WindowUtil mWindowsUtil;  //屏幕工具
    //记录这个view的宽度
    public int maxWidth;

    /**
     * 波形起始的x坐标
     */
    private float leadXPos;  //在放大、缩小的时候会调整他的值

    /**
     * 波形内大格子数量
     */
    private float mBigGridNums = 20f;

    /**
     * 每一屏的波形起始时刻
     */
    private float mStartTime = 0;

    /**
     * Geometry, scale inputs and the current data slice, shared with mPicture, which reads it when
     * drawing.
     */
    private WaveBody mWaveBody;

    /**
     * Each view keeps its own grid size, set by its own initParams and zoomIn.
     */
    private float mBigGridSize;

    public EcgWaveView(Context context) {
        super(context);

    }

    public EcgWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public EcgWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * The model and rect arguments are not stored; callers still need setmFileCaseModel and
     * setBgRect.
     */
    public EcgWaveView(Context context, FileCaseModel fileCaseModel, Rect bgRect) {
        super(context);

    }

    /**
     * 设置绘制grid的区域
     */
    public void setBgRect(Rect bgRect) {
        this.bgRect = bgRect;
    }

    public void setmFileCaseModel(FileCaseModel fileCaseModel) {
        mFileCaseModel = fileCaseModel;
    }

    /**
     * bgRect must be set first, since maxWidth and the grid size come from its width; setColor
     * follows setWaveBody because it writes into the mPicture that setWaveBody creates.
     */
    public void initParams(double realSize) {
        mWindowsUtil = new WindowUtil(getContext());

        mWaveBody = new WaveBody();

        bgMatrix = new Matrix();
        waveMatrix = new Matrix();

        maxWidth = bgRect.width();

        setWaveBody(realSize);//创建IPicture
        setColor();
    }

    /**
     * Resets the grid count to 20 before init, because zoomIn rewrites mBigGridNums and
     * setWaveBody derives the grid size from it.
     */
    public void initPopWaveParams(double realSize) {
        mBigGridNums = 20;
        initParams(realSize);
    }

    public void drawBitmap() {
        if (bgBitmapCache != null) {
            bgBitmapCache.recycle();
            bgBitmapCache = null;
        }
        if (waveBitmapCache != null) {
            waveBitmapCache.recycle();
            waveBitmapCache = null;
        }

        // Both layers match waveRect, so initParams must run first; ARGB_4444 keeps an alpha
        // channel, so the wave layer can sit over the grid.
        bgBitmapCache = Bitmap.createBitmap(this.waveRect.width(), this.waveRect.height(), Bitmap.Config.ARGB_4444);
        waveBitmapCache = Bitmap.createBitmap(this.waveRect.width(), this.waveRect.height(), Bitmap.Config.ARGB_4444);
        bgcanvasCache = new Canvas(bgBitmapCache);
        wavecanvasCache = new Canvas(waveBitmapCache);

    }

    private void setColor() {
        mPicture.waveFormColor = getContext().getResources().getColor((R.color.color_blue));
        mPicture.gridColor = getContext().getResources().getColor((R.color.red_normal));
        mPicture.leadNameColor = getContext().getResources().getColor((R.color.color_blue));
        mPicture.roundColor = getContext().getResources().getColor((R.color.red_normal));
        mPicture.calibratorColor = Color.BLACK;
        mPicture.gainColor = Color.WHITE;
    }

    public void drawWave() {
        // eraseColor resets every pixel, removing the previous slice before the new one is drawn.
        waveBitmapCache.eraseColor(Color.TRANSPARENT); //是清除所有颜色，只剩下透明状态
        wavecanvasCache.drawColor(Color.TRANSPARENT);//把所有的颜色刷成透明
        mPicture.drawWaveForm(wavecanvasCache, mPicture.waveFormColor);//绘制波形
    }

    /**
     * mWaveBody must exist here, so initParams comes first; the slice shown starts at the current
     * mStartTime.
     */
    public void initWaveData() {
        ecgWaveDatas = mFileCaseModel.getmData();
        mWaveLen = ecgWaveDatas.length;
        mWaveBody.setSampleTime(mWaveLen);

        setWaveData(mWaveBody, mStartTime);
    }

    /**
     * Appends by copying both arrays into a new one, e.g. 1000 held plus 250 new give 1250
     * samples; with nothing held, the given array is adopted. Only isRealData re-slices the
     * screen; otherwise the length grows but the shown slice waits for the next setStartTime.
     */
    public void updateWaveData(short[] datas, boolean isRealData) {
        if (ecgWaveDatas != null) {
            short[] all = Arrays.copyOf(ecgWaveDatas, ecgWaveDatas.length + datas.length);
            System.arraycopy(datas, 0, all, ecgWaveDatas.length, datas.length);
            ecgWaveDatas = all;
        } else {
            ecgWaveDatas = datas;
        }
        mWaveLen = ecgWaveDatas.length;
        if (isRealData) {
            setWaveData(mWaveBody, mStartTime);
        }
    }

    public void drawBg() {
        // CLEAR mode wipes the old grid and text, which drawing transparent over them in the
        // default mode would not.
        bgcanvasCache.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mPicture.drawBgGrid(bgcanvasCache, mPicture.gridColor);//绘制大小grid
        mPicture.drawRoundRect(bgcanvasCache, mPicture.gridColor);//绘制Round框

        mPicture.drawOnemVLable(bgcanvasCache, mPicture.waveFormColor, mWaveBody.getmGain());//灰色框内绘制1mV提示
        String strGainAndSpeed = getContext().getString(R.string.surface_view_speed) + (int) mWaveBody.getmSpeed() + getContext().getString(R.string.surface_view_speed_unit)
                + getContext().getString(R.string.surface_view_gain) + (int) mWaveBody.getmGain() + getContext().getString(R.string.surface_view_gain_unit);//得到Gain和speed的字符串
        mPicture.drawGainAndSpeed(bgcanvasCache, strGainAndSpeed, mWindowsUtil.caculateScale());
    }

    /**
     * Same grid, frame and 1mV label as drawBg, but without clearing first and without the speed
     * and gain text.
     */
    public void drawPopWaveBg() {
        mPicture.drawBgGrid(bgcanvasCache, mPicture.gridColor);
        mPicture.drawRoundRect(bgcanvasCache, mPicture.gridColor);
        mPicture.drawOnemVLable(bgcanvasCache, mPicture.waveFormColor, mWaveBody.getmGain());
    }

    public void setStartPoint(Point point) {
        startPoint = point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shares the lock with recycleBitmap, so a bitmap is not recycled while it is being drawn.
        synchronized (this) {
            if (bgBitmapCache != null) {
                bgMatrix.reset();//每个元素调整到相应的位置
                canvas.drawBitmap(bgBitmapCache, bgMatrix, mPicture.paint);
            }

            if (waveBitmapCache != null) {
                waveMatrix.reset();
                // Horizontal dragging is shown by re-slicing the data, so the wave layer only
                // moves vertically, by the summed vertical offset.
                waveMatrix.postTranslate(0, oldsy + sy);
                canvas.drawBitmap(waveBitmapCache, waveMatrix, mPicture.paint);
            }
        }
    }

    private void setWaveBody(double realSize) {
        mBigGridSize = (float) bgRect.width() / mBigGridNums;  //这边是设置大grid的值【重要】！！！！！
        mWaveBody.setmBigGridSize(mBigGridSize);

        // A separate Rect with bgRect's bounds, handed to mWaveBody as the wave area.
        waveRect = new Rect(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
        mWaveBody.setWaveRect(waveRect);//这里把波形的绘制范围的得到了
        mWaveBody.setSampleRate(mSampleRate);
        mWaveBody.setmSpeed(ConstValue.SAMPLE_SPEED);
        mWaveBody.setmGain(10);

        // The trace starts one big grid in from the left; setPointsOfEachScreen subtracts that
        // grid from the usable width.
        leadXPos = (waveRect.left + mBigGridSize);
        int baseHeightHalf = waveRect.top + waveRect.height() / 2;
        mWaveBody.setStartXPos(leadXPos);
        mWaveBody.setStartYPos(baseHeightHalf);
        // The IPicture constructor reads speed, gain, grid size and sample rate from mWaveBody, so
        // those setters must run before this.
        mPicture = new PictureImpl(getContext(), mWaveBody, realSize);//真正处理wave的绘制
        // Uses mPicture's mScaleX, so it must follow the picture's creation.
        setPointsOfEachScreen();//这里能够得到每个屏幕上展示多少的数据点！
    }

    /**
     * startPos is the first sample shown, e.g. 2.0 s at 250 per second is sample 500. The slice
     * is cut to what remains after startPos; mPointsOfEachScreen itself keeps a whole screen.
     */
    private void setWaveData(WaveBody waveBody, float startTime) {
        int startPos = (int) (startTime * mSampleRate);//得到开始的点
        if (startPos < 0) {
            startPos = 0;
        }
        // Points shrink to the data length, then to what remains after startPos: with 950 per
        // screen, 1200 samples and startPos 500, only 700 are copied.
        int points = mPointsOfEachScreen;
        if (points > mWaveLen) {
            points = mWaveLen;
        }
        if (startPos + points > mWaveLen) {
            points = mWaveLen - startPos;
        }
        short[] copyDatas = new short[points];//拿到这边展示的所有点，拷贝出来
        for (int i = 0; i < points; i++) {
            // Each sample is multiplied by mTurnWave, so -1 flips the trace; the product is cast
            // back to short.
            copyDatas[i] = (short) (ecgWaveDatas[i + startPos] * mTurnWave);
        }

        waveBody.setWaveDataLists(copyDatas);//把数据设置给WaveBody

    }

    public void recycleBitmap() {
        synchronized (this) {
            recycleBitmap(bgBitmapCache);
            recycleBitmap(waveBitmapCache);
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     *缩放比例，大格子尺寸限制在25到90之间
     */
    public void zoomIn(float scale, TimeTextView timeTextView) {
        // The limit is checked against the size before scaling, so a step is refused only once the
        // grid is already above the maximum, or at or below the minimum.
        if (scale > 1 && mBigGridSize - ConstValue.ECG_WAVE_BIGGRID_SIZE_MAX > 0.0001f) {
            scale = 1;
        } else if (scale < 1 && mBigGridSize - ConstValue.ECG_WAVE_BIGGRID_SIZE_MIN < 0.0001f) {
            scale = 1;
        }
        mBigGridSize *= scale;
        if (mStartTime < 0)
            mStartTime = 0;
        mStartTime *= scale;

        // For example, 1000 px at 62.5 px squares gives 16 grids.
        mBigGridNums = (float) maxWidth / mBigGridSize; //一个屏幕的宽度  除以 大格子的宽度

        mWaveBody.setmBigGridSize(mBigGridSize);
        leadXPos = (waveRect.left + mBigGridSize);
        mWaveBody.setStartXPos(leadXPos);
        // Both scales depend on the big grid size just stored in mWaveBody, and points per screen
        // depends on the new mScaleX, so this order matters.
        mPicture.setGainScale(mWaveBody.getmGain());
        mPicture.setmXScale(mWaveBody.getmSpeed());
        setPointsOfEachScreen();
        // Re-clamps the start against the new points per screen and redraws the wave; drawBg then
        // redraws the grid at its new size.
        setStartTime(mStartTime);
        updateTimeView(timeTextView);
        drawBg();
    }

    /**
     * 当拖动的时候，会滚动数据坐标系，搜索一个屏幕上出现的数据，在刷新的时候，重新绘制当前屏幕上的数据！
     */
    public void setMovePoint(Point point, TimeTextView timeTextView) {
        // sx is measured from the drag start, not from the previous move.
        sx = point.x - startPoint.x;
        sy = 0;

        // Pixels become samples, then seconds: at 1 px per sample a 250 px drag is 250 samples, 1
        // s at 250 per second. Dragging left (sx < 0) moves forward in time.
        int dx = (int) (Math.abs(sx) / mPicture.mScaleX);
        float t = (float) dx / mSampleRate;
        if (sx < 0) {
            setStartTime(mStartTime + t);
        } else {
            setStartTime(mStartTime - t);
        }

        updateTimeView(timeTextView);
    }

    public void updateTimeView(TimeTextView timeTextView) {
        if (mStartTime < 0)
            mStartTime = 0;
        // The screen length keeps its fraction: 950 points at 250 per second give 3.8 s.
        float endTime = mStartTime + (float) mPointsOfEachScreen / ConstValue.SAMPLE_RATES;//记录的是这一屏结束的时刻
        // Capped at the end of the recording, e.g. 1200 samples at 250 per second end at 4.8 s.
        if (endTime > (float) mWaveLen / ConstValue.SAMPLE_RATES) {
            endTime = (float) mWaveLen / ConstValue.SAMPLE_RATES;
        }
        timeTextView.setPosAndTime((int) leadXPos, mStartTime, maxWidth, endTime);
    }

    /**
     拖动到另外一个位置展示的时候，需要刷新整个屏幕
      根据sx，现在要找到是 整个ECG数据中那一段的数据展示出来
         private int sx, sy; 记录的是相对之前位置的相对偏移量，得到这个偏移量之后，需要得到偏移的时间，记录在mStartTime中
     */
    public void setStartTime(float startTime) {
        // Last start that still fills a screen: 10000 samples with 950 per screen gives 9050, so
        // at 250 per second the start is capped at 36.2 s. ecgWaveDatas must be loaded before this
        // runs.
        int maxpoint = ecgWaveDatas.length - mPointsOfEachScreen;
        if (maxpoint < 0) { //数据量太小，展示不到一屏
            startTime = 0;
            sx = 0;
        } else if (mSampleRate * startTime > maxpoint) {
            startTime = (float) maxpoint / mSampleRate;
            sx = 0;
        }

        int halfWaveHeight = mWaveBody.getWaveRect().height() / 2;

        // A vertical offset beyond half the wave height drops the current drag's vertical part.
        if (Math.abs(sy + oldsy) > halfWaveHeight) {
            sy = 0;
        }
        mStartTime = startTime;

        setWaveData(mWaveBody, startTime);//拿到这边展示的所有点
        drawWave();//把图画出来
    }

    /**
     * Call when a drag ends, so the next drag's sx and sy start from zero while oldsy keeps the
     * vertical shift.
     */
    public void savePreviousResult() {
        oldsx += sx;
        oldsy += sy;

        sx = 0;
        sy = 0;
    }

    private void setPointsOfEachScreen() {
        // mScaleX is pixels per sample: with speed 25, rate 250 and 50 px grids it is 1.0, and a
        // 1000 px view holds (1000-50)/1 = 950 points.
        mPointsOfEachScreen = (int) ((maxWidth - mBigGridSize) / mPicture.mScaleX);
    }

    public int getPointsOfEachScreen() {
        return mPointsOfEachScreen;
    }

    public WaveBody getmWaveBody() {
        return mWaveBody;
    }

    public float getmStartTime() {
        return mStartTime;
    }

    public int getmWaveLen() {
        return mWaveLen;
    }

    /**
     * Defaults to 1; setWaveData multiplies each sample by it.
     */
    private int mTurnWave = 1;//波形翻转系数，默认不翻转

    public void setTurnWave(int turn) {
        mTurnWave = turn;
    }
}
