package cn.forward.androids.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the androids library's ScrollPickerView: a vertical picker showing a few items
 * around the selected one. Dragging scrolls it; on release it settles on the nearest item and
 * tells the listener when the selection changed.
 */
public abstract class ScrollPickerView extends View {

    /** Items shown at once: the selected one in the middle. */
    private static final int VISIBLE_ITEMS = 5;

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    private int mSelected;
    private float mOffset;  // drag distance in px since the last settle
    private float mLastY;
    private int mDownSelected;
    private OnSelectedListener mListener;

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract int getItemCount();

    /** Draws one item centred on centerY; fraction is 0 at the middle and 1 at the edge. */
    protected abstract void drawItem(Canvas canvas, int position, float centerY, float fraction);

    public int getSelectedPosition() {
        return mSelected;
    }

    public void setSelectedPosition(int position) {
        if (position >= 0 && position < getItemCount()) {
            mSelected = position;
            mOffset = 0;
            invalidate();
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    protected float getItemHeight() {
        return getHeight() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        float middle = getHeight() / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int position = mSelected + i;
            if (position < 0 || position >= getItemCount()) {
                continue;
            }
            float centerY = middle + i * itemHeight + mOffset;
            float fraction = Math.min(1f, Math.abs(centerY - middle) / middle);
            drawItem(canvas, position, centerY, fraction);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mDownSelected = mSelected;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // keep the offset within half an item by moving the selection along
                while (itemHeight > 0 && mOffset > itemHeight / 2 && mSelected > 0) {
                    mSelected--;
                    mOffset -= itemHeight;
                }
                while (itemHeight > 0 && mOffset < -itemHeight / 2 && mSelected < getItemCount() - 1) {
                    mSelected++;
                    mOffset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                if (mListener != null && mSelected != mDownSelected) {
                    mListener.onSelected(this, mSelected);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
