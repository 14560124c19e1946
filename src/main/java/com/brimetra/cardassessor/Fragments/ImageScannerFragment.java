/*
 * Runs a live card-capture screen: a camera preview whose frames are checked on worker threads for
 * a card outline, darkness and blur, with the capture button enabled and the outline drawn green
 * only when a frame passes every check. A taken picture is perspective-corrected, shown for review
 * and written to a JPEG file in the app's files directory, and mScanFile then refers to that file.
 * Confirming with the tick uploads the file to Amplify storage under a front or back folder. The
 * stored key then goes to the card service through CardController, and the outcome is reported to
 * the host's IFragmentInteractionListener. Retake reopens the camera and restores the preview
 * layout, and the host CardScannerActivity decides whether the front or the back side is being
 * captured.
 */
package com.brimetra.cardassessor.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amplifyframework.core.Amplify;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brimetra.cardassessor.Activities.CameraPreviewSrc.CustomClickListener;
import com.brimetra.cardassessor.Activities.CardScannerActivity;
import com.brimetra.cardassessor.CustomUIViews.DrawView;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.Enums.CardScannerViewType;
import com.brimetra.cardassessor.Model.RequestModel.CardAddUpdateRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.ICardUploadImageView;
import com.brimetra.cardassessor.Presenter.Views.IFragmentInteractionListener;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.AppEvents;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.EventTracker;
import com.brimetra.cardassessor.Utils.ImageUtils;
import com.brimetra.cardassessor.Utils.OpenCVUtils;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.GsonBuilder;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.internal.WorkerHandler;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.MatOfPoint2f;

/**
 * Implements IFragmentInteractionListener itself, but upload results are forwarded to mListener,
 * the listener taken from the host in onAttach.
 */
public class ImageScannerFragment extends Fragment implements IFragmentInteractionListener {

    private TextView mStatusTextView;
    /**
     * Static, so every instance shares it: the click and camera listeners are attached only while
     * it is true, initUI clears it, and each finished picture sets it back.
     */
    public static boolean isFirst = true;
    private Context mContext;
    private ImageView mCameraImageView, mGalleryImageView, mRetakeImageView, mCardImageView, mTickImageView;
    private TextView mImageScannerTextView;
    /**
     * Set only in onAttach; stays null when the host does not implement the interface.
     */
    private IFragmentInteractionListener mListener;
    private CameraView mCameraView;
    /**
     * Written by the file-write callback and read by the tick handler and the upload code on other
     * threads; volatile makes the latest assignment visible to them. Null means no file of the
     * current capture has been written yet.
     */
    private volatile File mScanFile;
    private ProgressDialog mProgressDialog;
    private FrameLayout mMainSurfaceFrameLayout;
    private DrawView mDrawView;
    private Space mSpace;
    private CardView mLyImageView;

    /**
     * Padding passed to perspective correction for taken pictures; live frames use 0 instead.
     */
    private static final int CROP_PADDING = 100;

    private static final String TAG = ImageScannerFragment.class.getSimpleName();
    /**
     * Gates both frame analysis and picture handling: until OpenCV reports success, frames are
     * skipped and taken pictures are ignored.
     */
    private boolean openCVLoaded = false;
    /**
     * Rolling window of recent outline detections, shared by the frame-processing threads and only
     * touched inside a block synchronized on the list itself.
     */
    private List<MatOfPoint2f> rectangles = new ArrayList<>();
    private BaseLoaderCallback mOpenCVCallBack;

    public static ImageScannerFragment newInstance() {
        return new ImageScannerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI runs here, before onViewCreated, so the view fields already exist when
        // initFrameProcessor disables the capture button.
        View view = inflater.inflate(R.layout.fragment_image_scanner, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // OpenCV loading starts before frames flow; frames that arrive before it succeeds return
        // at the openCVLoaded check.
        initOpenCV();
        CameraView camera = view.findViewById(R.id.camera_preview);
        camera.setPlaySounds(false);
        // Binding to the view lifecycle owner lets the library open and close the camera as the
        // view resumes, pauses and is destroyed.
        camera.setLifecycleOwner(getViewLifecycleOwner());
        camera.setMode(Mode.PICTURE);
        // Two executor threads analyse frames in parallel with up to three frames pooled, so two
        // frames can be in analysis at once and the outline window they share is locked.
        camera.setFrameProcessingExecutors(2);
        camera.setFrameProcessingPoolSize(3);
        initFrameProcessor(camera);
    }

    private void initUI(View view) {

        mContext = getContext();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(false);
        mTickImageView = view.findViewById(R.id.card_scanner_imageview_tick_icon);
        ImageView closeImageView = view.findViewById(R.id.card_scanner_imageview_close_icon);
        mLyImageView = view.findViewById(R.id.ly_image);
        mRetakeImageView = view.findViewById(R.id.imagescanner_imageview_retake);
        mCameraView = view.findViewById(R.id.camera_preview);
        mMainSurfaceFrameLayout = view.findViewById(R.id.frame_surface_main);
        mCardImageView = view.findViewById(R.id.imagescanner_imageview_card);
        TextView titleTextView = view.findViewById(R.id.imagescanner_textview_title);
        mImageScannerTextView = view.findViewById(R.id.imagescanner_textview);
        mCameraImageView = view.findViewById(R.id.imagescanner_imageview_camera);
        mGalleryImageView = view.findViewById(R.id.imagescanner_imageview_gallery);
        mSpace = view.findViewById(R.id.space);
        mStatusTextView = view.findViewById(R.id.imagescanner_status_textview);
        mDrawView = view.findViewById(R.id.imagescanner_draw_view);

        TextView greenBox = view.findViewById(R.id.imagescanner_textview_greenbox_title);

        String text = greenBox.getText().toString();
        // The word GREEN in the layout text is recoloured and bolded; the end index is its start
        // plus the five letters of the word.
        int green = text.indexOf("GREEN");

        greenBox.setText(CommonUtils.constructSpannableMultiColorBoldFontString(text,
                green,
                text.indexOf("GREEN") + 5,
                ContextCompat.getColor(getActivity(), R.color.green5)));

        // The prompt for front or back comes from the host; any other host keeps the layout's
        // default texts.
        if (getActivity() instanceof CardScannerActivity) {
            if (((CardScannerActivity) getActivity()).isFirstImage()) {
                mImageScannerTextView.setText(getString(R.string.capture_front_of_card));
            } else {
                mImageScannerTextView.setText(R.string.capture_back_of_card);
            }
            titleTextView.setText(getString(R.string.place_card_on_a_solid_well_lit_surface_n_and_align_the_edges_within_rectangle));
        }

        // Starting state: capture button shown; retake, tick and spacer hidden until a picture is
        // taken.
        mCameraImageView.setVisibility(View.VISIBLE);
        mRetakeImageView.setVisibility(View.GONE);
        mTickImageView.setVisibility(View.GONE);
        mSpace.setVisibility(View.GONE);

        if (isFirst) {
            isFirst = false;
            // Retake restores the live preview: it reopens the camera, shows the outline and
            // status overlays and the capture button, and hides the captured image and review
            // controls.
            mRetakeImageView.setOnClickListener(v -> {
                mCameraView.open();
                mDrawView.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mCameraImageView.setVisibility(View.VISIBLE);
                mTickImageView.setVisibility(View.GONE);
                mSpace.setVisibility(View.GONE);
                mRetakeImageView.setVisibility(View.GONE);
                mLyImageView.setVisibility(View.GONE);
                mMainSurfaceFrameLayout.setVisibility(View.VISIBLE);
            });
            mTickImageView.setOnClickListener(new CustomClickListener() {
                @Override
                public void performClick(View view) {
                    // The tick only acts once a captured image is on show and its file is written.
                    if (mLyImageView.getVisibility() == View.VISIBLE && mScanFile != null) {

                        // The side is told from the prompt text, so the literal below matches the
                        // back-of-card prompt shown by initUI.
                        String cardScannerText = mImageScannerTextView.getText().toString();

                        if (!cardScannerText.isEmpty() && cardScannerText.equals("Capture Back of Card")) {

                            FragmentActivity activity = getActivity();
                            if (activity instanceof CardScannerActivity) {
                                // For the back side the host check runs first, and a true result
                                // stops here without uploading; the front side uploads directly.
                                if (((CardScannerActivity) activity).verifyCardDetailsAndOpenCardDetailsActivity()) {
                                    return;
                                }
                                uploadS3ImageFile();
                            }
                        } else {
                            uploadS3ImageFile();
                        }
                    }
                }
            });

            closeImageView.setOnClickListener(v -> {
                // Back navigation goes through the activity only while it exists and is not
                // finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().onBackPressed();
                }
            });

            mCameraImageView.setOnClickListener(new CustomClickListener() {
                @Override
                public void performClick(View view) {
                    // Pictures are taken only while the preview surface is showing, not during
                    // review.
                    if (mMainSurfaceFrameLayout.getVisibility() == View.VISIBLE) {
                        mCameraView.takePicture();
                    }
                }
            });

            // Pass-through selector that keeps every size; the setPictureSize call below installs
            // a new selector in its place.
            mCameraView.setPictureSize(new SizeSelector() {
                @NonNull
                @Override
                public List<Size> select(@NonNull List<Size> source) {
                    return source;
                }
            });

            SizeSelector width = SizeSelectors.minWidth(1920);
            SizeSelector height = SizeSelectors.minHeight(2560);
            SizeSelector dimensions = SizeSelectors.and(width, height);
            SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(3, 4), 0);
            // or() uses the first selector that yields any size: 3:4 sizes at least 1920 wide and
            // 2560 high, else any exact 3:4 size (tolerance 0), else the biggest size. A camera
            // whose 3:4 sizes stop at 1536x2048 gets those through the second rule.
            SizeSelector result = SizeSelectors.or(
                    SizeSelectors.and(ratio, dimensions),
                    ratio,
                    SizeSelectors.biggest()
            );

            mCameraView.setPictureSize(result);
            mCameraView.addCameraListener(new CameraListener() {
                @Override
                public void onPictureTaken(@NonNull PictureResult result) {
                    super.onPictureTaken(result);
                    // Before OpenCV is ready a taken picture is dropped and the preview stays as
                    // it is.
                    if (!openCVLoaded) {
                        return;
                    }
                    if (mMainSurfaceFrameLayout.getVisibility() == View.VISIBLE) {
                        mDrawView.setVisibility(View.GONE);

                        // The analytics event depends on which side the host is collecting.
                        if (((CardScannerActivity) getActivity()).isFirstImage()) {
                            EventTracker.track(AppEvents.CAPTURE_IMAGES_FRONT, mContext);
                        } else {
                            EventTracker.track(AppEvents.CAPTURE_IMAGES_BACK, mContext);
                        }

                        result.toBitmap(bitmap -> {
                            // Sets the static flag back so the next view created by initUI
                            // attaches its listeners again.
                            isFirst = true;
                            // Closing the camera stops the preview and frames while the result is
                            // reviewed; retake opens it again.
                            mCameraView.close();
                            // correctPerspective crops to the detected card with 100 px padding;
                            // on a null result the uncropped picture is shown and saved instead.
                            Bitmap transformedBitmap = ImageUtils.correctPerspective(bitmap, CROP_PADDING);
                            // Until this picture's file is written there is none to upload, not
                            // even an earlier capture's.
                            mScanFile = null;
                            if (transformedBitmap != null) {
                                mCardImageView.setImageBitmap(transformedBitmap);
                                // Saving runs on a worker thread. mScanFile is only assigned when
                                // the write callback fires, and the tick waits for it.
                                WorkerHandler.execute(() -> saveAndUpload(transformedBitmap));
                            } else {
                                mCardImageView.setImageBitmap(bitmap);
                                WorkerHandler.execute(() -> saveAndUpload(bitmap));
                            }
                            // Switches to review: hides status, capture and preview, shows the
                            // image, tick, spacer and retake, clears the outline and re-enables
                            // the gallery button.
                            mStatusTextView.setVisibility(View.GONE);
                            mCameraImageView.setVisibility(View.GONE);
                            mTickImageView.setVisibility(View.VISIBLE);
                            mSpace.setVisibility(View.VISIBLE);
                            mRetakeImageView.setVisibility(View.VISIBLE);
                            mLyImageView.setVisibility(View.VISIBLE);
                            mMainSurfaceFrameLayout.setVisibility(View.GONE);
                            mDrawView.setPath(new Path());
                            mDrawView.invalidate();

                            updateUI(true);
                        });
                    }
                }
            });
        }
    }

    private void initFrameProcessor(final CameraView camera) {

        // Capture stays disabled and dimmed (alpha 50 of 255) until a frame passes every check.
        mCameraImageView.setEnabled(false);
        mCameraImageView.setImageAlpha(50);

        camera.addFrameProcessor(frame -> {
            if (!openCVLoaded) {
                return;
            }
            // Each frame goes from YUV to JPEG at quality 100 to a Bitmap so OpenCVUtils and
            // CommonUtils can work on an ordinary Bitmap; the cast takes the frame data as a byte
            // array.
            YuvImage yuv = new YuvImage((byte[]) frame.getData(), frame.getFormat(), frame.getSize().getWidth(),
                    frame.getSize().getHeight(), null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, frame.getSize().getWidth(), frame.getSize().getHeight())
                    , 100, out);
            byte[] imageBytes = out.toByteArray();

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // rotate bitmap matrix...

            Matrix matrix = new Matrix();
            // The rotation to the view turns the sensor-oriented frame upright; it is applied
            // after the scaling below.
            matrix.postRotate(frame.getRotationToView());

            // Width is scaled to the view height and height keeps the frame ratio. A 640x480 frame
            // in a view 1920 high gives ratio 0.75, scales to 1920x1440, and a 90-degree rotation
            // makes it 1440x1920, matching the view height.
            float aspectRatioHW = (float) bitmap.getHeight() / bitmap.getWidth();
            // scale bitmap...
            bitmap = Bitmap.createScaledBitmap(bitmap, camera.getHeight(), (int) (camera.getHeight() * aspectRatioHW), true);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Keeps a rolling window of at most the two latest detections. A detected frame
            // appends and drops the oldest past two. A missed frame drops the oldest, so two
            // misses in a row empty the window.
            // Both executor threads use the window, so it is changed and read under its lock.
            MatOfPoint2f rectangle = OpenCVUtils.getPoint(bitmap);
            synchronized (rectangles) {
                if (rectangle != null) {
                    rectangles.add(rectangle);
                    if (rectangles.size() > 2) {
                        rectangles.remove(0);
                    }
                } else if (rectangles.size() > 0) {
                    rectangles.remove(0);
                }
                // The largest outline in the window is used, so after two detections in a row one
                // missed frame still yields an outline; a second miss empties the window and gives
                // null.
                rectangle = OpenCVUtils.getLargestRectangle(rectangles);
            }

            // A null outline starts the message, so capture stays disabled whatever the dark and
            // blur checks find.
            boolean isValidRectangle = Objects.nonNull(rectangle);
            StringBuilder msg = new StringBuilder();
            // Status lines are joined with the platform line separator; an empty message means the
            // frame passed.
            String lineBreak = System.getProperty("line.separator");

            if (!isValidRectangle) {
                msg.append("No rectangle detected");
                msg.append(lineBreak);
                msg.append("Place it on different background and try again!");
            }

            boolean isDarkBitmap = false;
            if (CommonUtils.isDarkBitmap(bitmap)) {
                isDarkBitmap = true;
            }

            boolean isBlurredBitmap = false;
            if (OpenCVUtils.detectBlurry(bitmap)) {
                isBlurredBitmap = true;
            }

            // When the whole frame looks dark or blurry but an outline exists, the failed checks
            // are rerun on the unpadded perspective crop so only the card area decides; a null
            // crop falls back to the whole frame. A check that passed on the whole frame is not
            // rerun.
            if ((isDarkBitmap || isBlurredBitmap) && (isValidRectangle)) {

                // crop image...

                Bitmap transformedBitmap = ImageUtils.correctPerspective(bitmap, 0);
                if (transformedBitmap == null)
                    transformedBitmap = bitmap;

                // check for bitmap quality...

                if (isDarkBitmap) {
                    isDarkBitmap = CommonUtils.isDarkBitmap(transformedBitmap);
                }

                if (isBlurredBitmap) {
                    isBlurredBitmap = OpenCVUtils.detectBlurry(transformedBitmap);
                }
            }

            // Each flag still set after the rerun adds its own line to the message.
            if (isDarkBitmap) {
                msg.append(lineBreak);
                msg.append("Image is too dark");
            }

            if (isBlurredBitmap) {
                msg.append(lineBreak);
                msg.append("Image is blurry");
            }

            // Frames come on the executor threads; the views are updated on the main thread.
            final MatOfPoint2f outline = rectangle;
            final Bitmap frameBitmap = bitmap;
            camera.post(() -> {
                // Passing frame: capture enabled and the outline drawn green, scaled by view width
                // over frame width.
                if (msg.toString().isEmpty()) {
                    mCameraImageView.setEnabled(true);
                    mCameraImageView.setImageAlpha(255);
                    camera.getPreview();
                    float ratio = (float) camera.getWidth() / frameBitmap.getWidth();
                    Path path = OpenCVUtils.getPathFrom(outline, 0.0f, ratio);
                    mDrawView.setColor(Color.GREEN);
                    mDrawView.setPath(path);
                    mDrawView.invalidate();
                } else {
                    // Failing frame: capture disabled, the outline drawn red and scaled by view
                    // height over frame height, or cleared when there is none.
                    mCameraImageView.setEnabled(false);
                    mCameraImageView.setImageAlpha(50);
                    if (isValidRectangle) {
                        float ratio = (float) camera.getHeight() / frameBitmap.getHeight();
                        Path path = OpenCVUtils.getPathFrom(outline, 0.0f, ratio);
                        mDrawView.setColor(Color.RED);
                        mDrawView.setPath(path);
                        mDrawView.invalidate();
                    } else {
                        mDrawView.setPath(new Path());
                        mDrawView.invalidate();
                    }
                }

                // An empty message clears the status text.
                mStatusTextView.setText(msg.toString());
            });
        });
    }

    /**
     * Registers lightSensorListener at the normal rate only when the device has a light sensor;
     * without one nothing is registered.
     */
    private void initLightSensor() {
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (lightSensor != null) {
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Logs the first value of each light reading, which Android gives in lux, and ignores accuracy
     * changes.
     */
    private final SensorEventListener lightSensorListener = new SensorEventListener() {
        public static final String LOG_TAG = "MPAndroidChart";

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                float lux = event.values[0];
                Log.i(LOG_TAG, "LIGHT: " + event.values[0]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Only compresses to JPEG at quality 100 and writes a millisecond-named file in the app's
     * files directory; uploading starts later from the tick. mScanFile is set in the write
     * callback, so it stays null until the write completes.
     */
    private void saveAndUpload(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] jpegBytes = out.toByteArray();
        CameraUtils.writeToFile(jpegBytes, new File(mContext.getFilesDir(), System.currentTimeMillis() + ".jpg"), file -> {
            mScanFile = file;
        });
    }

    private void initOpenCV() {
        // initDebug loads the OpenCV library bundled with the app; on success the callback
        // receives SUCCESS, which sets openCVLoaded, and the flag is also set here.
        if (getOpenCVCallBack() != null) {
            if (OpenCVLoader.initDebug()) {
                getOpenCVCallBack().onManagerConnected(LoaderCallbackInterface.SUCCESS);
                openCVLoaded = true;
            }
        } else {
            // Asks the OpenCV Manager service to load version 3.1.0 asynchronously and report to
            // the callback.
            OpenCVLoader.initAsync("3.1.0", getContext(), getOpenCVCallBack());
        }
    }

    /**
     * Synchronized lazy creation keeps one callback instance. SUCCESS sets openCVLoaded; any other
     * status shows the unsupported-feature dialog and then hands the status to the base class.
     */
    private synchronized BaseLoaderCallback getOpenCVCallBack() {
        if (mOpenCVCallBack == null) {
            mOpenCVCallBack = new BaseLoaderCallback(getContext()) {
                @Override
                public void onManagerConnected(int status) {
                    switch (status) {
                        case LoaderCallbackInterface.SUCCESS:
                            openCVLoaded = true;
                            Log.i(TAG, "OpenCV Loaded Sucessfully");
                            break;
                        default:
                            showOpenCVLoadFailedDialog();
                            super.onManagerConnected(status);
                            break;
                    }
                }
            };
        }
        return mOpenCVCallBack;
    }

    /**
     * Shows or dismisses only when the state changes, so repeated calls with the same value do
     * nothing; a null dialog, before initUI has run, is ignored.
     */
    public void showLoadingProgress(boolean enable) {
        if (mProgressDialog == null) {
            return;
        }

        if (mProgressDialog.isShowing() && !enable) {
            mProgressDialog.dismiss();
        } else if (!mProgressDialog.isShowing() && enable) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is set here too, so it is available before the view is created.
        mContext = context;
        if (context instanceof IFragmentInteractionListener) {
            mListener = (IFragmentInteractionListener) context;
        }
    }

    /**
     * Hides the progress dialog and lets CardScannerActivity show its bad-image dialog; does
     * nothing once the activity is gone or finishing.
     */
    public void showBadErrorImageDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showLoadingProgress(false);
            Activity activity = getActivity();
            if (activity instanceof CardScannerActivity) {
                ((CardScannerActivity) activity).showBadErrorImageDialog();
            }
        }
    }

    /**
     * Shown when OpenCV reports a failed load; confirming the dialog goes back out of the screen.
     */
    public void showOpenCVLoadFailedDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showLoadingProgress(false);
            Activity activity = getActivity();
            if (activity instanceof CardScannerActivity) {
                AppAlertDialog.showErrorDialog(getActivity(), getString(R.string.It_seems_that_this_feature_is_not_supported_on_current_device), new AlertDialogClickListener() {
                    @Override
                    public void onClickListener() {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    public Card getCardDetails() {
        return null;
    }

    @Override
    public String getCardID() {
        return null;
    }

    @Override
    public void onUpdateCardSuccess(CardResponseInfo cardResponseInfo) {

    }

    @Override
    public void onUpdateCardError(int statusCode, String errorMessage) {
        // On an update error the preview surface is shown again.
        mMainSurfaceFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Callback pair for image loading, with no arguments.
     */
    public interface ImageLoadListener {
        public void onSuccess();

        public void onError();
    }

    private void updateUI(boolean enable) {
        // The flag only toggles the gallery button.
        mGalleryImageView.setEnabled(enable);
    }

    private void uploadS3ImageFile() {
        // Returns without any feedback when the activity is gone or there is no internet;
        // otherwise the gallery is disabled and progress shown until a result arrives.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // check if internet is available...

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        // disable gallery...

        updateUI(false);

        showLoadingProgress(true);

        // upload card image...

        boolean isFrontImage = ((CardScannerActivity) getActivity()).isFirstImage();
        // The storage folder depends on the side being captured.
        String folder = (isFrontImage) ? "cardFront" : "cardBack";

        // set image name...
        String userLoginInfo = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        // The user id comes from the JSON stored in preferences under USER_ID_KEY, parsed with
        // Gson into UserResponseInfo.
        UserResponseInfo userResponseInfo = new GsonBuilder().create().fromJson(userLoginInfo
                , UserResponseInfo.class);

        // The key is the folder, a separator, the user id, an underscore, the current millis and
        // .png, so repeated uploads for the same side get distinct keys.
        String imageFileName = userResponseInfo.id + "_" + Calendar.getInstance().getTimeInMillis() + ".png";
        // upload image file...

        Amplify.Storage.uploadFile(
                folder + File.separator + imageFileName,
                mScanFile,
                result -> {
                    Log.i(TAG, "uploadS3ImageFile() Successfully uploaded: " + result.getKey());
                    // On success the stored key goes on to the card service.
                    uploadCardImageTask(result.getKey());
                },
                // Amplify calls back off the main thread, so the failure goes on to it to touch
                // the views.
                storageFailure -> mMainSurfaceFrameLayout.post(() -> {
                    Log.e(TAG, "uploadS3ImageFile() Upload failed", storageFailure);
                    showLoadingProgress(false);
                    mMainSurfaceFrameLayout.setVisibility(View.VISIBLE);
                    updateUI(true);
                    if (mListener != null) {
                        mListener.onUpdateCardError(500, "Something went wrong, please try again later.");
                    }
                })
        );
    }

    /**
     * Sends the storage key to the card service. For the front it uses add-front when there is no
     * card id, no card details or an empty front, else update-front with the id; for the back it
     * uses add-update-back with the id. With a host other than CardScannerActivity the url stays
     * null and no request is made.
     */
    private void uploadCardImageTask(String cardImageFile) {
        CardAddUpdateRequestInfo requestInfo = new CardAddUpdateRequestInfo();
        String cardId = mListener.getCardID();

        final boolean isFrontImage;
        final String url;
        if (getActivity() instanceof CardScannerActivity) {
            isFrontImage = ((CardScannerActivity) getActivity()).isFirstImage();
            if (isFrontImage) {
                url = (cardId == null || mListener.getCardDetails() == null || TextUtils.isEmpty(mListener.getCardDetails().front))
                        ? "https://api.cardapp.example/sports-card/v1/add-front"
                        : "https://api.cardapp.example/sports-card/v1/update-front/" + cardId;
                requestInfo.cardFront = cardImageFile;
            } else {
                url = "https://api.cardapp.example/sports-card/v1/add-update-back/" + cardId;
                requestInfo.cardBack = cardImageFile;
            }
        } else {
            isFrontImage = false;
            url = null;
        }

        if (url != null) {
            CardController.getInstance().executeUploadCardImage(TAG, url, requestInfo, new ICardUploadImageView() {
                @Override
                public void onUploadError(int statusCode, String errorMsg) {
                    // Error: hide progress, show the preview surface, re-enable the gallery and
                    // forward the status and message.
                    showLoadingProgress(false);
                    mMainSurfaceFrameLayout.setVisibility(View.VISIBLE);
                    updateUI(true);
                    if (mListener != null) {
                        mListener.onUpdateCardError(statusCode, errorMsg);
                    }
                }

                @Override
                public void onUploadSuccess(CardResponseInfo responseInfo) {
                    // Success: preload the stored image into Glide's disk cache with the DATA
                    // strategy, delete the local capture and the files CommonUtils.deleteFiles
                    // clears, then tell the listener.
                    showLoadingProgress(false);
                    updateUI(true);
                    if (isFrontImage) {
                        String imageUrl = "https://media.cardapp.example/public/" + responseInfo.data.card.front;
                        Glide.with(mContext).load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                                .preload();
                    } else {
                        String imageUrl = "https://media.cardapp.example/public/" + responseInfo.data.card.back;
                        Glide.with(mContext).load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                                .preload();
                    }
                    if (mScanFile != null) {
                        if (mScanFile.delete()) {
                            Log.d(TAG, "File Deleted Successfully!!");
                        }
                    }

                    CommonUtils.deleteFiles(getActivity());

                    if (mListener != null) {
                        mListener.onUpdateCardSuccess(responseInfo);
                    }
                }
            });
        }
    }

    /**
     * Sends the local file itself through CardController, with view type IMAGE and a cardFront or
     * cardBack tag, instead of a storage key; the endpoints are relative paths.
     */
    private void uploadCardImageTask() {

        showLoadingProgress(true);
        // check if internet is available...

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }
        // disable gallery...

        updateUI(false);

        String cardId = mListener.getCardID();

        final String url;
        final String requestTag;
        final boolean isFrontImage;
        if (getActivity() instanceof CardScannerActivity) {
            isFrontImage = ((CardScannerActivity) getActivity()).isFirstImage();
            if (isFrontImage) {
                url = (cardId == null || mListener.getCardDetails() == null || TextUtils.isEmpty(mListener.getCardDetails().front))
                        ? "sports-card/add-front"
                        : "sports-card/update-front/" + cardId;
                requestTag = "cardFront";
            } else {
                url = "sports-card/add-update-back/" + cardId;
                requestTag = "cardBack";
            }
        } else {
            isFrontImage = false;
            url = null;
            requestTag = null;
        }

        if (url != null) {
            CardController.getInstance().executeUploadCardImage(TAG, url, CardScannerViewType.IMAGE, requestTag, mScanFile, new ICardUploadImageView() {
                @Override
                public void onUploadError(int statusCode, String errorMsg) {
                    showLoadingProgress(false);
                    // On error the captured image is hidden too, returning fully to the preview
                    // layout.
                    mLyImageView.setVisibility(View.GONE);
                    mMainSurfaceFrameLayout.setVisibility(View.VISIBLE);
                    updateUI(true);
                    if (mListener != null) {
                        mListener.onUpdateCardError(statusCode, errorMsg);
                    }
                }

                @Override
                public void onUploadSuccess(CardResponseInfo responseInfo) {
                    // Success does the same preload, file cleanup and notification as the
                    // storage-key variant.
                    updateUI(true);
                    if (isFrontImage) {
                        String imageUrl = "https://media.cardapp.example/public/" + responseInfo.data.card.front;
                        Glide.with(mContext).load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                                .preload();
                    } else {
                        String imageUrl = "https://media.cardapp.example/public/" + responseInfo.data.card.back;
                        Glide.with(mContext).load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                                .preload();
                    }
                    if (mScanFile != null) {
                        if (mScanFile.delete()) {
                            Log.d(TAG, "File Deleted Successfully!!");
                        }
                    }

                    CommonUtils.deleteFiles(getActivity());

                    if (mListener != null) {
                        mListener.onUpdateCardSuccess(responseInfo);
                    }
                }
            });
        }
    }
}
