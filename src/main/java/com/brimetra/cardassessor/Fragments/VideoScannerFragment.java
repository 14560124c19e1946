/*
 * Lets the user record or pick a short card video, copies it into app-private storage, checks its
 * length and uploads it for the current card. The host activity, taken as
 * IFragmentInteractionListener in onAttach, supplies the card details and id and receives the
 * upload outcome. A camera tap passes through checkPermission and, when a request is needed,
 * onRequestPermissionsResult before cameraVideoIntent. Both the camera and gallery routes return
 * in onActivityResult, which copies the chosen URI to a timestamped .mp4 file and hands it to
 * uploadCardVideoTask. The camera and gallery buttons are disabled from the start of an upload
 * until either upload callback runs.
 */
package com.brimetra.cardassessor.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.Model.Enums.CardScannerViewType;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.ICardUploadImageView;
import com.brimetra.cardassessor.Presenter.Views.IFragmentInteractionListener;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Use {@link #newInstance(int, String)} factory method to
 * create an instance of this fragment.
 */
public class VideoScannerFragment extends Fragment {

    /**
     * Used both as the log tag and as the tag CardController receives with each upload request.
     */
    private static final String TAG = VideoScannerFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "CARD_SCANNER_POSITION";
    private static final String ARG_PARAM2 = "CARD_SCANNER_TITLE";

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell their results
     * apart; they only need to differ from one another.
     */
    private static final int REQUEST_TAKE_GALLERY_VIDEO = 201;
    private static final int REQUEST_VIDEO_CAPTURE = 202;
    private static final int REQUEST_CAMERA_PERMISSION = 123;
    /**
     * Compared directly with the value CommonUtils.getVideoDuration returns; a longer video has
     * its local copy deleted and is rejected with an alert.
     */
    private static final int MAX_VIDEO_DURATION = 15;

    // Base URL of the stored card images.
    private static final String CARD_MEDIA_BASE_URL = "https://card-media.example/public/";
    /**
     * The card id is appended to this path, so id "abc" gives "sports-card/add-update-video/abc".
     */
    private static final String ADD_UPDATE_VIDEO_ENDPOINT = "sports-card/add-update-video/";

    // View
    private ProgressBar mProgressBar;
    private ImageView mCardPicImageView;
    private ImageView mCameraImageView;
    private ImageView mGalleryImageView;

    // Member variables.
    private int mPosition;
    private String mTitle;
    /**
     * Set in onAttach and used for the permission check, the content resolver, the files directory
     * and the success Toast.
     */
    private Context mContext;
    /**
     * Stays null if the host does not implement the interface; initUI and onActivityResult call it
     * with no null check, so the host must implement it.
     */
    private IFragmentInteractionListener mListener;

    /**
     * Arguments are stored in the fragment's Bundle rather than in fields, so the framework
     * restores them when it recreates the fragment.
     */
    static public VideoScannerFragment newInstance(int position, String title) {
        VideoScannerFragment fragment = new VideoScannerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, position);
        args.putString(ARG_PARAM2, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so any data
     * goes through newInstance instead.
     */
    public VideoScannerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mPosition stays 0 and mTitle stays null.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_PARAM1);
            mTitle = getArguments().getString(ARG_PARAM2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_video_scanner, container, false);
        // initUI reads mListener, which is set in onAttach; the lifecycle runs onAttach before
        // onCreateView.
        initUI(view);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof IFragmentInteractionListener) {
            mListener = (IFragmentInteractionListener) context;
        }
    }

    /**
     * Joins the base URL with cardInfo.back to load the back image; a null card or an empty back
     * value leaves the image view as the layout set it.
     */
    private void setCardUI(Card cardInfo) {
        if (cardInfo != null) {
            // Load Images
            if (!TextUtils.isEmpty(cardInfo.back)) {
                String cardBackURl = CARD_MEDIA_BASE_URL + cardInfo.back;
                CommonUtils.loadImageWithoutPlaceholder(getActivity(), mCardPicImageView,
                        cardBackURl);
            }
        }
    }

    /**
     * INITIALISE VIEWS
     */
    private void initUI(View view) {

        mCardPicImageView = view.findViewById(R.id.videoscanner_imageview_pic);
        mCameraImageView = view.findViewById(R.id.videoscanner_imageview_camera);
        mGalleryImageView = view.findViewById(R.id.videoscanner_imageview_gallery);
        mProgressBar = view.findViewById(R.id.progress_circular);

        // set the card ui
        Card cardInfo = mListener.getCardDetails();
        // Shows the card's back image as soon as the view is built, before any video is chosen.
        setCardUI(cardInfo);

        mCameraImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens here only when permission is already granted; otherwise
                // checkPermission starts a request and the launch continues from
                // onRequestPermissionsResult.
                boolean canShowCamera = checkPermission();
                if (canShowCamera) {
                    cameraVideoIntent();
                }
            }
        });

        mGalleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery route asks for no runtime permission and opens the chooser right
                // away.
                galleryVideoIntent();
            }
        });
    }

    /**
     * Checks if the permission is granted for the particular feature.
     */
    private boolean checkPermission() {

        // With no live activity it returns false without asking, since both the dialog and the
        // permission request need a running activity.
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            int permission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // When this returns true, the explanation dialog is shown first and the permission
                // is only requested from its button callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.app_permission_necessary_label),
                            getString(R.string.app_camera_permission_necessary_label), new AlertDialogClickListener() {
                                @Override
                                public void onClickListener() {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA_PERMISSION);
                                }
                            });
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                }
                // Returns false even after starting a request, so the caller does not launch the
                // camera before the user has answered.
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is interrupted, is handled the same as a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraVideoIntent();
            } else {
                AppAlertDialog.showErrorDialog(getActivity(), getString(R.string.imagescanner_camera_permission_error_message));
            }
        }
    }

    private void cameraVideoIntent() {

        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // resolveActivity finds no handler when no recording app is installed; starting the intent
        // then would throw ActivityNotFoundException.
        if (videoCaptureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            startActivityForResult(videoCaptureIntent, REQUEST_VIDEO_CAPTURE);
        } else {
            AppAlertDialog.showErrorDialog(getActivity(),
                    getString(R.string.videoscanner_no_apps_available_for_recording_videos_alert_message));
        }
    }

    private void galleryVideoIntent() {

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_TAKE_GALLERY_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled pick, is ignored with no message.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_VIDEO_CAPTURE || requestCode == REQUEST_TAKE_GALLERY_VIDEO) {

                if (data != null && data.getData() != null) {
                    Uri selectedUri = data.getData();

                    if (selectedUri != null) {
                        try {
                            // openInputStream throws FileNotFoundException for an unreadable URI;
                            // that is caught below and reported to the user.
                            InputStream inputStream = mContext.getContentResolver().openInputStream(selectedUri);

                            if (inputStream != null) {
                                // A millisecond timestamp names the copy, so picks made at
                                // different times get different files in internal storage.
                                File videoFile = new File(mContext.getFilesDir(), System
                                        .currentTimeMillis() + ".mp4");
                                CommonUtils.copyInputStreamToFile(inputStream, videoFile);

                                // Upload video.
                                Card cardInfo = mListener.getCardDetails();
                                // The duration is read from the local copy, not from the original
                                // URI.
                                long duration = CommonUtils.getVideoDuration(mContext, videoFile);

                                // The check runs after the copy, so the whole video has been
                                // written to internal storage before it is rejected; the copy
                                // is then removed.
                                if (duration > MAX_VIDEO_DURATION) {
                                    videoFile.delete();
                                    AppAlertDialog.showErrorDialog(getActivity(),
                                            getString(R.string.videoscanner_video_duration_limit_alert_message));
                                    return;
                                }

                                // Reloads the back image the same way setCardUI does before the
                                // upload starts.
                                if (cardInfo != null) {
                                    // Load Images
                                    if (!TextUtils.isEmpty(cardInfo.back)) {
                                        String cardBackURl = CARD_MEDIA_BASE_URL + cardInfo.back;
                                        CommonUtils.loadImageWithoutPlaceholder(getActivity(), mCardPicImageView,
                                                cardBackURl);
                                    }
                                }

                                // Show progress bar and upload video to server.
                                uploadCardVideoTask(videoFile);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Only FileNotFoundException is caught here; the user sees a generic
                            // error and no file is uploaded.
                            AppAlertDialog.showErrorDialog(getActivity(), "Something went wrong, please try again later.");
                        }
                    }
                }
            }
        }
    }

    // Enable or disable Camera and Gallery views.
    private void updateUI(boolean toEnabled) {
        // Toggles both source buttons together so neither can start a second pick while an upload
        // runs.
        mCameraImageView.setEnabled(toEnabled);
        mGalleryImageView.setEnabled(toEnabled);
    }

    // Task to update card video to server.
    private void uploadCardVideoTask(final File videoFile) {

        // Check for internet connection.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            // Returns before showing progress or disabling the buttons, so the screen stays usable
            // and the user can try again.
            return;
        }

        // Show progress bar and disable Camera and Gallery views.
        mProgressBar.setVisibility(View.VISIBLE);
        // Buttons stay disabled until onUploadSuccess or onUploadError re-enables them.
        updateUI(false);

        // Upload file to server.
        String addEndPoint = ADD_UPDATE_VIDEO_ENDPOINT + mListener.getCardID();
        // The card image upload call carries the video too; CardScannerViewType.VIDEO and the name
        // "cardVideo" go with the file, and the card id comes from the host.
        CardController.getInstance().executeUploadCardImage(TAG, addEndPoint,
                CardScannerViewType.VIDEO, "cardVideo", videoFile, new ICardUploadImageView() {
                    @Override
                    public void onUploadSuccess(CardResponseInfo cardResponseInfo) {

                        // Show Toast
                        // getContext() is null once the user has left the screen; mContext stays.
                        Toast.makeText(mContext,
                                R.string.video_scanner_card_uploaded_successfully_alert_message, Toast.LENGTH_LONG).show();

                        // Hide Progress
                        mProgressBar.setVisibility(View.GONE);

                        // Enable Camera & Gallery
                        updateUI(true);

                        if (videoFile != null) {
                            // The local copy is removed only after a successful upload; the delete
                            // result only decides whether the log line is written.
                            if (videoFile.delete()) {
                                Log.d(TAG, "File Deleted Successfully!!");
                            }
                        }

                        // The host is told last, after the progress bar is hidden and the buttons
                        // are enabled again.
                        if (mListener != null) {
                            mListener.onUpdateCardSuccess(cardResponseInfo);
                        }
                    }

                    @Override
                    public void onUploadError(int responseCode, String message) {

                        // hide progress Bar
                        mProgressBar.setVisibility(View.GONE);

                        // Enable Camera & Gallery
                        updateUI(true);

                        // The error path restores the UI and forwards the server code and message
                        // unchanged.
                        if (mListener != null) {
                            mListener.onUpdateCardError(responseCode, message);
                        }
                    }
                });
    }
}
