/*
 * Screen for creating, updating or deleting one sale item, driven by a SaleItemRequestInfo that
 * the caller passes as a Serializable intent extra. initUI reads that item and, when it has both
 * its own id and a live break id, switches the screen to update mode with prefilled fields and a
 * visible delete button. The add button validates the fields and then builds a create or update
 * request; the delete button sends a delete request. Every request goes through the
 * DillyLiveController singleton tagged with TAG, so onDestroy can cancel requests still in flight.
 * On success the activity sets RESULT_OK and closes.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brimetra.cardassessor.Model.RequestModel.DeleteSaleItemRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.PostSaleItemRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class PostSaleItemActivity extends AppCompatActivity {
    /**
     * Passed with every controller request and to cancelAPIRequests, so cancellation in onDestroy
     * reaches exactly the requests this screen started.
     */
    private static final String TAG = PostSaleItemActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller puts the sale item read in initUI.
     */
    public static final String SALE_ITEM_KEY = "SALE_ITEM_KEY";

    private EditText mNameEditText, mPriceEditText;

    private Button mDeleteItemButton, mAddItemButton;
    private ProgressBar mProgressBar;

    /**
     * Item supplied by the caller; postSaleItemTask reads it without a null check, and in create
     * mode it uses liveBreak.objectId.
     */
    private SaleItemRequestInfo mSaleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_sale_item);

        initUI();
    }

    private void initUI() {
        // Null when the extra is absent; the mode check below tests for that before reading any
        // fields.
        mSaleItem = (SaleItemRequestInfo) getIntent().getSerializableExtra(SALE_ITEM_KEY);

        ImageView cancelImageView = findViewById(R.id.post_sale_item_imageview_cancel);
        cancelImageView.setOnClickListener(view -> onBackPressed());

        TextView titleTextView = findViewById(R.id.post_sale_item_textview_title);

        mNameEditText = findViewById(R.id.post_sale_item_edittext_item_name);
        mPriceEditText = findViewById(R.id.post_sale_item_edittext_item_price);
        mProgressBar = findViewById(R.id.progress_circular);

        mDeleteItemButton = findViewById(R.id.post_sale_item_button_delete_item);
        mAddItemButton = findViewById(R.id.post_dilly_live_button_add_item);

        // If an existing sale item was passed in, show the screen as update/delete item
        if (mSaleItem != null && !TextUtils.isEmpty(mSaleItem.objectId) && !TextUtils.isEmpty(mSaleItem.liveBreak.objectId)) {
            titleTextView.setText(getString(R.string.post_sale_item_update_item_title));
            mAddItemButton.setText(getString(R.string.post_sale_item_update_item_title));

            mNameEditText.setText(mSaleItem.itemName);
            // Shows the stored price divided by 100, the inverse of the multiplication in
            // postSaleItemTask, so a stored 1500 displays as 15.
            mPriceEditText.setText(getString(R.string.post_sale_item_price, mSaleItem.price / 100));
            mDeleteItemButton.setVisibility(View.VISIBLE);
        }

        // A request is sent only after verifyFields passes.
        mAddItemButton.setOnClickListener(view -> {
            if (verifyFields()) {
                postSaleItemTask();
            }
        });

        // The delete button has no validation step; it is shown only in update mode.
        mDeleteItemButton.setOnClickListener(view -> deleteSaleItemTask());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop all pending API requests started by this screen.
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Checks the name first and then the price, and shows an alert only for the first empty field;
     * text made only of spaces counts as filled.
     */
    private boolean verifyFields() {
        if (mNameEditText.getText().toString().isEmpty()) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.post_sale_item_empty_item_name_alert_message));
            return false;
        } else if (mPriceEditText.getText().toString().isEmpty()) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.post_sale_item_empty_price_alert_message));
            return false;
        } else {
            return true;
        }
    }

    private void postSaleItemTask() {
        // Without a connection the method returns before any UI change, so the button stays
        // enabled.
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }

        // The add button stays disabled while the request runs, which blocks duplicate
        // submissions; both callbacks enable it again.
        mProgressBar.setVisibility(View.VISIBLE);
        mAddItemButton.setEnabled(false);

        final PostSaleItemRequestInfo postSaleItemRequestInfo = new PostSaleItemRequestInfo();

        // The mode comes from the item's own objectId: a non-empty id means update and is sent as
        // liveBreakId, while an empty id means create under the item's live break.
        if (!TextUtils.isEmpty(mSaleItem.objectId)) {
            postSaleItemRequestInfo.action = "update_sale_item";
            postSaleItemRequestInfo.liveBreakId = mSaleItem.objectId;
        } else {
            postSaleItemRequestInfo.action = "create_sale_item";
            postSaleItemRequestInfo.liveBreakId = mSaleItem.liveBreak.objectId;
        }
        postSaleItemRequestInfo.itemName = mNameEditText.getText().toString();
        // The entered price must be a whole number for Integer.parseInt; it is scaled by 100
        // before formatting, so an entry of 12 is sent as 1200.
        postSaleItemRequestInfo.price = getString(R.string.post_sale_item_price, Integer.parseInt(mPriceEditText.getText().toString()) * 100);

        DillyLiveController.getInstance().executePostSaleItemTask(TAG, postSaleItemRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                mAddItemButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);

                // Only a create clears the inputs; an update keeps the edited values.
                if (postSaleItemRequestInfo.action.equals("create_sale_item")) {
                    mPriceEditText.setText("");
                    mNameEditText.setText("");
                }

                Toast.makeText(getApplicationContext(), getString(R.string.post_sale_item_saved_successfully_alert_message), Toast.LENGTH_LONG).show();

                // RESULT_OK tells the calling screen that the item changed before this screen
                // closes.
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                mProgressBar.setVisibility(View.GONE);
                mAddItemButton.setEnabled(true);

                // 106: session no longer valid, send the user back to the welcome screen
                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(PostSaleItemActivity.this, errorMessage,
                            () -> CommonUtils.openWelcomeActivity(PostSaleItemActivity.this));
                } else {
                    AppAlertDialog.showErrorDialog(PostSaleItemActivity.this, errorMessage);
                }
            }
        });
    }

    private void deleteSaleItemTask() {
        if (!CommonUtils.isInternetAvailable(this)) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Only the delete button is disabled, so the add button can still be pressed while the
        // delete runs.
        mDeleteItemButton.setEnabled(false);

        DeleteSaleItemRequestInfo deleteSaleItemRequestInfo = new DeleteSaleItemRequestInfo();
        deleteSaleItemRequestInfo.action = "delete_sale_item";
        // The delete request sends the item's own objectId in the liveBreakId field, as an update
        // does.
        deleteSaleItemRequestInfo.liveBreakId = mSaleItem.objectId;

        DillyLiveController.getInstance().executeDeleteSaleItemTask(TAG, deleteSaleItemRequestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo baseResponseInfo) {
                mDeleteItemButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), getString(R.string.post_sale_item_delete_successfully_alert_message), Toast.LENGTH_LONG).show();

                setResult(Activity.RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onError(String errorMessage, int statusCode) {
                mProgressBar.setVisibility(View.GONE);
                mDeleteItemButton.setEnabled(true);

                // 106: session no longer valid, send the user back to the welcome screen
                if (statusCode == 106) {
                    AppAlertDialog.showErrorDialog(PostSaleItemActivity.this, errorMessage,
                            () -> CommonUtils.openWelcomeActivity(PostSaleItemActivity.this));
                } else {
                    AppAlertDialog.showErrorDialog(PostSaleItemActivity.this, errorMessage);
                }
            }
        });
    }
}
