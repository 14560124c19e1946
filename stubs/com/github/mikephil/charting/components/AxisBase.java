// Stand-in for MPAndroidChart's AxisBase: the settings the plain LineChart draws with.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private int axisLineColor = Color.GRAY;
    private boolean drawLabels = true;
    private ValueFormatter valueFormatter;

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public int getAxisLineColor() { return axisLineColor; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    /**
     * Ignored: this stub draws no grid lines, unlike MPAndroidChart.
     */
    public void setDrawGridLines(boolean enabled) {}
}
