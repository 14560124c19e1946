// Stand-in for the IVS broadcast SDK's ImageDevice (a camera with a preview).
package com.amazonaws.ivs.broadcast;

public interface ImageDevice extends Device {
    ImagePreviewView getPreviewView();
}
