// Stand-in for the IVS broadcast session: a microphone, a back and a front camera; start() reports
// CONNECTING then CONNECTED and stop() DISCONNECTED, on the main thread. Nothing is streamed: the
// ingest server (the backend replacement, <api.base>/ingest/<streamKey>/start|stop) is only told.
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BroadcastSession {
    public enum State { INVALID, DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    public interface Listener {
        void onStateChanged(State state);

        void onError(BroadcastException exception);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String streamKey;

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

    /**
     * oldDevice is ignored here, unlike the IVS SDK, which detaches it before attaching the new
     * device.
     */
    public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, Consumer<Device> onComplete) {
        attachDevice(newDescriptor, onComplete);
    }

    /**
     * The ingestServer argument is ignored here, unlike the IVS SDK, which connects to it; only
     * the stream key is kept for the ingest call.
     */
    public void start(String ingestServer, String streamKey) {
        this.streamKey = streamKey;
        main.post(() -> listener.onStateChanged(State.CONNECTING));
        ingest("start", State.CONNECTED);
    }

    public void stop() {
        ingest("stop", State.DISCONNECTED);
    }

    private void ingest(String action, State state) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.base") + "/ingest/" + streamKey + "/" + action).openConnection();
                connection.setRequestMethod("POST");
                if (connection.getResponseCode() != 200) throw new IOException("ingest " + action + ": HTTP " + connection.getResponseCode());
                main.post(() -> listener.onStateChanged(state));
            } catch (IOException e) {
                main.post(() -> listener.onError(new BroadcastException(e.getMessage())));
            }
        }).start();
    }

    /**
     * Does nothing in this stub, unlike the IVS SDK, which releases the session's resources.
     */
    public void release() {
    }
}
