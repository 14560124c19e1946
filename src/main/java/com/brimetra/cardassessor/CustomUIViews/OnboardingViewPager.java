/*
 * Adds no behaviour to ViewPager; its two constructors only forward, the AttributeSet one letting
 * layouts inflate it from XML.
 */
package com.brimetra.cardassessor.CustomUIViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class OnboardingViewPager extends ViewPager {

    public OnboardingViewPager(Context context) {
        super(context);
    }

    public OnboardingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
