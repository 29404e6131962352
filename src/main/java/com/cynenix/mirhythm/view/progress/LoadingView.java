/*
 * Stacks a default ProgressBar above a white TextView, centred in a vertical layout on a
 * translucent rounded dark background; setLoadingText changes only that line of text.
 */
package com.cynenix.mirhythm.view.progress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning wheel with a line of text under it, shown over a screen while it waits.
 */
public class LoadingView extends LinearLayout {

    private TextView mLoadingText;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16 dp in pixels sets all the spacing: padding on each side, a corner radius of half that
        // (8 dp), and the same half as the gap above the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // ARGB with alpha 0xCC, 204 of 255, over a dark grey, so the screen below shows through.
        background.setColor(0xCC333333);
        background.setCornerRadius(padding / 2f);
        setBackground(background);

        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mLoadingText = new TextView(context);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding / 2;
        addView(mLoadingText, params);
    }

    public void setLoadingText(String text) {
        mLoadingText.setText(text);
    }
}
