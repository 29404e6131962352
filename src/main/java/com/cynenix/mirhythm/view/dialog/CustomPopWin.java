/*
 * Bottom pop-up offering three choices that reports the picked one to its listener as the integer
 * 2, 3 or 4, then closes. The constructor inflates the layout, sizes the window to the screen
 * width minus 12 dp per side, makes it focusable and closable by an outside touch, then wires the
 * buttons. The first button's label comes from a sampling-times table indexed by the value passed
 * in.
 */
package com.cynenix.mirhythm.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.ConstValue;

/**
 * @Description: 自定义弹出框
 */
public class CustomPopWin extends PopupWindow implements View.OnClickListener {
    private Context mContext;
    private OnChooseTimeTypeListenter mTimeTypeListenter;
    private int mSamplingTimes;

    public interface OnChooseTimeTypeListenter {
        void ChooseTimeTypeListenter(int timeType);
    }

    /**
     * listenter must not be null, since onClick calls it without a check.
     */
    public CustomPopWin(Activity context, int samplingTimes, OnChooseTimeTypeListenter listenter) {
        super(context);
        this.mContext = context;
        this.mSamplingTimes = samplingTimes;
        this.mTimeTypeListenter = listenter;

        View contentView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popwin_custom, null);
        setContentView(contentView);

        // Example: a 1080 px wide display at 480 dpi turns 12 dp into 36 px, so the pop-up is 1080
        // - 72 = 1008 px wide.
        setWidth(context.getWindowManager().getDefaultDisplay().getWidth() - dp2px(mContext, 12f) * 2);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background for outside touches to dismiss it on older platforms;
        // transparent keeps it invisible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(R.style.IosDialog);
        setFocusable(true);
        setOutsideTouchable(true);

        initView(contentView);
    }

    private void initView(View contentView) {
        TextView btnTime2 = (TextView) contentView.findViewById(R.id.btn_time2);
        // mSamplingTimes must be a valid index into SAMPLING_TIMES_ARRY; the label is that entry
        // followed by "分钟" (minutes).
        btnTime2.setText(ConstValue.SAMPLING_TIMES_ARRY[mSamplingTimes] + "分钟");
        btnTime2.setOnClickListener(this);
        View btnTime3 = contentView.findViewById(R.id.btn_time3);
        btnTime3.setOnClickListener(this);
        View btnTime4 = contentView.findViewById(R.id.btn_time4);
        btnTime4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button sends its fixed code and then closes the window; any other id is ignored and
        // leaves it open.
        switch (v.getId()) {
            case R.id.btn_time2:
                mTimeTypeListenter.ChooseTimeTypeListenter(2);
                dismiss();
                break;
            case R.id.btn_time3:
                mTimeTypeListenter.ChooseTimeTypeListenter(3);
                dismiss();
                break;
            case R.id.btn_time4:
                mTimeTypeListenter.ChooseTimeTypeListenter(4);
                dismiss();
                break;
            default:
                break;
        }
    }

    public void showAtScreenBottom(View parent) {
        // Keeps a second call from showing the same window again.
        if (!isShowing()) {
            showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    public static int dp2px(Context context, float dp) {
        // densityDpi / 160 is the scale factor, and adding 0.5 before the int cast rounds to
        // nearest: 1.5 dp at 320 dpi gives 3.0 + 0.5 = 3.5, which becomes 3.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        return (int) (dp * density + 0.5f);
    }

}
