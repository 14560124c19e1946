/*
 * Drives the card scanner end to end under Robolectric with no camera. An image file becomes NV21
 * preview frames and a JPEG picture result, and both are pushed through reflection into the
 * CameraView's private callback object, so the app's own detection, capture, file writing and
 * upload run as they would on a device. Each test signs up and opens the scanner, either through
 * the launcher and permission prompt or directly. It then feeds frames until the outline turns
 * green and the capture button enables, delivers the picture and taps the tick. Assertions read
 * the status text, the outline's pixel colours, a fragment's private scan file and the images the
 * backend stored.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brimetra.cardassessor.Activities.CameraPreviewSrc.InstructionsActivity;
import com.brimetra.cardassessor.Activities.CardDetailsActivity;
import com.brimetra.cardassessor.Activities.CardScannerActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.internal.WorkerHandler;
import com.otaliastudios.cameraview.size.Size;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/**
 * The camera is a device this machine lacks: the frames and the picture come from an image file and are handed to
 * the CameraView's callbacks the way its camera engine hands them; everything after that is the app's code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CardScanTest.ShadowYuvImage.class)
public class CardScanTest extends AppTestCase {

    /** Android's YuvImage encodes through a native library the JVM lacks: here NV21 goes to JPEG through a Bitmap. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed, so its width, height and raw NV21 bytes
         * can be read here.
         */
        @RealObject
        private YuvImage real;

        /**
         * Replaces the native encoder: it builds an ARGB pixel for every position, crops to rect,
         * and returns whatever Bitmap.compress returns, so a failed JPEG write reports false.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = real.getWidth(), h = real.getHeight();
            byte[] d = real.getYuvData();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Index of the V byte for this pixel's 2x2 block: the chroma plane starts
                    // after the w*h luma bytes and holds one row of w bytes per two pixel rows,
                    // and x & ~1 rounds x down to even so both pixels of a pair share one V,U
                    // couple; e.g. w=480, x=5, y=3 gives 480*h + 480 + 4.
                    int i = w * h + (y / 2) * w + (x & ~1);
                    // Fixed-point conversion scaled by 256: luma is offset by 16 and chroma by 128
                    // before multiplying, and since a shift binds looser than addition each
                    // channel is (sum + 128) >> 8, rounded to nearest. Luma 235 with neutral
                    // chroma gives l = 65262 and (65262 + 128) >> 8 = 255, white; luma 16 gives 0,
                    // black.
                    int l = 298 * ((d[y * w + x] & 255) - 16), v = (d[i] & 255) - 128, u = (d[i + 1] & 255) - 128;
                    // Low luma or strong chroma can push a channel below 0 or past 255, so each
                    // result is clamped before Color.rgb.
                    px[y * w + x] = Color.rgb(clamp(l + 409 * v + 128 >> 8), clamp(l - 100 * u - 208 * v + 128 >> 8), clamp(l + 516 * u + 128 >> 8));
                }
            Bitmap bitmap = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            // The whole frame is converted first and only then cut to rect, so the crop
            // coordinates are in frame pixels.
            return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /**
     * Pins a channel to 0..255; both the decoder above and the encoder nv21 below depend on it.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Full path from the launcher: both sides are scanned from the same image, and the card the
     * details screen receives must name stored images for its front and back.
     */
    @Test
    public void scanFromHomeUploadsBothSidesAndOpensDetails() throws Exception {
        signUp(EMAIL, PASSWORD);
        CardScannerActivity scanner = openScannerFromLauncher();

        Card card = scanBothSides(scanner, "card.jpg");

        // card.front is the key under which the backend stored the uploaded front image.
        Bitmap front = download(card.front);
        // Perspective-corrected: the card upright with its 100 px margin, smaller than the 480x640 frame.
        assertTrue(front.getWidth() < 480 && front.getHeight() < 640 && front.getHeight() > front.getWidth());
        // The back only has to decode; its shape is not checked.
        assertNotNull(download(card.back));
    }

    /**
     * Frames with no card must leave capture off with no outline drawn, while a card that is found
     * but underexposed is outlined red rather than green.
     */
    @Test
    public void blankOrDarkFramesKeepCaptureOff() throws Exception {
        signUp(EMAIL, PASSWORD);
        CardScannerActivity scanner = openScanner();
        TextView status = scanner.findViewById(R.id.imagescanner_status_textview);
        View captureButton = scanner.findViewById(R.id.imagescanner_imageview_camera);

        feedFrames(scanner, image("blank.jpg"));
        waitFor(() -> status.getText().toString().startsWith("No rectangle detected"));
        assertFalse(captureButton.isEnabled());
        assertEquals(0, outlinePixels(scanner, Color.GREEN));
        assertEquals(0, outlinePixels(scanner, Color.RED));

        // The card in a dim room: found, but too dark even once cropped to the card, so its outline is red.
        Bitmap dim = image("card.jpg").copy(Bitmap.Config.ARGB_8888, true);
        // Each channel is divided by five with integer division, e.g. (200, 150, 90) becomes (40,
        // 30, 18); Color.rgb keeps the pixel opaque.
        for (int y = 0; y < dim.getHeight(); y++)
            for (int x = 0; x < dim.getWidth(); x++) {
                int p = dim.getPixel(x, y);
                dim.setPixel(x, y, Color.rgb(Color.red(p) / 5, Color.green(p) / 5, Color.blue(p) / 5));
            }
        feedFrames(scanner, dim);
        waitFor(() -> status.getText().toString().contains("Image is too dark"));
        // The dim card must be detected, so the earlier no-rectangle message has to be replaced
        // rather than kept.
        assertFalse(status.getText().toString().contains("No rectangle detected"));
        assertFalse(captureButton.isEnabled());
        assertTrue(outlinePixels(scanner, Color.RED) > 0);
    }

    /**
     * Once the front is taken the scanner swaps in a new fragment for the back, and that fragment
     * must start with no written scan file.
     */
    @Test
    public void backSideStartsAFreshCapture() throws Exception {
        signUp(EMAIL, PASSWORD);
        CardScannerActivity scanner = openScanner();
        // Kept to compare identity once the back side shows; fragment 0 is also where
        // scanFileSaved looks.
        Object front = scanner.getSupportFragmentManager().getFragments().get(0);
        capture(scanner, "card.jpg");
        waitFor(() -> "Capture Back of Card".equals(((TextView) scanner.findViewById(R.id.imagescanner_textview)).getText().toString()));
        assertNotSame(front, scanner.getSupportFragmentManager().getFragments().get(0));
        assertFalse(scanFileSaved(scanner));
    }

    @Test
    public void tickTappedBeforeThePictureIsWrittenWaitsForIt() throws Exception {
        signUp(EMAIL, PASSWORD);
        CardScannerActivity scanner = openScanner();
        View captureButton = scanner.findViewById(R.id.imagescanner_imageview_camera), tick = scanner.findViewById(R.id.card_scanner_imageview_tick_icon);
        feedFrames(scanner, image("card.jpg"));
        waitFor(captureButton::isEnabled);
        captureButton.performClick();
        takePicture(scanner, "card.jpg");
        // The camera's worker is kept busy after decoding the picture, before it writes the file: the main thread
        // queues the wait behind the decoding, ahead of the decoded picture's own turn there.
        CountDownLatch busy = new CountDownLatch(1);
        // Posting from the main thread rather than the test thread fixes where the blocking task
        // joins the worker's queue; the worker then sits on the latch until countDown below.
        new Handler(Looper.getMainLooper()).post(() -> WorkerHandler.get().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // An interrupt on the worker thread surfaces there as an unchecked exception
                // instead of quietly releasing the worker.
                throw new IllegalStateException(e);
            }
        }));
        waitFor(() -> tick.getVisibility() == View.VISIBLE);
        // This tap lands while the worker is still held on the latch, so the picture is not yet on
        // disk.
        tick.performClick();
        busy.countDown();
        waitFor(() -> scanFileSaved(scanner));
        // A second of main-looper time lets any delayed dialog that the early tap might trigger
        // appear before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(dialogMessage());
        // The file now exists, so this tap must move the scanner on to the back side.
        tick.performClick();
        waitFor(() -> "Capture Back of Card".equals(text(scanner, R.id.imagescanner_textview)));
    }

    @Test
    public void failedUploadIsReported() throws Exception {
        signUp(EMAIL, PASSWORD);
        CardScannerActivity scanner = openScanner();
        BackendServer.stop();
        capture(scanner, "card.jpg");
        waitFor(() -> "Something went wrong, please try again later.".equals(dialogMessage()));
    }

    // ---- the route to the scanner ----

    /** Launcher, sign-in, Home's add-card route, the instructions and the camera permission. */
    private static CardScannerActivity openScannerFromLauncher() {
        HomeActivity home = homeFromLauncher();
        waitFor(() -> home.findViewById(R.id.graded_cards_button_upload_new_card) != null);
        home.findViewById(R.id.graded_cards_button_upload_new_card).performClick();

        InstructionsActivity instructions = next(InstructionsActivity.class);
        instructions.findViewById(R.id.btn_continue).performClick();
        // Robolectric records a permission request as a started activity whose extras list the
        // names asked for; the first one must be the camera.
        Intent ask = shadowOf(application()).getNextStartedActivity();
        assertEquals(Manifest.permission.CAMERA, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The shadow grants permissions but never calls back, so the result the system would
        // deliver is handed to the activity directly.
        instructions.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        return scannerReady(next(CardScannerActivity.class));
    }

    /** Behind sign-in, with the camera permission held (cameraview also asks for the microphone). */
    private static CardScannerActivity openScanner() {
        // Granting beforehand lets the scanner start without any permission request.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return scannerReady(Robolectric.buildActivity(CardScannerActivity.class).setup().get());
    }

    private static CardScannerActivity scannerReady(CardScannerActivity scanner) {
        // Every later lookup of the preview goes through this id, so the scanner is not returned
        // until that view exists.
        waitFor(() -> scanner.findViewById(R.id.camera_preview) != null);
        return scanner;
    }

    /** Scans the front and then the back from the image; returns the card the details screen opens with. */
    private static Card scanBothSides(CardScannerActivity scanner, String image) throws Exception {
        TextView side = scanner.findViewById(R.id.imagescanner_textview);
        // A new scan always starts on the front.
        assertEquals("Capture Front of Card", side.getText().toString());
        capture(scanner, image);
        // The label is looked up again rather than reusing side, since the scanner replaces its
        // fragment when moving to the back.
        waitFor(() -> "Capture Back of Card".equals(((TextView) scanner.findViewById(R.id.imagescanner_textview)).getText().toString()));
        capture(scanner, image);
        // The card travels as a serializable extra, and its front and back fields are the stored
        // image keys that download reads.
        return (Card) waitForStarted(CardDetailsActivity.class).getSerializableExtra(CardDetailsActivity.CARD_DETAILS_KEY);
    }

    /** Frames until the outline is green and capture is on, then the picture, then the tick. */
    private static void capture(CardScannerActivity scanner, String image) throws Exception {
        View captureButton = scanner.findViewById(R.id.imagescanner_imageview_camera);
        TextView status = scanner.findViewById(R.id.imagescanner_status_textview);
        feedFrames(scanner, image(image));
        waitFor(captureButton::isEnabled);
        // A green outline comes with an empty status line; any message there means the frame was
        // not accepted.
        assertEquals("", status.getText().toString());
        assertTrue(outlinePixels(scanner, Color.GREEN) > 0);

        // The picture is dispatched only after the press, the order in which a camera answers a
        // capture request.
        captureButton.performClick();
        takePicture(scanner, image);
        View tick = scanner.findViewById(R.id.card_scanner_imageview_tick_icon);
        // Both conditions are needed because the tick can show before the file is written, which
        // the tick-early test relies on.
        waitFor(() -> tick.getVisibility() == View.VISIBLE && scanFileSaved(scanner));
        tick.performClick();
    }

    // ---- the camera's part, fed from an image file ----

    private static Bitmap image(String name) {
        // Frames and picture for one call are decoded from the same named file, so they always
        // show the same scene.
        byte[] b = testImage(name);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** The preview frame format cameraview delivers by default: NV21. */
    private static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Luma takes w*h bytes and the interleaved V,U plane another w*h/2, e.g. 480x640 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x], r = p >> 16 & 255, g = p >> 8 & 255, bl = p & 255;
                // Fixed-point RGB to luma with 8 fraction bits, offset into 16..235: white
                // (255,255,255) gives (56100 + 128) >> 8 = 219, plus 16 is 235.
                out[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16);
                // Chroma is taken once per 2x2 block, from its top-left pixel, in the V-then-U
                // order ShadowYuvImage reads back; for white both come out as 128.
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp((112 * r - 94 * g - 18 * bl + 128 >> 8) + 128);
                    out[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128);
                }
            }
        return out;
    }

    /** Hands the frame or picture to the CameraView as its camera engine does. */
    private static void dispatch(Activity scanner, String method, Class<?> type, Object arg) throws ReflectiveOperationException {
        // The CameraView keeps its engine-facing callbacks in a private field; calling them lets a
        // frame enter exactly where the engine would pass it.
        Field f = CameraView.class.getDeclaredField("mCameraCallbacks");
        f.setAccessible(true);
        Object callbacks = f.get(scanner.findViewById(R.id.camera_preview));
        // getMethod finds the public dispatch method, and setAccessible lets the call succeed even
        // when the declaring class is not public.
        Method m = callbacks.getClass().getMethod(method, type);
        m.setAccessible(true);
        m.invoke(callbacks, arg);
    }

    private static void feedFrames(Activity scanner, Bitmap b) throws Exception {
        // A pool of two buffers with no release callback; the loop below takes exactly two frames
        // from it.
        ByteBufferFrameManager frames = new ByteBufferFrameManager(2, null);
        // The frame size is the bitmap's, so the NV21 bytes line up with a w by h preview.
        frames.setUp(ImageFormat.NV21, new Size(b.getWidth(), b.getHeight()), new Angles());
        for (int i = 0; i < 2; i++) {
            // Each frame is stamped with the current time and followed by a 300 ms pause before
            // the next.
            dispatch(scanner, "dispatchFrame", Frame.class, frames.getFrame(nv21(b), System.currentTimeMillis()));
            Thread.sleep(300);
        }
    }

    private static void takePicture(Activity scanner, String name) throws Exception {
        Bitmap b = image(name);
        // The Stub constructor is opened with setAccessible; the stub is the mutable holder whose
        // fields a picture result carries.
        Constructor<PictureResult.Stub> c = PictureResult.Stub.class.getDeclaredConstructor();
        c.setAccessible(true);
        PictureResult.Stub stub = c.newInstance();
        // The file bytes are already JPEG and go in unchanged, while size comes from decoding
        // them, so the two agree.
        stub.data = testImage(name);
        stub.size = new Size(b.getWidth(), b.getHeight());
        stub.format = PictureFormat.JPEG;
        stub.facing = Facing.BACK;
        dispatch(scanner, "dispatchOnPictureTaken", PictureResult.Stub.class, stub);
    }

    private static boolean scanFileSaved(CardScannerActivity scanner) {
        try {
            // Only fragment 0, the one showing the current side, is checked.
            Object fragment = scanner.getSupportFragmentManager().getFragments().get(0);
            Field f = fragment.getClass().getDeclaredField("mScanFile");
            f.setAccessible(true);
            // True only when the field is set and the file exists on disk; a path assigned before
            // the write still reads false.
            return f.get(fragment) != null && ((File) f.get(fragment)).exists();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so this can sit inside waitFor conditions
            // without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Pixels of the given colour in the drawn outline. */
    private static int outlinePixels(Activity scanner, int color) {
        View v = scanner.findViewById(R.id.imagescanner_draw_view);
        // The view is drawn into an offscreen bitmap of its own size, so it must already be laid
        // out; a zero size would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    private static Bitmap download(String key) {
        // BitmapFactory yields null when the stored bytes are not a readable image.
        byte[] b = mediaFile(key);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
