// Stand-in for MPAndroidChart's ILineDataSet: what the plain LineChart draws.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();
}
