/*
 * Each string is drawn at a fixed size easing from 24 dp to 14 dp and a fixed grey; the library's
 * picker lets these be set.
 */
package cn.forward.androids.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the androids library's StringScrollPicker: a ScrollPickerView of strings, the
 * selected one larger and darker.
 */
public class StringScrollPicker extends ScrollPickerView {

    private final List<CharSequence> mData = new ArrayList<CharSequence>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<? extends CharSequence> data) {
        mData.clear();
        mData.addAll(data);
        if (getSelectedPosition() >= mData.size()) {
            setSelectedPosition(0);
        }
        invalidate();
    }

    @Override
    protected int getItemCount() {
        return mData.size();
    }

    @Override
    protected void drawItem(Canvas canvas, int position, float centerY, float fraction) {
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize((24 - 10 * fraction) * density);
        int grey = (int) (0x33 + (0xAA - 0x33) * fraction);
        mPaint.setColor(Color.rgb(grey, grey, grey));
        CharSequence text = mData.get(position);
        float baseline = centerY - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(text, 0, text.length(), getWidth() / 2f, baseline, mPaint);
    }
}
