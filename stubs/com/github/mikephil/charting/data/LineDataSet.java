// Stand-in for MPAndroidChart's LineDataSet: entries, colour and width are drawn; other styling is accepted and unused.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { CUBIC_BEZIER }

    private List<Entry> entries;
    private int color = 0xFF8CEAFF;
    /**
     * Defaults to 1 here; MPAndroidChart's line data sets default to 2.5.
     */
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) { this.entries = entries; }

    @Override
    public List<Entry> getEntries() { return entries; }

    public void setEntries(List<Entry> entries) { this.entries = entries; }

    @Override
    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    @Override
    public float getLineWidth() { return lineWidth; }

    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    public void notifyDataSetChanged() {}

    public void setDrawIcons(boolean enabled) {}

    public void setDrawValues(boolean enabled) {}

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {}

    public void setCircleColor(int color) {}

    public void setCircleHoleColor(int color) {}

    public void setCircleRadius(float radius) {}

    public void setCircleHoleRadius(float radius) {}

    public void setDrawCircleHole(boolean enabled) {}

    /**
     * Ignored: lines stay straight here, whereas MPAndroidChart draws cubic curves in CUBIC_BEZIER
     * mode.
     */
    public void setMode(Mode mode) {}

    public void setValueTextSize(float size) {}

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {}

    public void setHighLightColor(int color) {}

    public void setHighlightLineWidth(float width) {}

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {}
}
