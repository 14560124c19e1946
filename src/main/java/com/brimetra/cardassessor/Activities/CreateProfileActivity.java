/*
 * Runs the profile setup screen, where a new user picks a profile picture, enters a username and
 * sees saved payment cards before going on to the home screen. For a picture, the camera writes
 * into a private file through a FileProvider uri, or the gallery returns an image that is decoded.
 * Either image is then scaled (a camera shot is also rotated), saved to mScanFile, shown, and
 * uploaded to Amplify Storage. The returned storage key is then passed to the backend through
 * UserController. Saved cards reload on every onResume, and onPause cancels the requests this
 * screen started under TAG.
 */
package com.brimetra.cardassessor.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplifyframework.core.Amplify;
import com.brimetra.cardassessor.Adapter.CardAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.UpdateUserNameRequest;
import com.brimetra.cardassessor.Model.RequestModel.UploadProfilePicRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateProfileActivity extends BaseActivity {

    /**
     * Tag for log lines, and also the key every controller request is made under, so onPause can
     * cancel this screen's requests as a group.
     */
    private static final String TAG = "CreateProfileActivity";
    /**
     * Gap passed to VerticalSpaceItemDecoration between payment card rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 60;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQUEST_CAMERA = 203;
    private static final int REQUEST_GALLERY = 202;

    private Context mContext;
    private ConstraintLayout mUserPicConstraintLayout;
    private ImageView mUserPicImageView;
    private Button mGetStatedButton;

    private EditText mUsernameEditText;
    private ImageButton mAddPaymentMethodButton;

    private RecyclerView mPaymentMethodsRecyclerView;
    /**
     * List handed to CardAdapter at construction; getSavedCardsTask later points this field at the
     * server's list and passes that list to the adapter.
     */
    private List<GetSavedPaymentCardsResponseInfo.Cards> mCardsList = new ArrayList<>();
    private CardAdapter mCardAdapter;

    private ProgressBar mProgressBar;

    /**
     * Content uri given to the camera app as EXTRA_OUTPUT; it must live across the camera round
     * trip, so it is saved in the instance state.
     */
    private Uri mImageUri;
    /**
     * File behind the picture: the camera writes to it, then it is overwritten with the processed
     * bitmap and uploaded; the gallery path creates a new one.
     */
    private File mScanFile;
    private RelativeLayout mCameraRelativeLayout;

    /**
     * True means there is no username to send. It starts true, turns false on any non-empty edit,
     * turns true again when the field is cleared or the update succeeds.
     */
    private boolean isUserNameUpdated = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        initUI();
        // The activity may be recreated while the camera app is open: the photo's uri and file
        // come back from onSaveInstanceState.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("IMAGE_URI_KEY");
            mScanFile = (File) savedInstanceState.getSerializable("SCAN_FILE_KEY");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either value may still be null if the camera was never opened; the Bundle stores the
        // null as is.
        outState.putParcelable("IMAGE_URI_KEY", mImageUri);
        outState.putSerializable("SCAN_FILE_KEY", mScanFile);
    }

    private void initUI() {
        // Kept so anonymous listeners below can reach the activity, since this inside them is the
        // listener.
        mContext = this;
        mUserPicConstraintLayout = findViewById(R.id.create_profile_constraintlayout_userpic);
        mUsernameEditText = findViewById(R.id.create_profile_edittext_username);
        mAddPaymentMethodButton = findViewById(R.id.create_profile_imagebutton_add_payment_method);
        mProgressBar = findViewById(R.id.progress_circular);
        mPaymentMethodsRecyclerView = findViewById(R.id.create_profile_recyclerview_payment_methods);
        mUserPicImageView = findViewById(R.id.create_profile_imageview_userpic);
        mGetStatedButton = findViewById(R.id.create_profile_button_get_started);
        mCameraRelativeLayout = findViewById(R.id.create_profile_relativelayout_camera);

        mPaymentMethodsRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mPaymentMethodsRecyclerView.setLayoutManager(layoutManager);
        mPaymentMethodsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // The adapter starts on the empty mCardsList until getSavedCardsTask delivers cards.
        mCardAdapter = new CardAdapter(this, mCardsList);
        mPaymentMethodsRecyclerView.setAdapter(mCardAdapter);

        mUserPicConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        mGetStatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an unsent name, the update runs with isSubmitButtonTapped true, so only its
                // success opens home; on an error the user stays here. Otherwise home opens at
                // once.
                if (!isUserNameUpdated)
                    updateUserNameTask(true);
                else
                    CommonUtils.openHomeActivity(CreateProfileActivity.this);
            }
        });

        mUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; other actions return false so the keyboard
                // keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CommonUtils.hideSoftKeyboard(CreateProfileActivity.this);
                    // Passing false keeps the user on this screen after a successful update; Done
                    // sends the field as it is, even when empty.
                    updateUserNameTask(false);
                    handled = true;
                }
                return handled;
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
                // For example, typing "a" sets the flag false, and deleting it again sets it true,
                // so Get Started then skips the update.
                if (s.toString().length() > 0) {
                    isUserNameUpdated = false;
                } else {
                    isUserNameUpdated = true;
                }
            }
        });

        mAddPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning from AddPaymentMethodActivity passes through onResume, which reloads
                // the card list.
                startActivity(new Intent(mContext, AddPaymentMethodActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSavedCardsTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels both controllers' requests tagged with TAG when the screen leaves the
        // foreground; onResume starts the card request again.
        UserController.getInstance().cancelAPIRequests(TAG);
        CardController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Open dialog, choose Camera or gallery option.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.image_picker_dialog_camera_label), getString(R.string.image_picker_dialog_gallery_label), getString(R.string.image_picker_dialog_cancel_label)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.image_picker_dialog_add_picture_label);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped row is matched by its label text against the same string resources
                // used to build items.
                if (items[item].equals(getString(R.string.image_picker_dialog_camera_label))) {
                    // When the check fails, the camera is opened later only through
                    // onRequestPermissionsResult after a grant.
                    if (PermissionUtility.checkCameraPermission(mContext)) {
                        cameraIntent();
                    }
                } else if (items[item].equals(getString(R.string.image_picker_dialog_gallery_label))){
                    galleryIntent();
                } else if (items[item].equals(getString(R.string.image_picker_dialog_cancel_label))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123: camera permission request code
        if (requestCode == 123) {
            // grantResults can be empty when the permission request is interrupted, which is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraIntent();
            } else {
                AppAlertDialog.showErrorDialog(this, getString(R.string.imagescanner_camera_permission_error_message));
            }
        }
    }

    private void galleryIntent() {
        // The picked image comes back as a content uri in data.getData(), read in
        // onSelectFromGalleryResult.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void cameraIntent() {
        // File named after the current time in milliseconds inside the app's internal files
        // directory.
        File file = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
        // The authority string must match the FileProvider the app declares, or getUriForFile
        // throws.
        mImageUri = FileProvider.getUriForFile(CreateProfileActivity.this, "com.brimetra.cardassessor.fileprovider", file);
        // Both fields are set before launching, since onCaptureImageResult reads them once the
        // camera returns.
        mScanFile = file;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void updateUI(boolean isEnabled) {
        // Disabling the picture area stops a second pick while an upload is in progress; every
        // finishing path re-enables it.
        mUserPicConstraintLayout.setEnabled(isEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a cancelled camera shot leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult();
            else if (requestCode == REQUEST_GALLERY) {
                onSelectFromGalleryResult(data);
            }
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bitmap = null;
        if (data != null) {
            try {
                // Decoding errors are only logged; the null check below then shows the alert.
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
            return;
        }

        // A new time-named file, so a gallery pick never overwrites an earlier capture file.
        mScanFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");

        // CommonUtils is asked for a copy scaled against 1500; when it returns null, the unscaled
        // bitmap is saved and shown instead.
        Bitmap scaledBitmap = CommonUtils.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1500.0F);
        if (scaledBitmap != null) {
            CommonUtils.saveFileToSdCard(mScanFile, scaledBitmap);
            mUserPicImageView.setImageBitmap(scaledBitmap);
        } else {
            CommonUtils.saveFileToSdCard(mScanFile, bitmap);
            mUserPicImageView.setImageBitmap(bitmap);
        }
        // The camera overlay is hidden once a picture is on screen.
        mCameraRelativeLayout.setVisibility(View.GONE);
        uploadS3ProfilePicTask();
    }

    private void onCaptureImageResult() {
        // Reads the bitmap the camera app wrote through mImageUri.
        Bitmap bm = CommonUtils.grabImage(this, mImageUri);
        if (bm == null) {
            AppAlertDialog.showAlertDialog(this, "Something went wrong, please try again later.");
            return;
        }
        Matrix matrix = new Matrix();
        // Rotates by the angle CommonUtils.getImageOrientation reads from the captured file. With
        // 90 degrees, a 4000x3000 bitmap becomes 3000x4000 in createBitmap below.
        matrix.postRotate(CommonUtils.getImageOrientation(mScanFile.getPath()));
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        Bitmap scaledBitmap = CommonUtils.createScaledBitmap(rotatedBitmap, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), 1500.0F);
        if (scaledBitmap != null) {
            // Overwrites the captured file with the processed bitmap, so the upload sends the
            // rotated, scaled image.
            CommonUtils.saveFileToSdCard(mScanFile, scaledBitmap);
            mUserPicImageView.setImageBitmap(scaledBitmap);
        } else {
            CommonUtils.saveFileToSdCard(mScanFile, rotatedBitmap);
            mUserPicImageView.setImageBitmap(rotatedBitmap);
        }
        mCameraRelativeLayout.setVisibility(View.GONE);
        uploadS3ProfilePicTask();
    }

    private void uploadS3ProfilePicTask() {
        // Offline, it returns without a message; the picture stays shown locally but is not
        // uploaded.
        if (!CommonUtils.isInternetAvailable(this))
            return;

        updateUI(false);
        mProgressBar.setVisibility(View.VISIBLE);
        // The stored user JSON under USER_ID_KEY is parsed only to get the id. With id 42 and a
        // clock of 1000 ms, the key becomes profilePic/42_1000.png.
        String dataStringUserInfo = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        Gson gson = new GsonBuilder().create();
        UserResponseInfo userResponseInfo = gson.fromJson(dataStringUserInfo,UserResponseInfo.class);
        String userProfilePicName = userResponseInfo.id+"_"+ Calendar.getInstance().getTimeInMillis()+".png";

        // Amplify calls back off the main thread, so both callbacks go on to it.
        Amplify.Storage.uploadFile("profilePic"+ File.separator+userProfilePicName,mScanFile,
                result -> runOnUiThread(() -> {
                    Log.i(TAG, "uploadS3ProfilePicTask() Successfully uploaded: " + result.getKey());
                    // On success the storage key, not a url, is what goes to the backend call.
                    uploadProfilePictureTask(result.getKey());
                }),
                error -> runOnUiThread(() -> {
                    Log.e(TAG, "uploadS3ProfilePicTask() Upload failed", error);
                    mProgressBar.setVisibility(View.GONE);
                    AppAlertDialog.showErrorDialog(this, "Something went wrong, please try again later.");
                    updateUI(true);
                }));
    }

    private void uploadProfilePictureTask(String imageUrl) {
        // Runs after the storage upload has already shown the progress bar and disabled the
        // picture area, so the offline branch must restore both.
        if (!CommonUtils.isInternetAvailable(this)) {
            mProgressBar.setVisibility(View.GONE);
            updateUI(true);
            return;
        }

        UploadProfilePicRequestInfo requestInfo = new UploadProfilePicRequestInfo();
        requestInfo.imageUrl = imageUrl ;

        UserController.getInstance().executeUploadUserProfilePic(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                Toast.makeText(getApplicationContext(), R.string.create_profile_profile_picture_updated_successfully_alert_message, Toast.LENGTH_LONG).show();
                updateUI(true);
                mProgressBar.setVisibility(View.GONE);
                // Once the backend has the picture, the local file is deleted and
                // CommonUtils.deleteFiles is called.
                if(mScanFile!=null){
                    if (mScanFile.delete()) {
                        Log.d(TAG, "File Deleted Successfully!!");
                    }
                    CommonUtils.deleteFiles(CreateProfileActivity.this);
                }
            }

            @Override
            public void onError(String message, int code) {
                mProgressBar.setVisibility(View.GONE);
                // When checkRefreshTokenValidity returns false, the method stops without showing
                // the error dialog.
                if (!checkRefreshTokenValidity(message, code))
                    return;
                AppAlertDialog.showErrorDialog(CreateProfileActivity.this, message);
                updateUI(true);
            }
        });

    }

    /**
     * Sends the file itself through UserController, with the same busy state and result handling
     * as the keyed overload.
     */
    private void uploadProfilePictureTask() {
        if (!CommonUtils.isInternetAvailable(this))
            return;

        mProgressBar.setVisibility(View.VISIBLE);
        updateUI(false);

        UserController.getInstance().executeUploadUserProfilePic(TAG, mScanFile, new IUploadPictureView() {
            @Override
            public void onUploadPictureSuccess() {
                Toast.makeText(getApplicationContext(), R.string.create_profile_profile_picture_updated_successfully_alert_message, Toast.LENGTH_LONG).show();
                updateUI(true);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onUploadPictureError(String message, int code) {
                mProgressBar.setVisibility(View.GONE);
                if (!checkRefreshTokenValidity(message, code))
                    return;
                AppAlertDialog.showErrorDialog(CreateProfileActivity.this, message);
                updateUI(true);
            }
        });
    }

    private void updateUserNameTask(final boolean isSubmitButtonTapped) {
        // Offline, it returns silently and the flag stays false, so a later Get Started tries
        // again. No progress bar is shown for this request.
        if (!CommonUtils.isInternetAvailable(this))
            return;
        UpdateUserNameRequest requestInfo = new UpdateUserNameRequest();
        requestInfo.username = mUsernameEditText.getText().toString();

        UserController.getInstance().executeUpdateUserNameTask(TAG, requestInfo, new IUpdateUsernameView() {
            @Override
            public void onUpdateUserNameSuccess() {
                // Marks the current text as sent, so Get Started opens home directly unless the
                // field is edited again.
                isUserNameUpdated = true;
                Toast.makeText(getApplicationContext(), getString(R.string.create_profile_username_updated_successfully_alert_message), Toast.LENGTH_LONG).show();
                if (isSubmitButtonTapped)
                    CommonUtils.openHomeActivity(CreateProfileActivity.this);
            }

            @Override
            public void onUpdateUserNameError(String message, int code) {
                // A false result from checkRefreshTokenValidity ends handling without a dialog.
                if (!checkRefreshTokenValidity(message, code))
                    return;
                AppAlertDialog.showErrorDialog(CreateProfileActivity.this, message);
            }
        });
    }

    /**
     * Shows the progress bar, asks CardController for the saved cards, and puts them into the
     * adapter; onResume calls it each time the screen returns.
     */
    public void getSavedCardsTask() {
        if (!CommonUtils.isInternetAvailable(this))
            return;

        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeGetSavedCardTask(TAG, new IGetSavedPaymentCardView() {
            @Override
            public void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo responseInfo) {
                mProgressBar.setVisibility(View.GONE);
                if (responseInfo != null) {
                    // The field now points at the server's list. An empty list leaves the adapter
                    // showing what it showed before.
                    mCardsList = responseInfo.data.cards;
                    if (mCardsList.size() > 0) {
                        mCardAdapter.setCardsList(mCardsList, false);
                    }
                }
            }

            @Override
            public void onGetSavedPaymentCardsError(String message, int code) {
                mProgressBar.setVisibility(View.GONE);
                // A false result from checkRefreshTokenValidity ends handling without a dialog,
                // after the progress bar is already hidden.
                if (!checkRefreshTokenValidity(message, code))
                    return;

                AppAlertDialog.showErrorDialog(CreateProfileActivity.this, message);
            }
        });
    }
}
