/*
 * Custom View that prints a start time at a start x position and an end time right-aligned at an
 * end x position, both centred vertically. setPosAndTime stores both pairs and asks for a new
 * layout and a redraw. onMeasure fixes the width to the window width and sizes the height from the
 * text, recording the ascent that onDraw uses for the baseline.
 */
package com.cynenix.mirhythm.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.DateAndTimeUtil;

import java.math.BigDecimal;

public class TimeTextView extends View {
    private Paint paint;
    private int mStartPos;
    private int mEndPos;
    private float mStartTime;
    private float mEndTime;
    private int mWindowWidth;
    private int mAscent;

    public TimeTextView(Context context) {
        super(context);
        init();
    }

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // measureWidth returns the window width regardless of the spec, whichever constructor ran.
        mWindowWidth = wm.getDefaultDisplay().getWidth();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.color_white));
        //sp
        paint.setTextSize(13 * getResources().getDisplayMetrics().density);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The time is rounded to one decimal with HALF_DOWN, then split into whole seconds passed
        // to DateAndTimeUtil.secToTime and a tenths part added after a plus sign. Example: 65.25
        // rounds to 65.2, giving secToTime(65) followed by +0.2s.
        BigDecimal bigDecimal = new BigDecimal(mStartTime);
        Float timeS = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).floatValue();
        int timeNS = timeS.intValue();

        String startTime = DateAndTimeUtil.secToTime(timeNS) + "+" + String.valueOf(new BigDecimal(timeS - timeNS).setScale(1, BigDecimal.ROUND_HALF_DOWN).floatValue()) + "s";
        // mAscent is negative and is set in measureHeight, so this baseline centres the text only
        // after a measure pass has run.
        canvas.drawText(startTime, mStartPos, getPaddingTop() - mAscent + (getHeight() + mAscent) / 2, paint);


        bigDecimal = new BigDecimal(mEndTime);
        timeS = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_DOWN).floatValue();
        timeNS = timeS.intValue();
        String endTime = DateAndTimeUtil.secToTime(timeNS) + "+" + String.valueOf(new BigDecimal(timeS - timeNS).setScale(1, BigDecimal.ROUND_HALF_DOWN).floatValue()) + "s";
        float width = paint.measureText(endTime);
        // The end label is right-aligned, ending 5 pixels left of mEndPos.
        canvas.drawText(endTime, mEndPos - width - 5, getPaddingTop() - mAscent + (getHeight() + mAscent) / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        return mWindowWidth;

    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int height = MeasureSpec.getSize(measureSpec);
        mAscent = (int) paint.ascent();
        // EXACTLY keeps the given height, AT_MOST caps the text height at the given size, and
        // UNSPECIFIED takes the text height. The text height is both paddings plus
        // ascent-to-descent plus 5 pixels.
        if (mode != MeasureSpec.EXACTLY) {
            int desired = getPaddingTop() + getPaddingBottom() + (int) (-mAscent + paint.descent()) + 5;
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(desired, height);
            } else {
                height = desired;
            }
        }
        return height;
    }

    public int getPosition() {
        return mStartPos;
    }

    /**
     * Changes only the start position and, unlike setPosAndTime, neither redraws nor re-lays out
     * the view.
     */
    public void setPosition(int mCursorPos) {
        this.mStartPos = mCursorPos;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public void setStartTimes(float time) {
        mStartTime = time;
    }

    public void setPosAndTime(int mStartPos, float mStartTime, int mEndPos, float mEndTime) {
        this.mStartPos = mStartPos;
        this.mStartTime = mStartTime;
        this.mEndPos = mEndPos;
        this.mEndTime = mEndTime;
        requestLayout();
        invalidate();
    }

}
