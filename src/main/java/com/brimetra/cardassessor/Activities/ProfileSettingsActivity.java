/*
 * Shows the signed-in user's profile and settings, and lets the user change the profile picture,
 * sign out or delete the account. On each resume, when online, it fetches user details through
 * UserController, fills the picture, username and edit button, and caches the user for
 * EditProfileActivity. A new picture comes from the camera or the gallery and is written as a
 * bitmap, scaled when possible, to a file under getFilesDir. That file is uploaded with Amplify
 * Storage, and the returned storage key is then sent to the backend; the picture area stays
 * disabled while that chain runs. mImageUri and mScanFile link the camera launch to its result and
 * survive recreation through the saved-instance bundle.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.amplifyframework.core.Amplify;
import com.brimetra.cardassessor.Dialogs.DeleteAccountDialog;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.UpdateUserNameRequest;
import com.brimetra.cardassessor.Model.RequestModel.UploadProfilePicRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetUserDetailsView;
import com.brimetra.cardassessor.Presenter.Views.ISignOutView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateUsernameView;
import com.brimetra.cardassessor.Presenter.Views.IUploadPictureView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PermissionUtility;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Settings screen built on BaseActivity; each backend error callback here that shows a message
 * first asks BaseActivity's checkRefreshTokenValidity whether to go on.
 */
public class ProfileSettingsActivity extends BaseActivity {
    private final  static String TAG = "ProfileSettingsActivity";

    private ImageView mUserPicImageView;
    private TextView mUsernameTitleTextView, mUsernameTextView;
    private ProgressBar mProgressBar;
    private Context mContext;
    private Button mEditProfileButton;
    private ConstraintLayout mUserPicConstraintLayout;
    /**
     * Last user returned by getUserDetailTask and passed to EditProfileActivity; it stays null
     * until a fetch succeeds with a user, which is also when the edit button is made visible.
     */
    private UserResponseInfo mUserInfo;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_GALLERY = 202;
    private static final int REQUEST_CAMERA = 203;
    /**
     * Content uri from FileProvider that the camera app writes the photo into.
     */
    private Uri mImageUri;
    /**
     * File behind the current picture: the camera's output target, or the new file a gallery pick
     * is saved to; in both cases it is the file that gets uploaded and, once the backend accepts
     * it, deleted.
     */
    private File mScanFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        initUI();
        // The activity may be recreated while the camera app is open: the photo's uri and file
        // come back from onSaveInstanceState.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("IMAGE_URI_KEY");
            mScanFile = (File) savedInstanceState.getSerializable("SCAN_FILE_KEY");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("IMAGE_URI_KEY", mImageUri);
        outState.putSerializable("SCAN_FILE_KEY", mScanFile);
    }

    private void initUI() {
        // Kept so the anonymous click listeners below can build intents without a qualified this.
        mContext = this;

        mUserPicImageView = findViewById(R.id.profile_settings_imageview_userpic);
        mProgressBar = findViewById(R.id.progress_circular);
        mEditProfileButton = findViewById(R.id.profile_settings_button_edit_profile);
        mUsernameTitleTextView = findViewById(R.id.profile_settings_textview_username_title);
        mUsernameTextView = findViewById(R.id.profile_settings_texview_username);


        //Back Button click
        findViewById(R.id.profile_settings_imageview_back).setOnClickListener(view -> {
            onBackPressed();
        });

        // Sign-out sends the token before the welcome screen, which clears it, opens. It does not
        // wait for the reply; signOutTask returns at once with no network.
        findViewById(R.id.profile_settings_button_logout).setOnClickListener(view -> {
            signOutTask();
            CommonUtils.openWelcomeActivity(this);
        });

        // Deletion runs only from the dialog's confirm callback, not on the button tap itself.
        findViewById(R.id.profile_settings_button_delete_account).setOnClickListener(view -> {
            DeleteAccountDialog deleteAccountDialog = new DeleteAccountDialog(() -> {
                deleteAccountTask();
            });

            deleteAccountDialog.show(getSupportFragmentManager(), "Delete Account");
        });


        mUserPicConstraintLayout = findViewById(R.id.profile_settings_constraintlayout_userpic);
        // Disabled by updateUI(false) while an upload runs, so a second picture cannot be started
        // until the first one finishes or fails.
        mUserPicConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        RelativeLayout manageSubscriptionsRelativeLayout = findViewById(R.id.profile_settings_relativelayout_manage_subscriptions);
        manageSubscriptionsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, ManageSubscriptionsActivity.class));
            }
        });

        RelativeLayout paymentMethodsRelativeLayout = findViewById(R.id.profile_settings_relativelayout_payment_methods);
        paymentMethodsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, PaymentMethodsHomeActivity.class));
            }
        });


        RelativeLayout notificationSettingsRelativeLayout = findViewById(R.id.profile_settings_relativelayout_notification_settings);
        notificationSettingsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, NotificationActivity.class));
            }
        });


        RelativeLayout changePasswordRelativeLayout = findViewById(R.id.profile_settings_relativelayout_change_password);

        changePasswordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, ChangePasswordActivity.class));
            }
        });


        // Passes whatever mUserInfo holds at tap time; before the first successful fetch that is
        // null.
        mEditProfileButton.setOnClickListener(view -> {
            Intent editProfileActivityIntent = new Intent(mContext, EditProfileActivity.class);
            editProfileActivityIntent.putExtra("USER_INFO_KEY", mUserInfo);
            startActivity(editProfileActivityIntent);
        });

        //Check For EBAY Signup
        if (PrefStore.getInstance(this).getStringData("SIGN_UP_TYPE_KEY").equals("ebay")){
            changePasswordRelativeLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only in onCreate, so edits made in EditProfileActivity show on
        // return; offline it returns and the screen keeps what it already had.
        getUserDetailTask();
    }



    private void selectImage() {
        // The choices are matched by their label text rather than by position, so all three labels
        // must differ.
        final CharSequence[] items = {getString(R.string.image_picker_dialog_camera_label),
                getString(R.string.image_picker_dialog_gallery_label),
                getString(R.string.image_picker_dialog_cancel_label)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.image_picker_dialog_add_picture_label);

        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals(getString(R.string.image_picker_dialog_camera_label))) {
                // The camera opens here only when the check reports that the permission is already
                // held.
                boolean result = PermissionUtility.checkCameraPermission(mContext);
                if (result)
                    cameraIntent();
            } else if (items[item].equals(getString(R.string.image_picker_dialog_gallery_label))) {
                galleryIntent();
            } else if (items[item].equals(getString(R.string.image_picker_dialog_cancel_label))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Only request code 123 is handled: a non-empty result whose first entry is granted opens
        // the camera, and any other result shows the camera permission error.
        if (requestCode == 123) {
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                cameraIntent();
            } else {
                AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, getString(R.string.imagescanner_camera_permission_error_message));
            }
        }
    }

    private void galleryIntent()
    {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , REQUEST_GALLERY);
    }

    private void cameraIntent()
    {
        // Each capture gets a new file in app-internal storage, named by the current time in
        // milliseconds. FileProvider needs this authority, with a path covering getFilesDir, to
        // match the provider declared in the manifest, or getUriForFile throws.
        File photoFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
        mImageUri = FileProvider.getUriForFile(this,
                "com.brimetra.cardassessor.fileprovider",
                photoFile);
        // Stored so onCaptureImageResult can read the orientation from this file and then
        // overwrite it with the processed image.
        mScanFile = photoFile;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    }

    /**
     * Only toggles whether the picture area accepts taps; nothing else on screen is disabled.
     */
    private void updateUI(boolean isEnabled) {
        mUserPicConstraintLayout.setEnabled(isEnabled);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the old picture stays and no upload starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult();
            } else if (requestCode == REQUEST_GALLERY) {
                onSelectFromGalleryResult(data);
            }
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        // Stays null when the intent is null or reading its uri fails, which leads to the generic
        // alert below.
        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bm == null) {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
            return;
        }

        // Each gallery pick gets a fresh time-named file that replaces mScanFile; the picked
        // original is never changed.
        mScanFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");

        //Scale the Image
        int width = bm.getWidth();
        int height = bm.getHeight();

        // When CommonUtils.createScaledBitmap returns null, the unscaled bitmap is saved and shown
        // instead, so an upload always follows a successful decode.
        Bitmap scaledBitmap = CommonUtils.createScaledBitmap(bm, width, height, 1500);
        if (scaledBitmap != null) {
            CommonUtils.saveFileToSdCard(mScanFile, scaledBitmap);
            mUserPicImageView.setImageBitmap(scaledBitmap);
        } else {
            CommonUtils.saveFileToSdCard(mScanFile, bm);
            mUserPicImageView.setImageBitmap(bm);
        }

        //Upload Image
        uploadS3ProfilePicTask();
    }

    private void onCaptureImageResult() {
        // Reads back the photo that the camera wrote to mImageUri; a null bitmap means there is no
        // usable image, and only the alert is shown.
        Bitmap imageBitmap = CommonUtils.grabImage(this, mImageUri);
        if (imageBitmap != null) {
            Matrix matrix = new Matrix();

            // Turns the bitmap by the angle CommonUtils.getImageOrientation reports for the
            // captured file. This relies on mScanFile still pointing at the camera's file, which
            // the saved-instance restore keeps true after recreation.
            matrix.postRotate(CommonUtils.getImageOrientation(mScanFile.getPath()));

            // With a 90 degree turn, width and height swap, so a 4000 by 3000 capture becomes 3000
            // by 4000 before scaling; with 0 the copy keeps its size.
            Bitmap rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

            //Scale the Image
            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();

            Bitmap scaledBitmap = CommonUtils.createScaledBitmap(rotatedBitmap, width, height, 1500);
            if (scaledBitmap != null) {
                CommonUtils.saveFileToSdCard(mScanFile, scaledBitmap);
                mUserPicImageView.setImageBitmap(scaledBitmap);
            } else {
                // The file is overwritten in place, so the uploaded file is the rotated and
                // possibly scaled image rather than the camera's original.
                CommonUtils.saveFileToSdCard(mScanFile, rotatedBitmap);
                mUserPicImageView.setImageBitmap(rotatedBitmap);
            }

            //Upload profile pic to s3
            uploadS3ProfilePicTask();
        } else {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
        }
    }

    private void uploadS3ProfilePicTask() {
        // Offline, the method returns before disabling the picker, so the new picture is shown
        // locally but never uploaded.
        if (!CommonUtils.isInternetAvailable(this)) return;
        updateUI(false);

        PrefStore prefStore = PrefStore.getInstance(BrimeTraApplication.getAppContext());
        // The user record is stored in preferences as JSON and is parsed here only for its id.
        String userIdJson = prefStore.getStringData("USER_ID_KEY");
        Gson gson = new GsonBuilder().create();
        UserResponseInfo userResponseInfo = gson.fromJson(userIdJson, UserResponseInfo.class);

        String userId = userResponseInfo.id;

        // The object key joins the user id and the current milliseconds: user u1 at 1700 ms
        // uploads to profilePic/u1_1700.png.
        String key = userId + "_" + Calendar.getInstance().getTimeInMillis() + ".png";
        // Amplify calls back off the main thread, so both callbacks go on to it.
        Amplify.Storage.uploadFile(
                "profilePic" + File.separator + key,
                mScanFile,
                result -> runOnUiThread(() -> {
                    Log.i(TAG, "uploadS3ProfilePicTask() Successfully uploaded: " + result.getKey());
                    // The storage key from the result, not a full URL, is what the backend
                    // receives as imageUrl.
                    uploadProfilePictureTask(result.getKey());
                }),
                error -> runOnUiThread(() -> {
                    Log.e(TAG, "uploadS3ProfilePicTask() Upload failed", error);
                    AppAlertDialog.showErrorDialog(this, "Something went wrong, please try again later.");
                    // The picker is re-enabled only here, in uploadProfilePictureTask and in the
                    // backend callbacks, so every failure path has to call updateUI(true).
                    updateUI(true);
                })
        );
    }

    private void uploadProfilePictureTask (String key) {
        // The picker was disabled by uploadS3ProfilePicTask, so this early return has to re-enable
        // it.
        if (!CommonUtils.isInternetAvailable(this)) {
            updateUI(true);
            return;
        }

        UploadProfilePicRequestInfo uploadProfilePicRequestInfo = new UploadProfilePicRequestInfo();
        uploadProfilePicRequestInfo.imageUrl = key;

        UserController.getInstance().executeUploadUserProfilePic(TAG,
                uploadProfilePicRequestInfo,
                new Callback() {
                    @Override
                    public void onSuccess(BaseResponseInfo baseResponseInfo) {
                        Toast.makeText(ProfileSettingsActivity.this.getApplicationContext(),
                                R.string.create_profile_profile_picture_updated_successfully_alert_message,
                                Toast.LENGTH_LONG).show();

                        updateUI(true);

                        // The local copy is deleted only after the backend accepts the key, and
                        // CommonUtils.deleteFiles then runs on the activity; on error the file
                        // stays on disk.
                        if (mScanFile != null) {
                            boolean deleted = mScanFile.delete();
                            if (deleted) {
                                Log.d(TAG, "File Deleted Successfully!!");
                            }

                            CommonUtils.deleteFiles(ProfileSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onError(String msg, int errorCode) {
                        // checkRefreshTokenValidity decides whether this screen shows the error;
                        // when it returns false, the callback ends before the dialog and before
                        // updateUI(true).
                        if (!checkRefreshTokenValidity(msg, errorCode)) return;

                        AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, msg);

                        updateUI(true);
                    }
                });
    }

    /**
     * An alternative upload that hands mScanFile itself to UserController instead of a storage
     * key, with the same disable and re-enable around the request.
     */
    private void uploadProfilePictureTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        updateUI(false);
        UserController.getInstance().executeUploadUserProfilePic(TAG, mScanFile, new IUploadPictureView() {
            @Override
            public void onUploadPictureSuccess() {
                Toast.makeText(ProfileSettingsActivity.this.getApplicationContext(),
                        R.string.create_profile_profile_picture_updated_successfully_alert_message,
                        Toast.LENGTH_LONG).show();

                updateUI(true);
            }

            @Override
            public void onUploadPictureError(String msg, int errorCode) {
                if (!checkRefreshTokenValidity(msg, errorCode)) return;

                AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, msg);

                updateUI(true);
            }
        });
    }

    private void updateUserNameTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        UpdateUserNameRequest updateUserNameRequest = new UpdateUserNameRequest();
        // Sends whatever text the username view currently shows, which getUserDetailTask filled
        // in.
        updateUserNameRequest.username = mUsernameTextView.getText().toString();
        UserController.getInstance().executeUpdateUserNameTask(TAG, updateUserNameRequest, new IUpdateUsernameView() {
            @Override
            public void onUpdateUserNameSuccess() {
                Toast.makeText(ProfileSettingsActivity.this.getApplicationContext(),
                        getString(R.string.create_profile_username_updated_successfully_alert_message),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onUpdateUserNameError(String msg, int errorCode) {
                if (!checkRefreshTokenValidity(msg, errorCode)) return;

                AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, msg);
            }
        });
    }

    private void signOutTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        // Both callbacks are empty, so the outcome of sign-out is neither shown nor acted on.
        UserController.getInstance().executeSignoutTask(TAG, new ISignOutView() {
            @Override
            public void signOutSucess() {

            }

            @Override
            public void signoutError(String msg, int errorCode) {

            }
        });
    }

    private void getUserDetailTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        UserController.getInstance().executeGetUserDetails(TAG, new IGetUserDetailsView() {
            @Override
            public void onGetUserDetailsSuccess(GettUserDetailsResponseInfo response) {
                // A null response, null data or null user changes nothing on screen.
                if (response == null) return;
                if (response.data == null) return;

                if (response.data.user != null) {
                    mEditProfileButton.setVisibility(View.VISIBLE);
                    mUserInfo = response.data.user;

                    if (!TextUtils.isEmpty(response.data.user.profilePicture)) {
                        // The stored picture value is a key, so it is joined to a fixed public
                        // media base before loading; an empty value leaves the current image in
                        // place.
                        CommonUtils.loadImage(ProfileSettingsActivity.this, mUserPicImageView, "https://media-bucket.example/public/" + response.data.user.profilePicture);
                    }

                    // An empty username hides both the label and the value rather than showing a
                    // blank row.
                    if (!TextUtils.isEmpty(response.data.user.username)) {
                        mUsernameTextView.setText(response.data.user.username);
                        mUsernameTitleTextView.setVisibility(View.VISIBLE);
                        mUsernameTextView.setVisibility(View.VISIBLE);
                    } else {
                        mUsernameTitleTextView.setVisibility(View.GONE);
                        mUsernameTextView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onGetUserDetailsError(String msg, int errorCode) {
                if (!checkRefreshTokenValidity(msg, errorCode)) return;

                AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, msg);
            }
        });
    }

    private void deleteAccountTask() {
        if (!CommonUtils.isInternetAvailable(this)) return;

        // The spinner is the only sign that the request is running; both callbacks hide it before
        // doing anything else.
        mProgressBar.setVisibility(View.VISIBLE);

        UserController.getInstance().executeUserDeleteAccountTask(TAG, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponse) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(ProfileSettingsActivity.this.getApplicationContext(),
                        getString(R.string.delete_account_account_deleted_successfully_message),
                        Toast.LENGTH_LONG).show();

                // After deletion the user is sent to the welcome screen, the same destination as
                // sign-out.
                CommonUtils.openWelcomeActivity(ProfileSettingsActivity.this);
            }

            @Override
            public void onError(String msg, int errorCode) {
                mProgressBar.setVisibility(View.GONE);

                if (!checkRefreshTokenValidity(msg, errorCode)) return;

                AppAlertDialog.showErrorDialog(ProfileSettingsActivity.this, msg);
            }
        });
    }
}
