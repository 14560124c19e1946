// Stand-in for MPAndroidChart's LineChart: a View that draws the entries as a plain line with axis lines and labels.
// With a visible X range set, it draws only that many entries (the range's maximum) from the start of the X axis,
// where the chart's view opens; the app's price analytics come newest first, so these are the latest.
// Touch, zoom, animation and markers are accepted and not used.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    /**
     * Description and legend settings are kept but never drawn here, unlike MPAndroidChart, which
     * draws both.
     */
    private final ComponentBase description = new ComponentBase();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Never drawn here, whatever its settings, unlike MPAndroidChart, which draws an enabled right
     * axis.
     */
    private final YAxis axisRight = new YAxis();
    private final float[] extraOffsets = new float[4];
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private int visibleEntries;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }

    public LineData getLineData() { return data; }

    /**
     * Redraws at once here, whereas MPAndroidChart only recalculates and needs invalidate() to
     * redraw.
     */
    public void notifyDataSetChanged() { invalidate(); }

    public void setNoDataText(String text) { noDataText = text; }

    public void setNoDataTextColor(int color) { noDataTextColor = color; }

    public ComponentBase getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setTouchEnabled(boolean enabled) {}

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {}

    public void setDrawGridBackground(boolean enabled) {}

    public void setMarker(MarkerView marker) {}

    public void setDragEnabled(boolean enabled) {}

    public void setScaleEnabled(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    public void animateX(int durationMillis) {}

    /**
     * maxXRange becomes a count of entries taken from the start of each data set's list, and
     * minXRange is ignored, unlike MPAndroidChart, which sets the visible span in x-axis units and
     * lets the user scroll.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleEntries = (int) maxXRange;
        invalidate();
    }

    private List<Entry> visible(ILineDataSet set) {
        List<Entry> entries = set.getEntries();
        return visibleEntries > 0 ? entries.subList(0, Math.min(entries.size(), visibleEntries)) : entries;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10 * d);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int count = data == null ? 0 : data.getDataSetCount();
        for (int i = 0; i < count; i++) {
            for (Entry e : visible(data.getDataSetByIndex(i))) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            paint.setColor(noDataTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (minX == maxX) maxX = minX + 1;
        if (minY == maxY) maxY = minY + 1;
        boolean yLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float left = (extraOffsets[0] + 10) * d + (yLabels ? paint.measureText(axisLeft.getFormattedLabel(maxY)) : 0);
        float top = (extraOffsets[1] + 10) * d;
        float right = getWidth() - (extraOffsets[2] + 10) * d;
        float bottom = getHeight() - (extraOffsets[3] + 10) * d - (xLabels ? paint.getTextSize() : 0);

        paint.setStrokeWidth(d);
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
        // Only the highest and lowest values get labels here, whereas MPAndroidChart spreads
        // several labels along the axis.
        if (yLabels) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTypeface(axisLeft.getTypeface());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getFormattedLabel(maxY), left - 4 * d, top + paint.getTextSize() / 2, paint);
            canvas.drawText(axisLeft.getFormattedLabel(minY), left - 4 * d, bottom, paint);
        }
        for (int i = 0; i < count; i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            Path path = new Path();
            boolean first = true;
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : visible(set)) {
                float px = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float py = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (first) path.moveTo(px, py); else path.lineTo(px, py);
                first = false;
                if (xLabels && i == 0) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTypeface(xAxis.getTypeface());
                    canvas.drawText(xAxis.getFormattedLabel(e.getX()), px, bottom + paint.getTextSize() + 4 * d, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * d);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
