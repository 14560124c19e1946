// Stand-in for MPAndroidChart's ComponentBase (also returned for the chart description).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected Typeface typeface;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }

    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public Typeface getTypeface() { return typeface; }
}
