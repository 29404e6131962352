/*
 * Builds and shows a small popup menu above a screen point: a dark rounded row of text items split
 * by thin dividers, with an optional indicator view centred under it. init must run first, because
 * every other method reads the context, anchor or point it stores. Text size, padding and
 * indicator are read only when showPopupListWindow builds the views, so they take effect only if
 * set before that call. A tap on an item closes the popup and reports the anchor view, the context
 * position and the item's index to the listener.
 */
package com.cynenix.mirhythm.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Long-press menu: a dark row of text items above a point, with an indicator under it pointing
 * at the point.
 */
public class PopupList {

    private static final int BACKGROUND_COLOR = Color.DKGRAY;

    private Context mContext;
    private View mAnchorView;
    private List<String> mPopupItemList;
    private int mContextPosition;
    private int mRawX;
    private int mRawY;
    private OnPopupListClickListener mListener;
    /**
     * Created anew by each showPopupListWindow call; the item click handlers read it to dismiss
     * the window.
     */
    private PopupWindow mPopupWindow;
    private View mIndicatorView;
    /**
     * Pixels, applied with COMPLEX_UNIT_PX; it stays 0 until setTextSize is called.
     */
    private float mTextSize;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    public interface OnPopupListClickListener {
        void onPopupListClick(View contextView, int contextPosition, int position);
    }

    /**
     * @param anchorView      the view the menu belongs to; handed back on a click
     * @param contextPosition the list position the menu is for
     * @param rawX            x of the point in the window
     * @param rawY            y of the point in the window
     */
    public void init(Context context, View anchorView, List<String> popupItemList, int contextPosition,
                     int rawX, int rawY, OnPopupListClickListener listener) {
        this.mContext = context;
        this.mAnchorView = anchorView;
        this.mPopupItemList = popupItemList;
        this.mContextPosition = contextPosition;
        this.mRawX = rawX;
        this.mRawY = rawY;
        this.mListener = listener;
    }

    public void setTextSize(int textSizePixel) {
        this.mTextSize = textSizePixel;
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        this.mPaddingLeft = left;
        this.mPaddingTop = top;
        this.mPaddingRight = right;
        this.mPaddingBottom = bottom;
    }

    public void setIndicatorView(View indicatorView) {
        this.mIndicatorView = indicatorView;
    }

    /**
     * A downward triangle of the given size and colour.
     */
    public View getDefaultIndicatorView(int widthPixel, int heightPixel, int color) {
        // The path uses the PathShape's own standard size, so it is drawn 1:1 in a view of that
        // size. For 20 by 10 the top edge runs from (0,0) to (20,0) and the apex sits at (10,10).
        // Needs mContext, so call it after init.
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(widthPixel, 0);
        path.lineTo(widthPixel / 2f, heightPixel);
        path.close();
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, widthPixel, heightPixel));
        triangle.getPaint().setColor(color);
        View indicator = new View(mContext);
        indicator.setBackground(triangle);
        // LinearLayout params, because showPopupListWindow adds the indicator to a vertical
        // LinearLayout.
        indicator.setLayoutParams(new LinearLayout.LayoutParams(widthPixel, heightPixel));
        return indicator;
    }

    public void showPopupListWindow() {
        LinearLayout contentView = new LinearLayout(mContext);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout itemsView = new LinearLayout(mContext);
        itemsView.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUND_COLOR);
        background.setCornerRadius(dp2px(5));
        itemsView.setBackground(background);
        for (int i = 0; i < mPopupItemList.size(); i++) {
            // Dividers go only between items, so n items get n - 1 one-pixel lines that stretch to
            // the row's height.
            if (i > 0) {
                View divider = new View(mContext);
                divider.setBackgroundColor(Color.GRAY);
                itemsView.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            final int position = i;
            TextView textView = new TextView(mContext);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            textView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            textView.setText(mPopupItemList.get(i));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, so the listener sees the menu already
                    // closed.
                    mPopupWindow.dismiss();
                    if (mListener != null) {
                        mListener.onPopupListClick(mAnchorView, mContextPosition, position);
                    }
                }
            });
            itemsView.addView(textView);
        }
        contentView.addView(itemsView);
        if (mIndicatorView != null) {
            contentView.addView(mIndicatorView);
        }

        // Measures the natural size before the window exists, because the position below needs the
        // width and height up front.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background together with outside touch lets a tap outside the popup close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // the indicator tip sits on the point
        int x = Math.max(0, mRawX - width / 2);
        int y = Math.max(0, mRawY - height);
        mPopupWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, x, y);
    }

    public int sp2px(float value) {
        // Rounds to the nearest whole pixel by adding 0.5 before the int cast: 5 sp at scale 1.5
        // is 7.5, which gives 8.
        return (int) (value * mContext.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public int dp2px(float value) {
        // Same rounding with the density: dp2px(5) at density 2 gives 10, the corner radius used
        // for the item row.
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
