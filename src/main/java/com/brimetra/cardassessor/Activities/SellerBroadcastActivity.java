/*
 * Runs a seller's live-stream screen on the Amazon IVS broadcast SDK. onCreate reads the
 * serialized break info from the intent and passes it to a chat fragment. It then checks
 * permissions and builds a BroadcastSession, which attaches the microphone and back camera and
 * puts the camera preview into the preview holder. The go-live button starts streaming to the
 * break's ingest server with its stream key. A session listener records the broadcast state, which
 * back handling and the start and stop guards read, and onDestroy releases the session.
 */
package com.brimetra.cardassessor.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ImageDevice;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.Presets;
import com.brimetra.cardassessor.Fragments.LiveChatFragment;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PermissionUtility;

/**
 * State is shared between UI callbacks and the IVS listener and device callbacks. The session
 * exists only once permissions are granted, so every IVS method first checks mBroadcastSession for
 * null.
 */
public class SellerBroadcastActivity extends AppCompatActivity {

    // Class
    private static final String TAG = SellerBroadcastActivity.class.getSimpleName();

    // Constants
    public static final String DILLY_LIVE_BREAK_INFO = "DILLY_LIVE_BREAK_INFO";

    // Fragments
    private FrameLayout mContainerFramelayout;

    // Private Properties
    private DillyBreakResponseInfo mDillyBreak;

    // UI
    private Button mGoLiveButton;
    /**
     * Holds only the current camera's preview view; it is emptied before a camera swap adds the
     * next preview and before the session is released.
     */
    private LinearLayout mPreviewHolder;
    private ImageView mSwapCameraImageView;

    // AWS IVS
    private Device mCurrentCamera;
    private BroadcastSession mBroadcastSession;
    /**
     * Null until the listener first reports a state; written only by onStateChanged and read by
     * onBackPressed, startBroadcast and stopBroadcast.
     */
    private BroadcastSession.State mCurrentBroadcastState;

    /**
     * Passing the layout id lets AppCompatActivity inflate the content during super.onCreate, so
     * the findViewById calls in initUI find their views.
     */
    public SellerBroadcastActivity() {
        super(R.layout.activity_seller_broadcast);
    }

    // Methods / Overrides
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get stream info
        mDillyBreak = (DillyBreakResponseInfo) getIntent().getSerializableExtra(DILLY_LIVE_BREAK_INFO);

        // push chat live info to fragment
        Bundle bundle = new Bundle();
        bundle.putSerializable(DILLY_LIVE_BREAK_INFO, mDillyBreak);

        // After recreation the fragment manager restores the chat fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.seller_dashboard_container_view, LiveChatFragment.class, bundle)
                    .commit();
        }

        // The device callbacks set up here change mSwapCameraImageView and mGoLiveButton, so they
        // rely on initUI having bound those fields by the time they fire.
        requestIVSPermissions();
        initUI();
    }

    // init
    private void initUI() {

        // view
        mPreviewHolder = findViewById(R.id.seller_broadcast_linearlayout_preview_holder);

        // dismiss
        final ImageView dismissImageView = findViewById(R.id.seller_broadcast_imageview_dismiss);
        dismissImageView.setOnClickListener(view -> onBackPressed());

        // go live
        mGoLiveButton = findViewById(R.id.seller_broadcast_button_go_live);
        mGoLiveButton.setOnClickListener(view -> startBroadcast());

        // swap camera
        mSwapCameraImageView = findViewById(R.id.seller_broadcast_imageview_swap_camera);
        mSwapCameraImageView.setOnClickListener(view -> swapCamera());

    }

    @Override
    public void onBackPressed() {

        // While CONNECTING or CONNECTED, leaving needs confirmation; in any other state, including
        // null, the activity closes at once. Both paths set RESULT_OK.
        BroadcastSession.State state = mCurrentBroadcastState;
        if (state != null && (state == BroadcastSession.State.CONNECTED || state == BroadcastSession.State.CONNECTING)) {
            AppAlertDialog.showAlertDialogWithTwoActionsItems(SellerBroadcastActivity.this,
                    getString(R.string.are_you_sure_you_want_to_end_stream_alert_message), () -> {

                        // stopBroadcast acts only in CONNECTED, so confirming during CONNECTING
                        // leaves without calling stop; the session is then released in onDestroy.
                        stopBroadcast();
                        setResult(RESULT_OK);
                        SellerBroadcastActivity.super.onBackPressed();
                    });
        } else {
            setResult(RESULT_OK);
            SellerBroadcastActivity.super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the session with its preview still attached would leave the preview view in
        // the hierarchy, so the holder is emptied first.
        super.onDestroy();

        // nothing to release without a session
        if (mBroadcastSession == null) {
            return;
        }

        // remove the preview view from our view hierarchy before destroying the session
        mPreviewHolder.removeAllViews();

        // release the session
        mBroadcastSession.release();
    }


    // Check IVS Permissions

    private void requestIVSPermissions() {
        // When this returns false, setup waits for onRequestPermissionsResult.
        if (PermissionUtility.checkIVSPermissions(this)) {

            // permissions granted start AWS IVS
            setupBroadcastSession();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code reach only the superclass handler.
        if (requestCode == 123) {
            // Both of the first two results must be granted. For example, {GRANTED, DENIED} shows
            // the error dialog, whose action runs onBackPressed and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // We got permissions start AWS IVS
                setupBroadcastSession();
            } else {
                // error to start feed
                AppAlertDialog.showErrorDialog(SellerBroadcastActivity.this,
                        getString(R.string.seller_broadcast_breaking_feed_error),
                        getString(R.string.seller_broadcast_breaking_feed_error_message_alert),
                        this::onBackPressed);
            }
        }
    }

    // AWS IVS Methods
    // Camera preview

    private void setImagePreview(@NonNull Device newDevice) {
        // Cast to an image device
        final ImageDevice device = (ImageDevice) newDevice;
        // Get the camera preview
        final ImagePreviewView preview = device.getPreviewView();

        // Set layout params and add it to the linear layouts.
        // Whatever view we use is up to the application and how it wants
        // the camera preview to be placed.
        preview.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Used as the callback for both attachDevice and exchangeDevices. Recording the device as
        // current lets swapCamera compare positions against it, and the buttons appear only once a
        // preview exists.
        mPreviewHolder.addView(preview);
        mCurrentCamera = newDevice;

        mSwapCameraImageView.setVisibility(View.VISIBLE);
        mGoLiveButton.setVisibility(View.VISIBLE);
    }

    // Broadcast Session setup
    private void setupBroadcastSession() {
        // STANDARD_PORTRAIT fixes the session's output configuration; the listener field feeds
        // state changes back into this activity.
        mBroadcastSession = new BroadcastSession(
                getApplicationContext(),
                broadcastListener,
                Presets.Configuration.STANDARD_PORTRAIT,
                null
        );

        // Devices are listed inside this callback, after the session has processed device changes.
        mBroadcastSession.awaitDeviceChanges(() -> {
            // You must wait for this callback before attempting to enumerate
            // devices.
            Device.Descriptor[] devices = BroadcastSession.listAvailableDevices(getApplicationContext());

            // Counts back and front cameras but attaches only the back one. For example, a back
            // and a front camera give 2, so swapping is shown; a lone back camera gives 1, so the
            // swap icon is hidden while its space stays in the layout.
            int cameraCount = 0;
            for (Device.Descriptor device : devices) {
                // If we find the microphone we attach it to the session
                if (device.type == Device.Descriptor.DeviceType.MICROPHONE) {
                    mBroadcastSession.attachDevice(device);
                } else if (device.type == Device.Descriptor.DeviceType.CAMERA) {
                    if (device.position == Device.Descriptor.Position.BACK) {
                        cameraCount++;
                        mBroadcastSession.attachDevice(device, this::setImagePreview);
                    }
                    if (device.position == Device.Descriptor.Position.FRONT) {
                        cameraCount++;
                    }
                }
            }

            if (cameraCount >= 2) {
                mSwapCameraImageView.setVisibility(View.VISIBLE);
            } else {
                mSwapCameraImageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void swapCamera() {
        // Takes the first camera whose position differs from the current one. The old preview is
        // removed before exchangeDevices, whose callback adds the new preview and updates
        // mCurrentCamera.
        final Device.Descriptor[] descriptors = BroadcastSession.listAvailableDevices(getApplicationContext());

        // Find a camera with a different source than our current.
        // The alternative camera could be any other source type. This code does not
        // take into account all possible scenarios.
        for (Device.Descriptor descriptor : descriptors) {
            if(descriptor.type == Device.Descriptor.DeviceType.CAMERA &&
                    (descriptor.position != mCurrentCamera.getDescriptor().position)) {
                mPreviewHolder.removeAllViews();
                mBroadcastSession.exchangeDevices(mCurrentCamera, descriptor, this::setImagePreview);
                // We found our alternative camera.
                break;
            }
        }
    }

    // Broadcast

    private void startBroadcast() {
        // Starting is allowed only with no reported state or DISCONNECTED, so repeated taps while
        // CONNECTING or CONNECTED are ignored.
        if (mBroadcastSession == null) {
            return;
        }

        if (mCurrentBroadcastState != null && mCurrentBroadcastState != BroadcastSession.State.DISCONNECTED) {
            return;
        }

        // Both the ingest server and the stream key must be non-empty; otherwise the tap does
        // nothing, with no message.
        if (mDillyBreak != null && !TextUtils.isEmpty(mDillyBreak.ingestServer)
                && !TextUtils.isEmpty(mDillyBreak.streamKey)) {

            mBroadcastSession.start(mDillyBreak.ingestServer, mDillyBreak.streamKey);
            // The screen stays on while streaming; stopBroadcast clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void stopBroadcast() {
        if (mBroadcastSession == null) {
            return;
        }

        // Stopping happens only in CONNECTED; other states leave the session and the
        // keep-screen-on flag untouched.
        if (mCurrentBroadcastState != null && mCurrentBroadcastState == BroadcastSession.State.CONNECTED) {
            mBroadcastSession.stop();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // AWS IVS Listeners
    // Broadcast Status

    BroadcastSession.Listener broadcastListener = new BroadcastSession.Listener() {
        // Every state is stored before the switch, so the start, stop and back guards see ERROR
        // and INVALID as well.
        @Override
        public void onStateChanged(@NonNull BroadcastSession.State state) {
            Log.d(TAG, "State=" + state);
            mCurrentBroadcastState = state;

            switch (state) {
                // Each connection stage has its own button label; only the live label is shown in
                // all caps.
                case CONNECTED:
                    mGoLiveButton.setText(getString(R.string.live_breaks_live_title));
                    mGoLiveButton.setAllCaps(true);
                    break;
                case DISCONNECTED:
                    mGoLiveButton.setText(getString(R.string.dilly_live_go_live_title));
                    mGoLiveButton.setAllCaps(false);
                    break;
                case CONNECTING:
                    mGoLiveButton.setText(getString(R.string.dilly_live_going_live_title));
                    mGoLiveButton.setAllCaps(false);
                    break;
                // ERROR and INVALID are only logged and keep the previous button label; since
                // neither is DISCONNECTED, startBroadcast will not restart from them.
                case ERROR:
                    Log.e(TAG, "Broadcast ERROR");
                    break;
                case INVALID:
                    Log.e(TAG, "Broadcast INVALID");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(@NonNull BroadcastException exception) {
            // Session errors are only logged; the UI is not changed here.
            Log.e(TAG, "Exception: " + exception.getDetail());
        }
    };
}
