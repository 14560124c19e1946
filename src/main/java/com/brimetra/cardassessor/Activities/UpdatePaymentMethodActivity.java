/*
 * Edits or removes one saved payment card passed in as a serialized extra. The form shows the
 * holder's name, a masked number (twelve dots and the last four digits) and an MM/YY expiry that a
 * text watcher keeps formatted while typing. Update runs verifyFields and turns the expiry back
 * into a month and four-digit year before CardController sends the request. Remove sends only the
 * card id. Both requests show the progress bar until either callback hides it, and only a
 * successful removal leaves the screen.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.brimetra.cardassessor.Model.RequestModel.DeleteCardRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.UpdateCardDetailsRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.Views.IDeleteCardView;
import com.brimetra.cardassessor.Presenter.Views.IUpdateCardDetailsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

public class UpdatePaymentMethodActivity extends BaseActivity {

    /**
     * Prepended to the two-digit year typed after the slash, so an expiry of "05/27" is sent as
     * year 2027.
     */
    public static final String CURRENT_DECADE_VALUE="20";
    /**
     * Intent extra key under which callers must put the GetSavedPaymentCardsResponseInfo.Cards
     * object to edit.
     */
    public static final String CARD_DETAILS_KEY="CARD_DETAILS_KEY";
    /**
     * Passed to CardController with every update and delete request.
     */
    private static final String TAG="UpdatePaymentMethodActivity";
    private TextView mCardNumberTextView;
    private EditText mExpiryDateEditText,mCVVEditText,mCardHolderNameEditText;
    private GetSavedPaymentCardsResponseInfo.Cards mCard;
    private Context mContext;
    private ProgressBar mProgressBar;
    private LinearLayout mDotsLinearLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_payment_method);
        initUI();
    }

    private void initUI() {
        mContext=UpdatePaymentMethodActivity.this;
        mCardHolderNameEditText=findViewById(R.id.update_payment_method_edittext_cardholders_name);
        mCardNumberTextView =findViewById(R.id.update_payment_method_textview_card_last_digits);
        mExpiryDateEditText=findViewById(R.id.update_payment_method_edittext_expiry);
        mCVVEditText=findViewById(R.id.update_payment_method_edittext_cvv);
        mProgressBar=findViewById(R.id.progress_circular);
        mDotsLinearLayout=findViewById(R.id.update_payment_method_linearlayout_dots);

        ImageView backImageView=findViewById(R.id.update_payment_method_imageview_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mExpiryDateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                    // When a delete leaves the text at length 3 ending in a slash, the slash is
                    // dropped too: backspacing "12/3" gives "12/", which becomes "12".
                    if (s.length() > 0 && s.length() % 3 == 0) {
                        final char c = s.charAt(s.length() - 1);
                        if ('/' == c) {
                            s.delete(s.length() - 1, s.length());
                        }
                    }
                    // Typing a third digit moves a slash in before it: "123" becomes "12/3". The
                    // insert changes the Editable again, so this watcher runs once more on "12/3",
                    // whose length 4 leaves it unchanged.
                    if (s.length() > 0 && s.length() % 3 == 0) {
                        char c = s.charAt(s.length() - 1);
                        if (Character.isDigit(c) && TextUtils.split(s.toString(), "/").length <= 2) {
                            s.insert(s.length() - 1, "/");
                        }
                    }



            }
        });

        Intent intent=getIntent();
        // A missing extra leaves mCard null: every field stays empty, and update and remove do
        // nothing.
        mCard=(GetSavedPaymentCardsResponseInfo.Cards)intent.getSerializableExtra(CARD_DETAILS_KEY);

        if (mCard!=null){
            if(mCard.billingDetails!=null){
                if (!TextUtils.isEmpty(mCard.billingDetails.name)){
                    mCardHolderNameEditText.setText(mCard.billingDetails.name);
                }
            }

            if (mCard.card!=null){
                if (!TextUtils.isEmpty(mCard.card.last4)){
                    // The dots stand for the hidden digits and are only drawn when the last four
                    // digits exist to follow them.
                    addDots();
                    mCardNumberTextView.setText(mCard.card.last4);
                }
                // Both parts must be positive before the expiry is shown. expYear % 100 keeps two
                // digits (2027 gives 27), matching the form that the update button parses back
                // with CURRENT_DECADE_VALUE.
                if (mCard.card.expMonth>0&&mCard.card.expYear>0){
                    mExpiryDateEditText.setText(getString(R.string.update_payment_method_expiry_date_label,mCard.card.expMonth,(mCard.card.expYear%100)));
                }
            }
        }

        Button updatePaymentMethodButton=findViewById(R.id.update_payment_method_button_update_payment_method);
        updatePaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a card there is nothing to update.
                if (mCard!=null&&verifyFields()){
                    UpdateCardDetailsRequestInfo infoObj=new UpdateCardDetailsRequestInfo();
                    infoObj.cardId=mCard.id;
                    // Splitting "05/27" on the slash gives expMonth 5 and, after the "20" prefix,
                    // expYear 2027. verifyFields has already ensured that a non-empty part follows
                    // the slash.
                    infoObj.expMonth=Integer.parseInt(mExpiryDateEditText.getText().toString().split("/")[0]);
                    infoObj.expYear=Integer.parseInt(CURRENT_DECADE_VALUE+mExpiryDateEditText.getText().toString().split("/")[1]);
                    infoObj.fullName=mCardHolderNameEditText.getText().toString();

                    updateCardTask(infoObj);
                }
            }
        });

        Button removePaymentMethodButton=findViewById(R.id.update_payment_method_button_remove_payment_method);
        removePaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Without a card there is nothing to remove.
               if (mCard==null)
                   return;
               // Removal needs only the card id, and the form fields are neither validated nor
               // read.
               DeleteCardRequestInfo infoObj=new DeleteCardRequestInfo();
               infoObj.cardId=mCard.id;
               deleteCardTask(infoObj);
            }
        });
    }

    private void addDots() {
        // Twelve dots are drawn in three groups of four. Indexes 4 and 8 get a 13 dp left margin
        // to open the gap between groups, while every other dot gets a 5-pixel margin, since
        // setMargins takes pixels.
        final TextView[] dots=new TextView[12];
        mDotsLinearLayout.removeAllViews();
        Typeface typeface = ResourcesCompat.getFont(this,R.font.poppins_semibold);
        for (int i = 0; i < dots.length; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(i!=0&&i%4==0){
                layoutParams.setMargins(CommonUtils.dpToPx(13),0,0,0);
            }else{
                layoutParams.setMargins(5,0,0,0);
            }
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#9679;"));
            dots[i].setTextSize(15);
            dots[i].setGravity(Gravity.CENTER_VERTICAL);
            dots[i].setTypeface(typeface);
            dots[i].setTextColor(mContext.getResources().getColor(R.color.green9));
            dots[i].setLayoutParams(layoutParams);

            mDotsLinearLayout.addView(dots[i]);
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one alert is shown. An expiry of
     * "05" or "05/" fails the last check, because splitting "05/" drops the trailing empty part
     * and leaves one element.
     */
    private boolean verifyFields() {

        if(TextUtils.isEmpty(mCardHolderNameEditText.getText().toString())){
            AppAlertDialog.showAlertDialog(UpdatePaymentMethodActivity.this, getString(R.string.add_payment_method_card_holders_name_empty_alert_message));
            return false;
        }else if (TextUtils.isEmpty(mExpiryDateEditText.getText().toString())){
            AppAlertDialog.showAlertDialog(UpdatePaymentMethodActivity.this, getString(R.string.add_payment_method_expiry_date_empty_alert_message));
            return false;
        }else if (mExpiryDateEditText.getText().toString().split("/").length < 2 || TextUtils.isEmpty(mExpiryDateEditText.getText().toString().split("/")[1])){
            AppAlertDialog.showAlertDialog(UpdatePaymentMethodActivity.this, getString(R.string.add_payment_method_invalid_expiry_date_alert_message));
            return false;
        }


        return true;
    }

    /**
     * Returns without sending anything or showing the progress bar when CommonUtils reports no
     * connection.
     */
    private void updateCardTask(UpdateCardDetailsRequestInfo infoObj){
        if (!CommonUtils.isInternetAvailable(this))
            return;
        mProgressBar.setVisibility(View.VISIBLE);

        CardController.getInstance().executeUpdateCardDetailsTask(TAG, infoObj, new IUpdateCardDetailsView() {
            @Override
            public void onUpdateCardDetailsSuccess() {
                // A successful update keeps the screen open with the edited values, unlike a
                // successful delete.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(
                        getApplicationContext(),
                        R.string.update_method_card_updated_successfully_alert_message,
                        Toast.LENGTH_LONG
                ).show();
            }

            @Override
            public void onUpdateCardDetailsError(String errorMessage, int errorCode) {
                mProgressBar.setVisibility(View.GONE);
                // The error dialog appears only when checkRefreshTokenValidity returns true.
                // Otherwise the error is left to that method.
                if (!checkRefreshTokenValidity(errorMessage, errorCode))
                    return;
                AppAlertDialog.showErrorDialog(
                        UpdatePaymentMethodActivity.this,
                        errorMessage
                );
            }
        });
    }
    private void deleteCardTask(DeleteCardRequestInfo infoObj){
        if (!CommonUtils.isInternetAvailable(this))
            return;
        mProgressBar.setVisibility(View.VISIBLE);

        CardController.getInstance().executeDeleteCardDetailsTask(TAG, infoObj, new IDeleteCardView() {
            @Override
            public void onDeleteCardSuccess() {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(
                        getApplicationContext(),
                        R.string.update_method_card_deleted_successfully_alert_message,
                        Toast.LENGTH_LONG
                ).show();

                // The card no longer exists after deletion, so the screen is left instead of
                // keeping a form for it.
                onBackPressed();
            }

            @Override
            public void onDeleteCardError(String errorMessage, int errorCode) {

                mProgressBar.setVisibility(View.GONE);
                if (!checkRefreshTokenValidity(errorMessage, errorCode))
                    return;
                AppAlertDialog.showErrorDialog(
                        UpdatePaymentMethodActivity.this,
                        errorMessage
                );
            }
        });
    }
}
