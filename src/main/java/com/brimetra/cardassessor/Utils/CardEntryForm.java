package com.brimetra.cardassessor.Utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.brimetra.cardassessor.Model.RequestModel.BillingRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CardRequestInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

/**
 * The card fields that AddPaymentMethodBottomSheetDialog and AddPaymentMethodActivity share: the
 * number is grouped in blocks of four, the expiry takes the "/" of "MM/YY", and the fields are
 * checked before they become the card and billing details of a save.
 */
public class CardEntryForm {

    private final EditText mCardNumberEditText;
    private final EditText mCardHoldersNameEditText;
    private final EditText mExpiryDateEditText;
    private final EditText mCvvEditText;

    public CardEntryForm(View rootView) {
        mCardNumberEditText = rootView.findViewById(R.id.add_payment_method_edittext_cardnumber);
        mCardHoldersNameEditText = rootView.findViewById(R.id.add_payment_method_edittext_cardholders_name);
        mExpiryDateEditText = rootView.findViewById(R.id.add_payment_method_edittext_expiry);
        mCvvEditText = rootView.findViewById(R.id.add_payment_method_edittext_cvv);

        // "4242 4242 ...": a space before every fifth character, at most four blocks.
        mCardNumberEditText.addTextChangedListener(new SeparatorWatcher(5, " ", 4));
        // "12/25": a "/" before the third character, at most two parts.
        mExpiryDateEditText.addTextChangedListener(new SeparatorWatcher(3, "/", 2));
    }

    /**
     * Empty checks run before format checks, so an empty field always gets its own message.
     */
    public boolean verifyFields(Activity activity) {
        if(TextUtils.isEmpty(mCardNumberEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_card_number_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mCardHoldersNameEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_card_holders_name_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mExpiryDateEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_expiry_date_empty_alert_message));
            return false;
        }

        if(TextUtils.isEmpty(mCvvEditText.getText().toString())) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_cvv_empty_alert_message));
            return false;
        }

        // Exactly five characters, the "MM/YY" shape the watcher produces.
        if(mExpiryDateEditText.getText().toString().length() != 5) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_invalid_expiry_date_alert_message));
            return false;
        }

        if(mCvvEditText.getText().toString().length() < 3) {
            AppAlertDialog.showAlertDialog(activity, activity.getString(R.string.add_payment_method_ininvalid_cvv_alert_message));
            return false;
        }

        return true;
    }

    /**
     * Built anew on every call, so a retry uses the current field values. This relies on the
     * expiry holding "MM/YY". For example "12/25" gives month 12 and year 25.
     */
    public CardRequestInfo card() {
        CardRequestInfo card = new CardRequestInfo();
        card.cardNumber = mCardNumberEditText.getText().toString();
        card.expiryMonth = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[0]);
        card.expiryYear = Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[1]);
        card.cvv = mCvvEditText.getText().toString();
        return card;
    }

    public BillingRequestInfo billingDetails() {
        BillingRequestInfo billingDetails = new BillingRequestInfo();
        billingDetails.customerName = mCardHoldersNameEditText.getText().toString();
        return billingDetails;
    }

    /**
     * Clearing the card number and expiry re-runs their watchers with length 0, which both ignore.
     */
    public void reset() {
        mCvvEditText.setText("");
        mCardHoldersNameEditText.setText("");
        mCardNumberEditText.setText("");
        mExpiryDateEditText.setText("");
    }

    /**
     * Puts the separator before every character at a multiple of the given length, while the text
     * has no more than the given number of parts, and removes a separator typed there.
     */
    private static class SeparatorWatcher implements TextWatcher {
        private final int mEvery;
        private final String mSeparator;
        private final int mMaxParts;

        SeparatorWatcher(int every, String separator, int maxParts) {
            mEvery = every;
            mSeparator = separator;
            mMaxParts = maxParts;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Remove a trailing separator
            if(editable.length() > 0 && (editable.length() % mEvery) == 0) {
                final char c = editable.charAt(editable.length() - 1);
                if (mSeparator.charAt(0) == c) {
                    editable.delete(editable.length() - 1, editable.length());
                }
            }

            // Insert
            if(editable.length() > 0
                    && (editable.length() % mEvery) == 0
                    && Character.isDigit(editable.charAt(editable.length() - 1))
                    && TextUtils.split(editable.toString(), mSeparator).length <= mMaxParts) {
                editable.insert(editable.length() - 1, mSeparator);
            }
        }
    }
}
