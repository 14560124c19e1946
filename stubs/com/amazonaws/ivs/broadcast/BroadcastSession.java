// Stand-in for the IVS broadcast session: a microphone, a back and a front camera; start() reports
// CONNECTING then CONNECTED and stop() DISCONNECTED, on the main thread. Nothing is streamed.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

public class BroadcastSession {
    public enum State { INVALID, DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    public interface Listener {
        void onStateChanged(State state);

        void onError(BroadcastException exception);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BroadcastSession(Context context, Listener listener, BroadcastConfiguration config, Device.Descriptor[] devices) {
        this.context = context;
        this.listener = listener;
    }

    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return new Device.Descriptor[]{
                new Device.Descriptor(Device.Descriptor.DeviceType.MICROPHONE, null),
                new Device.Descriptor(Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.Position.BACK),
                new Device.Descriptor(Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.Position.FRONT)};
    }

    public void awaitDeviceChanges(Runnable callback) {
        main.post(callback);
    }

    public void attachDevice(Device.Descriptor descriptor) {
    }

    public void attachDevice(Device.Descriptor descriptor, Consumer<Device> onComplete) {
        ImagePreviewView preview = new ImagePreviewView(context);
        Device device = new ImageDevice() {
            @Override
            public Device.Descriptor getDescriptor() { return descriptor; }

            @Override
            public ImagePreviewView getPreviewView() { return preview; }
        };
        main.post(() -> onComplete.accept(device));
    }

    public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, Consumer<Device> onComplete) {
        attachDevice(newDescriptor, onComplete);
    }

    public void start(String ingestServer, String streamKey) {
        main.post(() -> listener.onStateChanged(State.CONNECTING));
        main.post(() -> listener.onStateChanged(State.CONNECTED));
    }

    public void stop() {
        main.post(() -> listener.onStateChanged(State.DISCONNECTED));
    }

    public void release() {
    }
}
