/*
 * Collects a shipping address, writes it into the user's first saved payment card, and then moves
 * on to payment. initUI starts a saved-cards fetch straight away. The first card returned is kept
 * in mSavedCard, and its billing name prefills the full-name field. On add, all six fields must be
 * filled; updateCardTask then sends the form values plus the card's id and expiry through
 * CardController under TAG. On success, PaymentBottomSheetDialog opens for the sale item currently
 * selected in DillyLiveController, and this sheet closes. Both requests share TAG, which onDestroy
 * cancels.
 */
package com.brimetra.cardassessor.Dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brimetra.cardassessor.Model.RequestModel.UpdateCardDetailsRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.IGetSavedPaymentCardView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateCardDetailsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.List;

/**
 * This dialog is shown to authenticated users allowing them to add shipment details
 */

public class AddShipmentDetailsBottomSheetDialog extends BaseBottomSheetDialog {

    /**
     * Shared by the fetch and the update requests, so one cancel in onDestroy stops both.
     */
    protected static final String TAG = AddShipmentDetailsBottomSheetDialog.class.getSimpleName();

    private ProgressBar mProgressBar;
    private EditText mFullNameEditText, mAddressEditText, mAddressLine2EditText, mCityEditText,
        mStateEditText, mPostalCodeEditText;
    /**
     * Disabled only while an update is pending; the fetch does not touch it.
     */
    private Button mAddShipmentDetailsButton;

    /**
     * First card from the saved cards response. It is set only when that response holds at least
     * one card, and updateCardTask reads its id and expiry from it; until then it sends nothing.
     */
    private GetSavedPaymentCardsResponseInfo.Cards mSavedCard;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_add_shipment_details, container, false);
        initUI(v);
        return v;
    }

    private void initUI(@NonNull final View rootActivity) {
        mProgressBar = rootActivity.findViewById(R.id.progress_circular);
        mFullNameEditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_full_name_value);
        mAddressEditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_address_value);
        mAddressLine2EditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_addressline2_value);
        mCityEditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_city_value);
        mStateEditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_state_value);
        mPostalCodeEditText = rootActivity.findViewById(R.id.add_shipment_details_edittext_postalcode_value);


        ImageView imageViewBack = rootActivity.findViewById(R.id.add_shipment_details_imageview_back);
        // Back only dismisses the sheet. Pending requests are cancelled later, in onDestroy.
        imageViewBack.setOnClickListener(imageView -> dismiss());

        mAddShipmentDetailsButton = rootActivity.findViewById(R.id.add_shipment_details_button_add_shipment);
        mAddShipmentDetailsButton.setOnClickListener(imageView -> {
            if (verifyFields()) {
                updateCardTask();
            }
        });

        // The fetch starts each time the view is created. mSavedCard stays null until it returns
        // with at least one card.
        getSavedCardsTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the saved-cards fetch and the card update if either is still queued under TAG.
        CardController.getInstance().cancelAPIRequests(TAG);
    }

    private void launchPaymentDialog() {
        // Returns early when the activity is gone, which leaves this sheet open even after a
        // successful update.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The payment sheet receives whatever sale item DillyLiveController holds as selected at
        // this moment. This sheet never sets that item itself.
        new PaymentBottomSheetDialog(DillyLiveController.getInstance().getSelectedSaleItem()).show(
            getActivity().getSupportFragmentManager(), PaymentBottomSheetDialog.TAG);
        dismiss();
    }


    // region Helper methods
    private boolean verifyFields() {
        String fullName = mFullNameEditText.getText().toString();
        String address = mAddressEditText.getText().toString();
        String addressLine2 = mAddressLine2EditText.getText().toString();

        String city = mCityEditText.getText().toString();
        String state = mStateEditText.getText().toString();
        String postalCode = mPostalCodeEditText.getText().toString();

        // The second address line is mandatory like the rest. Any single empty field produces the
        // same one alert.
        if(fullName.isEmpty() || address.isEmpty() || addressLine2.isEmpty() || city.isEmpty() || state.isEmpty() || postalCode.isEmpty()) {
            AppAlertDialog.showAlertDialog(getActivity(), getString(R.string.add_shipment_details_all_fields_are_mandatory_alert_title));
            return false;
        }
        return true;
    }
    //endregion


    // region Backend calls

    /**
     * Get saved card and populate the billing details from the card
     */
    public void getSavedCardsTask() {
        // Checked first because the internet check and the error dialogs both use the activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        // Only the progress bar marks the fetch; the add button stays enabled while it runs.
        mProgressBar.setVisibility(View.VISIBLE);
        CardController.getInstance().executeGetSavedCardTask(TAG, new IGetSavedPaymentCardView() {
            @Override
            public void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo response) {
                mProgressBar.setVisibility(View.GONE);
                // With a null response the progress bar hides and nothing else changes.
                if (response != null) {
                    List<GetSavedPaymentCardsResponseInfo.Cards> cards =  response.data.cards;
                   // An empty card list leaves mSavedCard null, and updateCardTask later answers
                   // that case with an alert.
                   if(cards.size() > 0) {
                       mSavedCard = cards.get(0);
                       // The field is overwritten with an empty string when the card has no
                       // billing details or no name, which replaces any text the user typed before
                       // the fetch returned.
                       String fullName = "";
                       if(mSavedCard.billingDetails != null && !TextUtils.isEmpty(mSavedCard.billingDetails.name)) {
                           fullName = mSavedCard.billingDetails.name;
                       }
                       mFullNameEditText.setText(fullName);
                   }
                }
            }

            @Override
            public void onGetSavedPaymentCardsError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // Code 106 gets a dialog whose action opens the welcome activity; other codes show
                // only the message.
                if (errorCode == 106) {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage, () -> CommonUtils.openWelcomeActivity(getActivity()));
                } else {
                    AppAlertDialog.showErrorDialog(getActivity(), errorMessage);
                }
            }
        });
    }


    /**
     * Update the billing address in the saved card
     */
    private void updateCardTask() {
        // Checked before the internet test and the toast, both of which use the activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (!CommonUtils.isInternetAvailable(getActivity())) {
            return;
        }

        // With no saved card loaded (none saved, or its fetch failed or is still running) there is
        // no card to update.
        if (mSavedCard == null) {
            AppAlertDialog.showAlertDialog(getActivity(), "Your saved card is not loaded yet. Please close this form and try again.");
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until one of the callbacks re-enables it, which prevents
        // duplicate updates.
        mAddShipmentDetailsButton.setEnabled(false);
        UpdateCardDetailsRequestInfo requestInfo = new UpdateCardDetailsRequestInfo();
        requestInfo.addressCity = mCityEditText.getText().toString();
        requestInfo.addressLine1 = mAddressEditText.getText().toString();
        requestInfo.addressLine2 = mAddressLine2EditText.getText().toString();
        requestInfo.addressState = mStateEditText.getText().toString();
        requestInfo.fullName = mFullNameEditText.getText().toString();
        requestInfo.addressZip = mPostalCodeEditText.getText().toString();
        // The saved card's own id and expiry are sent back alongside the address and name taken
        // from the form.
        requestInfo.cardId = mSavedCard.id;
        requestInfo.expMonth = mSavedCard.card.expMonth;
        requestInfo.expYear = mSavedCard.card.expYear;

        CardController.getInstance().executeUpdateCardDetailsTask(TAG, requestInfo, new IUpdateCardDetailsView() {
            @Override
            public void onUpdateCardDetailsSuccess() {
                mProgressBar.setVisibility(View.GONE);
                mAddShipmentDetailsButton.setEnabled(true);
                Toast.makeText(getActivity().getApplicationContext(), R.string.update_method_card_shipment_added_successfully_alert_message,
                    Toast.LENGTH_LONG).show();

               // The toast is shown before the payment sheet is launched.
               launchPaymentDialog();
            }

            @Override
            public void onUpdateCardDetailsError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // Re-enabling the button here lets the user retry after an error.
                mAddShipmentDetailsButton.setEnabled(true);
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
