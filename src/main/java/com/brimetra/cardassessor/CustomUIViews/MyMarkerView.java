/*
 * The chart calls refreshContent with the selected entry before drawing the marker, and getOffset
 * then positions the inflated layout relative to that point.
 */
package com.brimetra.cardassessor.CustomUIViews;

import android.content.Context;
import android.widget.TextView;

import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Shows the price of the selected chart point above it.
 */
public class MyMarkerView extends MarkerView {

    private final TextView mValueTextView;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mValueTextView = findViewById(R.id.custom_marker_textview_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The y value is rounded to cents, e.g. 3.14159 shows "$3.14", while a whole 12 shows
        // "$12.0" because the double is printed as is.
        mValueTextView.setText(String.format("$%s", CommonUtils.roundTwoDecimals(e.getY())));
        super.refreshContent(e, highlight);
    }

    /**
     * Centres the marker horizontally over the point and places it above.
     */
    @Override
    public MPPointF getOffset() {
        // e.g. a 100 by 40 marker gets offset (-50, -40).
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
