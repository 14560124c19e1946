/*
 * A bottom sheet that lets the user enter a name and a price for a sale item on one break and post
 * it to the backend. The break travels in the fragment arguments and is read back in onCreateView
 * before initUI wires the buttons, so both click handlers can use it. Add validates the two fields
 * and then posts through DillyLiveController under TAG, and onDestroy cancels requests under that
 * same tag. The cancel icon replaces this sheet with ViewSaleItemBottomSheetDialog for the same
 * break.
 */
package com.brimetra.cardassessor.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brimetra.cardassessor.Model.RequestModel.PostSaleItemRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class AddSaleItemBottomSheetDialog extends BaseBottomSheetDialog {

    /**
     * Tags each request this sheet sends through DillyLiveController, so that onDestroy can cancel
     * exactly those requests.
     */
    protected static final String TAG = AddSaleItemBottomSheetDialog.class.getSimpleName();

    /**
     * Null until onCreateView reads it from the arguments; the cancel handler and postSaleItemTask
     * both use it.
     */
    private DillyBreakResponseInfo mDillyBreak;

    private EditText mNameEditText, mPriceEditText;
    private Button mAddItemButton;
    private ProgressBar mProgressBar;

    /**
     * The framework rebuilds a shown sheet with this after a rotation or a restore; the break then
     * comes back from the arguments.
     */
    public AddSaleItemBottomSheetDialog() {
    }

    /**
     * The break goes into the arguments bundle rather than a field, so a sheet rebuilt through the
     * no-argument constructor still finds it. The key must match the one read in onCreateView.
     */
    public AddSaleItemBottomSheetDialog(DillyBreakResponseInfo dillyBreak) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("DILLY_BREAK_KEY", dillyBreak);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_post_sale_item, container, false);
        // requireArguments throws IllegalStateException if no arguments bundle was ever set on
        // this fragment.
        mDillyBreak = (DillyBreakResponseInfo) requireArguments().getSerializable("DILLY_BREAK_KEY");
        initUI(v);
        return v;
    }

    private void initUI(@NonNull final View rootActivity) {
        ImageView imageViewCancel = rootActivity.findViewById(R.id.post_sale_item_imageview_cancel);
        imageViewCancel.setOnClickListener(view -> {
            // Without a live activity there is no fragment manager to show the next sheet, so the
            // click does nothing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // The view sheet is shown before this one is dismissed, so the user moves from one
            // sheet straight to the other.
            new ViewSaleItemBottomSheetDialog(mDillyBreak).show(
                    getActivity().getSupportFragmentManager(), ViewSaleItemBottomSheetDialog.TAG);
            dismiss();
        });


        mNameEditText = rootActivity.findViewById(R.id.post_sale_item_edittext_item_name);
        mPriceEditText = rootActivity.findViewById(R.id.post_sale_item_edittext_item_price);
        mProgressBar = rootActivity.findViewById(R.id.progress_circular);

        mAddItemButton = rootActivity.findViewById(R.id.post_dilly_live_button_add_item);
        mAddItemButton.setOnClickListener(view -> {
            if (verifyFields()) {
                postSaleItemTask();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The request callbacks below touch this sheet's views, so requests queued under TAG are
        // cancelled together with the sheet.
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
    }

    /**
     * Only empty text is rejected, so a name made of spaces passes. Checking stops at the first
     * empty field and shows one alert for it.
     */
    private boolean verifyFields() {
        String itemName = mNameEditText.getText().toString();
        if (itemName.isEmpty()) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.post_sale_item_empty_item_name_alert_message));
            return false;
        }

        String price = mPriceEditText.getText().toString();
        if (price.isEmpty()) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.post_sale_item_empty_price_alert_message));
            return false;
        }

        return true;
    }

    // region Backend calls
    private void postSaleItemTask() {
        // When offline the method returns before changing the progress bar or the button.
        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The button stays disabled while a post is pending, which blocks a second post. Both
        // callbacks turn it back on.
        mAddItemButton.setEnabled(false);

        PostSaleItemRequestInfo requestInfo = new PostSaleItemRequestInfo();
        requestInfo.action = "create_sale_item";
        requestInfo.liveBreakId = mDillyBreak.objectId;
        requestInfo.itemName = mNameEditText.getText().toString();
        // For example, "12" parses to 12 and becomes 1200, which the post_sale_item_price string
        // resource then formats into the request's price string.
        int price = Integer.parseInt(mPriceEditText.getText().toString());
        // Price is sent in cents
        price = price * 100;
        requestInfo.price = getString(R.string.post_sale_item_price, price);
        DillyLiveController.getInstance().executePostSaleItemTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                // On success the sheet stays open with both fields cleared, ready for the next
                // item.
                mAddItemButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                mPriceEditText.setText("");
                mNameEditText.setText("");
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.post_sale_item_saved_successfully_alert_message),
                    Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                mAddItemButton.setEnabled(true);
                // Error code 106 shows an error dialog whose action opens the welcome activity.
                // Any other code shows only the message.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }
    //endregion

}
