// Stand-in for MPAndroidChart's LineData: the chart's data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) { this.dataSets = new ArrayList<>(dataSets); }

    public int getDataSetCount() { return dataSets.size(); }

    public ILineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }

    public void clearValues() { dataSets.clear(); }

    /**
     * Empty here; MPAndroidChart recalculates the data's value range.
     */
    public void notifyDataChanged() {
    }
}
