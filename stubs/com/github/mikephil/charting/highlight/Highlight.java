// Stand-in for MPAndroidChart's Highlight (the plain chart selects nothing).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
