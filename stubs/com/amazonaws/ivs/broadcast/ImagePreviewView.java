// Stand-in for the IVS camera preview: a black view (there is no camera image).
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ImagePreviewView extends View {
    public ImagePreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
