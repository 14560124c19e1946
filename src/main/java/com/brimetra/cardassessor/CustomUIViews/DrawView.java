/*
 * All drawing state is one Paint and one Path; onDraw strokes the last path given, in red unless
 * setColor has changed it, with an 8-pixel anti-aliased stroke.
 */
package com.brimetra.cardassessor.CustomUIViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the card outline the scanner found over the camera preview. The caller sets the path and
 * colour and then invalidates.
 */
public class DrawView extends View {

    private static final float STROKE_WIDTH = 8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path();

    public DrawView(Context context) {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(Color.RED);
    }

    public void setPath(Path path) {
        // Keeps the caller's Path object itself, so later edits to it appear on the next draw;
        // nothing here invalidates.
        mPath = path;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setPath is called the path is empty and nothing shows.
        canvas.drawPath(mPath, mPaint);
    }
}
