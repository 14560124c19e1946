/*
 * RecyclerView calls getItemOffsets for each child during layout; only the bottom edge is set, so
 * the last item also gets the gap.
 */
package com.brimetra.cardassessor.CustomUIViews;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a fixed gap, in pixels, below every item.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mVerticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        mVerticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The value is used as raw pixels; e.g. pass CommonUtils.dpToPx(8) for an 8dp gap.
        outRect.bottom = mVerticalSpaceHeight;
    }
}
