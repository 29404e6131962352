/*
 * Turns a list of short samples into a hellocharts line chart: drawLine(String) adds an x-axis
 * entry, builds the series and hands the data to the LineChartView. The visible line comes with
 * two transparent one-point lines that widen the chart's vertical range. drawLine() on its own
 * only attaches the axes, so it needs createLines to have run through drawLine(String) first.
 */
package com.cynenix.mirhythm.view.draw;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 *类说明: 调用开源代码，绘制ECG曲线图
 */
public class LineChartDraw {
    public static final String TAG = "LineChartDraw";
    private List<Line> mLines;
    private LineChartData mLineChartData;
    private LineChartView mLineChartView;
    private List<Short> mDatas;
    /**
     * X-axis labels indexed by x position; drawLine(String) inserts at index count.
     */
    private List<AxisValue> axisXValues = new ArrayList<>();
    /**
     * X offset of the first sample; it keeps its initial 0 within this class.
     */
    private int count = 0;
    private String mStartTime = "";

    public LineChartDraw(LineChartView view, List<Short> datas) {
        mLineChartView = view;
        mDatas = datas;
    }

    /**
     * Transparent points pull the chart's range 20 units beyond the data; e.g. max 300 and min -50
     * give 320 and -70, and -70 is raised to 0.
     */
    private void createLimits(short max, short min) {
        Line line = new Line();
        List<PointValue> values = new ArrayList<>();
        PointValue p0 = new PointValue(mDatas.size() + count, (short) (max+20));//绘制预留20的，免得数据顶在屏幕的上下边沿
        values.add(p0);
        line.setValues(values);
        line.setColor(Color.TRANSPARENT);
        line.setStrokeWidth(1);

        mLines.add(line);

        Line line1 = new Line();

        short c_min = (short) (min-20);
        if (c_min < 0) {
            c_min = 0;
        }
        List<PointValue> values1 = new ArrayList<>();
        PointValue p1 = new PointValue(mDatas.size() + count, c_min);
        values1.add(p1);
        line1.setValues(values1);
        line1.setColor(Color.TRANSPARENT);
        line1.setStrokeWidth(1);

        mLines.add(line1);
    }

    private void createLines() {
        mLineChartData = new LineChartData();

        mLines = new ArrayList<>();

        List<PointValue> values = new ArrayList<>();
        int len = mDatas.size() + count;
        // Both start at 0, so max stays at least 0 and min at most 0 whatever the data.
        short max = 0;
        short min = 0;
        for (int i = count; i < len; i++) {
            short k = mDatas.get(i - count);
            if (k > max) {
                max = k;
            } else if (k < min) {
                min = k;
            }

            PointValue p0 = new PointValue(i, k);
            values.add(p0);
        }

        // Replaces the blank entry that drawLine(String) just inserted at count with one carrying
        // the start time; when len (size plus count) is 2 or less, it stays blank.
        if (len > 2) {
            AxisValue axisValue = new AxisValue(count);
            axisValue.setLabel(mStartTime);
            axisXValues.set(count, axisValue);
        }

        Line line = new Line(values);
        line.setColor(Color.rgb(28, 155, 207));
        line.setHasLabels(true);
        line.setHasPoints(false);
        line.setStrokeWidth(1);
        line.setCubic(true);
        line.setHasLabelsOnlyForSelected(true);

        mLines.add(line);
        createLimits(max, min);
        mLineChartData.setLines(mLines);
    }

    public void drawLine() {
        Axis axisX = new Axis(axisXValues);
        axisX.setTextColor(Color.BLACK);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisY.setTextColor(Color.BLACK);

        mLineChartData.setAxisXBottom(axisX);
        mLineChartData.setAxisYLeft(axisY);
        mLineChartData.setBaseValue(Float.NEGATIVE_INFINITY);

        mLineChartView.setLineChartData(mLineChartData);
    }

    public void drawLine(String startTime) {
        mStartTime = startTime;
        AxisValue axisValue = new AxisValue(count);
        axisValue.setLabel("");
        // add inserts at index count and shifts later entries right, so count must not exceed the
        // list size.
        axisXValues.add(count, axisValue);
        createLines();

        drawLine();
    }
}
