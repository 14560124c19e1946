/*
 * Lets the user change their full name, username and profile picture and send the changes to the
 * server. initUI fills the fields from the UserResponseInfo passed in the intent. Text edits and
 * new pictures call changeSaveTextVisibility, which shows Save only when something differs from
 * that profile. A camera or gallery picture is scaled, written to mScanFile and shown. Save then
 * uploads that file through Amplify Storage and passes the returned key to updateUserProfileInfo,
 * or calls it with null when no new picture is pending. The camera path needs mImageUri and
 * mCameraFile set by cameraIntent, and they are kept across activity recreation through the saved
 * instance state.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.amplifyframework.core.Amplify;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.UpdateUserRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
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

public class EditProfileActivity extends BaseActivity {
    private static final String TAG = "EditProfileActivity";
    private Context mContext;
    private EditText mNameEditText, mUsernameEditText;
    private ImageView mUserPicImageView;
    private ProgressBar mProgressBar;
    private TextView mSaveTextView;
    public static final String USER_INFO_KEY = "USER_INFO_KEY";
    /**
     * The profile that edited text is compared against, both for showing Save and for deciding
     * which fields the update request carries; a successful update replaces it with the server's
     * copy.
     */
    private UserResponseInfo mUserInfo;
    /**
     * Content uri given to the camera app as its output target; it points at mCameraFile.
     */
    private Uri mImageUri;
    /**
     * mCameraFile is where the camera writes its photo; mScanFile is the picture Save uploads,
     * either that same camera file or a new file written from a gallery image.
     */
    private File mCameraFile, mScanFile;
    /**
     * Request codes that onActivityResult uses to tell camera results from gallery results.
     */
    private static final int REQUEST_CAMERA = 203, REQUEST_GALLERY = 202;
    /**
     * Set once a new picture has been written to mScanFile, and cleared once a save has sent it.
     * It decides whether Save uploads the picture before sending the profile update.
     */
    private boolean isProfilePicUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        initUI();
        // The activity may be recreated while the camera app is open: the photo's uri and file
        // come back from onSaveInstanceState.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("IMAGE_URI_KEY");
            mCameraFile = (File) savedInstanceState.getSerializable("CAMERA_FILE_KEY");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCaptureImageResult can still find the photo if the activity is destroyed
        // while the camera app is in front.
        outState.putParcelable("IMAGE_URI_KEY", mImageUri);
        outState.putSerializable("CAMERA_FILE_KEY", mCameraFile);
    }

    private void initUI() {
        mContext = this;
        TextView closeTextView = findViewById(R.id.edit_profile_textview_cancel_title);
        mNameEditText = findViewById(R.id.edit_profile_edittext_name);
        mUsernameEditText = findViewById(R.id.edit_profile_edittext_username);
        mProgressBar = findViewById(R.id.progress_circular);
        mUserPicImageView = findViewById(R.id.edit_profile_imageview_userpic);
        closeTextView.setOnClickListener(v -> onBackPressed());
        mSaveTextView = findViewById(R.id.edit_profile_textview_save_title);
        mSaveTextView.setOnClickListener(v -> {
            // With no new picture, null goes in as the picture key, so the request's
            // profilePicture stays null.
            if (isProfilePicUpdated)
                uploadS3ProfilePicTask();
            else updateUserProfileInfo(null);
        });
        TextView changePicTextView = findViewById(R.id.edit_profile_textview_change_profile_pic_title);
        changePicTextView.setOnClickListener(v -> selectImage());
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit in either field re-evaluates whether Save should be visible; the
                // username watcher below does the same.
                changeSaveTextVisibility();
            }
        });
        mUsernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                changeSaveTextVisibility();
            }
        });
        // The profile arrives as a serialized extra; when it is absent, the fields and picture are
        // left as the layout sets them.
        mUserInfo = (UserResponseInfo) getIntent().getSerializableExtra(USER_INFO_KEY);
        if (mUserInfo != null) {
            if (!TextUtils.isEmpty(mUserInfo.profilePicture))
                CommonUtils.loadImage(this, mUserPicImageView, "https://media-storage.example/public/" + mUserInfo.profilePicture);
            if (!TextUtils.isEmpty(mUserInfo.username))
                mUsernameEditText.setText(mUserInfo.username);
            if (!TextUtils.isEmpty(mUserInfo.fullName))
                mNameEditText.setText(mUserInfo.fullName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 is handled; a grant on the first result starts the camera, and a
        // denial or an empty result shows the camera-permission error.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                cameraIntent();
            else {
                AppAlertDialog.showErrorDialog(this, getString(R.string.imagescanner_camera_permission_error_message));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored, leaving the current picture and isProfilePicUpdated
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult();
            } else if (requestCode == REQUEST_GALLERY) {
                onSelectFromGalleryResult(data);
            }
        }
    }

    /**
     * Save is hidden when both fields are empty and no picture is pending. It is shown when a
     * non-empty field, once trimmed, differs from the stored value, or when a picture is pending.
     * Example: stored username "ana" and the field reads " ana "; the trimmed text equals it, so
     * Save stays hidden unless the name or picture changed. Clearing a field to empty is not
     * counted as a change by itself.
     */
    private void changeSaveTextVisibility() {
        if (mNameEditText.getText().toString().isEmpty() && mUsernameEditText.getText().toString().isEmpty() && !isProfilePicUpdated)
            mSaveTextView.setVisibility(View.INVISIBLE);
        else if ((!TextUtils.isEmpty(mUsernameEditText.getText().toString()) && !mUsernameEditText.getText().toString().trim().equals(mUserInfo.username))
                || (!TextUtils.isEmpty(mNameEditText.getText().toString()) && !mNameEditText.getText().toString().trim().equals(mUserInfo.fullName))
                || isProfilePicUpdated) {
            mSaveTextView.setVisibility(View.VISIBLE);
        } else {
            mSaveTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void selectImage() {
        // The tapped row is matched by its label text, so the three labels must stay distinct.
        final CharSequence[] items = {getString(R.string.image_picker_dialog_camera_label), getString(R.string.image_picker_dialog_gallery_label), getString(R.string.image_picker_dialog_cancel_label)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EditProfileActivity.this);
        builder.setTitle(R.string.image_picker_dialog_add_picture_label);

        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals(getString(R.string.image_picker_dialog_camera_label))) {
              // When this check fails, nothing opens here; the camera can then start only from the
              // permission callback for request 123.
              if (PermissionUtility.checkCameraPermission(mContext)) {
                    cameraIntent();
                }
            } else if (items[item].equals(getString(R.string.image_picker_dialog_gallery_label))) {
                galleryIntent();
            } else if (items[item].equals(getString(R.string.image_picker_dialog_cancel_label))) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void galleryIntent() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void cameraIntent() {
        // The photo file is named by the current time in milliseconds inside app-private storage.
        // FileProvider turns it into a content uri the camera app can write to, and the authority
        // must match the provider declared for the app.
        File file = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
        mImageUri = FileProvider.getUriForFile(this, "com.brimetra.cardassessor.fileprovider", file);
        mCameraFile = file;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;
        if (data != null) {
            try {
                // Decodes the picked image at full size; an IOException leaves bm null, which the
                // check below reports.
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing intent or a decode failure leaves the previous picture as it was.
        if (bm == null) {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
            return;
        }

        // The previous pending picture is deleted before mScanFile is pointed at a new file.
        deleteFileFromLocalStorage();

        mScanFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
        // Scaled with the limit 1500; when createScaledBitmap returns null, the unscaled bitmap is
        // saved and shown instead.
        Bitmap newBm = CommonUtils.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), 1500);
        if (newBm != null) {
            CommonUtils.saveFileToSdCard(mScanFile, newBm);
            mUserPicImageView.setImageBitmap(newBm);
        } else {
            CommonUtils.saveFileToSdCard(mScanFile, bm);
            mUserPicImageView.setImageBitmap(bm);
        }
        // Marks the picture as pending so Save appears and the next save uploads it.
        isProfilePicUpdated = true;
        changeSaveTextVisibility();
    }

    private void onCaptureImageResult() {
        // Reads the photo through mImageUri; after recreation this uri comes from the saved state.
        Bitmap bitmap = CommonUtils.grabImage(this, mImageUri);
        if (bitmap == null) {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
            return;
        }
        deleteFileFromLocalStorage();
        // The camera file becomes the pending picture and is overwritten below with the rotated,
        // scaled image.
        mScanFile = mCameraFile;
        Matrix matrix = new Matrix();
        // Rotates by the orientation read from the photo file, so the saved file and the preview
        // are both upright.
        matrix.postRotate(CommonUtils.getImageOrientation(mScanFile.getPath()));
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        Bitmap newBitmap = CommonUtils.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1500);
        if (newBitmap != null) {
            CommonUtils.saveFileToSdCard(mScanFile, newBitmap);
            mUserPicImageView.setImageBitmap(newBitmap);
        } else {
            CommonUtils.saveFileToSdCard(mScanFile, bitmap);
            mUserPicImageView.setImageBitmap(bitmap);
        }
        isProfilePicUpdated = true;
        changeSaveTextVisibility();
    }

    /**
     * With no pending picture nothing is removed; otherwise the file is deleted and
     * CommonUtils.deleteFiles runs. mScanFile still refers to the deleted file afterwards.
     */
    private void deleteFileFromLocalStorage() {
        if (mScanFile != null) {
            if (mScanFile.delete()) {
                Log.d(TAG, "File Deleted Successfully!!");
            }
            CommonUtils.deleteFiles(mContext);
        }
    }

    private void uploadS3ProfilePicTask() {
        // Without a connection it returns before showing progress or disabling Save.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // Save stays disabled across the upload and the profile update; the update's callbacks or
        // the upload failure re-enable it.
        mSaveTextView.setEnabled(false);

        // The stored value is parsed as JSON of a user object, and its id starts the uploaded file
        // name.
        String currentUserId = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        Gson gson = new GsonBuilder().create();
        UserResponseInfo userResponseInfo = gson.fromJson(currentUserId, UserResponseInfo.class);
        // The name is the user id, an underscore and the current time in milliseconds; for id 42
        // at time 1000 the upload key becomes profilePic/42_1000.png.
        String fileObject = userResponseInfo.id + "_" + Calendar.getInstance().getTimeInMillis() + ".png";
        // On success, the returned key goes to updateUserProfileInfo, which shows progress again.
        // On failure, Save is re-enabled so the user can retry. Amplify calls back off the main
        // thread, so both callbacks go on to it.
        Amplify.Storage.uploadFile("profilePic" + File.separator + fileObject, mScanFile,
                result -> runOnUiThread(() -> {
                    Log.i(TAG, "uploadS3ProfilePicTask() Successfully uploaded: " + result.getKey());
                    mProgressBar.setVisibility(View.GONE);
                    updateUserProfileInfo(result.getKey());
                }),
                storageFailure -> runOnUiThread(() -> {
                    mSaveTextView.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    Log.e(TAG, "uploadS3ProfilePicTask() Upload failed", storageFailure);
                    AppAlertDialog.showErrorDialog(this, "Something went wrong, please try again later.");
                })
        );
    }

    /****
     * Update User Profile Info
     ***/
    private void updateUserProfileInfo(String imageKey) {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mSaveTextView.setEnabled(false);
        UpdateUserRequestInfo updateUserRequestInfo = new UpdateUserRequestInfo();
        // When imageKey is null, the request carries no picture.
        updateUserRequestInfo.profilePicture = imageKey;
        // Each field is sent when its trimmed text differs from the stored value, none stored
        // counting as empty; otherwise it is left unset. This requires mUserInfo to be non-null.
        if (!mUsernameEditText.getText().toString().trim().equals(mUserInfo.username == null ? "" : mUserInfo.username)) {
            updateUserRequestInfo.username = mUsernameEditText.getText().toString().trim();
        }
        if (!mNameEditText.getText().toString().trim().equals(mUserInfo.fullName == null ? "" : mUserInfo.fullName)) {
            updateUserRequestInfo.fullName = mNameEditText.getText().toString().trim();
        }
        UserController.getInstance().executeUpdateUserInfo(TAG, updateUserRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                // Only a user-details response refreshes mUserInfo, shows the confirmation toast
                // and hides Save; any other response type still runs the cleanup below.
                if (baseResponseInfo instanceof GettUserDetailsResponseInfo) {
                    GettUserDetailsResponseInfo gettUserDetailsResponseInfo = (GettUserDetailsResponseInfo) baseResponseInfo;
                    if (gettUserDetailsResponseInfo.data != null && gettUserDetailsResponseInfo.data.user != null) {
                        mUserInfo = gettUserDetailsResponseInfo.data.user;
                    }
                    Toast.makeText(getApplicationContext(), R.string.update_user_info_alert_message, Toast.LENGTH_LONG).show();
                    mSaveTextView.setVisibility(View.INVISIBLE);
                }
                // The local picture file is deleted after any successful response, so the next
                // Save sends no picture until a new one is chosen.
                deleteFileFromLocalStorage();
                isProfilePicUpdated = false;
                mSaveTextView.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                // When checkRefreshTokenValidity returns false, handling stops here with no
                // dialog, and Save stays disabled with the progress bar showing.
                if (!checkRefreshTokenValidity(errorMessage, statusCode))
                    return;
                AppAlertDialog.showErrorDialog(EditProfileActivity.this, errorMessage);
                mSaveTextView.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }
}
