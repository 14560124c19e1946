package com.brimetra.cardassessor.CustomUIViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Class which represents a ConstraintLayout for a card which is
 * displayed in a carousel.
 */
public class CarouselConstraintLayout extends ConstraintLayout
{

    private float scale = 1.0f;

    public CarouselConstraintLayout(Context context) {
        super(context);
        init();
    }

    public CarouselConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CarouselConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Scales the cell by the passed in scale.
     * @param scale
     */
    public void setScaleBoth(float scale) {
        this.scale = scale;
        invalidate();
    }

    private void init() {
        // ViewGroups skip onDraw by default. Without this the scale set in setScaleBoth would
        // never be applied.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This runs after super.onDraw, so it scales the children drawn next rather than this
        // layout's own content. The pivot is the bottom-right corner, and a scale of 1.0 leaves
        // the size unchanged.
        canvas.scale(scale, scale, getWidth(), getHeight());
    }
}
