/*
 * Collects a scanned card's details (year, brand, card type, model, card number, serial number and
 * one or more player names) and submits them. The card arrives as a serialized Card in the
 * launching intent. It feeds an image carousel and, when the edit flag extra is present, pre-fills
 * the form. Pressing continue runs verifyFields and then asks SubscriptionController for the
 * active plan. With no plan the subscription page opens for a result, and submitCard runs only
 * when that page returns RESULT_OK; with a plan, submitCard runs at once.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Adapter.CarouselPageAdapter;
import com.brimetra.cardassessor.Model.RequestModel.SubmitCardDetailsRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.GetUserPlanResponseInfo;
import com.brimetra.cardassessor.Presenter.CardController;
import com.brimetra.cardassessor.Presenter.SubscriptionController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IAddCardDataView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AlertDialogClickListener;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CardDetailsActivity extends BaseActivity {

    public static final String CARD_DETAILS_KEY = "CARD_DETAILS_KEY";
    public static final String OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY = "OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY";
    public static final String IS_EDIT_CARD_KEY = "IS_EDIT_CARD_KEY";
    private static final String TAG = "CardDetailsActivity";
    private static final int RELATIVE_LAYOUT_HEIGHT = 45;
    private static final int OPEN_MANAGE_SUBSCRIPTION_ACTIVITY_REQUEST_CODE = 201;
    /**
     * Side margin in dp, subtracted from the screen width before the carousel's negative page
     * margin is derived.
     */
    private static final int STANDARD_SIDE_MARGIN_SCREEN = 80;
    private EditText mCardNumberEditText, mPlayerNameTextEditText, mModedlNumberEditText, mSerialNumberEditText;
    private Spinner mBrandSpinner, mYearSpinner, mCardTypeSpinner;
    /**
     * Holds the trimmed, non-empty player names from the last getPlayerNamesList call.
     * verifyFields fills it and submitCard sends it, so validation must run before any submit.
     */
    private List<String> mPlayerNames = new ArrayList<>();
    private final List<String> mYearsList = new ArrayList<>();
    /**
     * Index 0 in this list, the brand list and the year list is a placeholder. The spinner adapter
     * disables it, verifyFields treats it as unselected, and submitCard leaves the card type unset
     * when it is chosen.
     */
    private final String[] mCardTypes = new String[]{"Select Card Type", "parallel", "insert", "refractor", "auto", "sp", "ssp", "relic", "base"};

    private final String[] mBrands = new String[]{"Select Brand", "Topps", "Bowman", "Upperdeck", "Panini", "Score", "Donruss",
            "Leaf", "Pinnacle", "Fleer", "In the game", "Press pass", "Tristar", "Sage"};
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    private LinearLayout mPlayersLinearLayout;
    /**
     * These views and mPlayerNameTextEditText point at the most recently added player row;
     * addPlayerView repoints them each time it runs.
     */
    private ImageView mAddItemImageView;
    private ImageView mDeleteItemImageView;
    private Context mContext;
    private Card mCardDetails;
    /**
     * True only when the launching intent carried IS_EDIT_CARD_KEY; the extra's value is never
     * read. It decides back navigation, whether the edit-details button shows, and whether a
     * successful submit moves on to checkout.
     */
    private boolean isEditModeEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details);

        initUI();
    }

    /**
     * Binds views and listeners and fills the three spinners before reading the intent. The
     * spinners must be filled first because the edit-mode lookups below select by index into the
     * same arrays.
     */
    private void initUI() {

        mContext = CardDetailsActivity.this;

        mYearSpinner = findViewById(R.id.card_details_spinner_year);
        mBrandSpinner = findViewById(R.id.card_details_spinner_brand);

        mCardNumberEditText = findViewById(R.id.card_details_edittext_cardnumber);
        mProgressBar = findViewById(R.id.progress_circular);
        mScrollView = findViewById(R.id.card_details_scrollview_parent);

        mCardTypeSpinner = findViewById(R.id.card_details_spinner_card_types);
        mModedlNumberEditText = findViewById(R.id.card_details_edittext_model);
        mSerialNumberEditText = findViewById(R.id.card_details_edittext_serialnumber);
        mPlayersLinearLayout = findViewById(R.id.card_details_linearlayout_players);

        ImageView backImageView = findViewById(R.id.card_details_imageview_back);
        backImageView.setOnClickListener(view -> onBackPressed());

        RelativeLayout editDetailsText = findViewById(R.id.card_details_relativelayout_capture_image);
        editDetailsText.setOnClickListener(view -> onBackPressed());

        RelativeLayout relativeLayoutForSubmit = findViewById(R.id.card_details_relativelayout_continue);
        // When validation fails nothing is sent; the alert shown by verifyFields is the only
        // feedback.
        relativeLayoutForSubmit.setOnClickListener(view -> {
            if (verifyFields())
                getUserSubscriptionTask();
        });

        initYearsList();
        initCardTypesList();
        initBrandsList();

        Intent intent = getIntent();

        // Without this extra neither the carousel nor any player row is set up.
        if (intent.hasExtra(CARD_DETAILS_KEY)) {

            mCardDetails = (Card) intent.getSerializableExtra(CARD_DETAILS_KEY);

            isEditModeEnabled = intent.hasExtra(IS_EDIT_CARD_KEY);
            ViewPager pager = findViewById(R.id.card_details_view_pager);

            int width = CommonUtils.getScreenWidthInPxs(this);
            width -= CommonUtils.dpToPx(STANDARD_SIDE_MARGIN_SCREEN);
            // With a 1080 px screen and dpToPx(80) returning 240, width is 840, 840 / 4 is 210 and
            // the margin is 420, so pages overlap by 420 px. The division truncates first, so a
            // width of 843 also gives 420.
            int margin = (width / 4) * 2;
            pager.setPageMargin(-margin);
            CarouselPageAdapter adapter = new CarouselPageAdapter(getSupportFragmentManager(),
                    FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, mCardDetails, pager.getId());
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The adapter also receives page-change events from the pager it fills.
            pager.addOnPageChangeListener(adapter);
            pager.setCurrentItem(0);
            // Keeps up to two pages on each side of the current one alive while swiping.
            pager.setOffscreenPageLimit(2);

            if (isEditModeEnabled) {

                editDetailsText.setVisibility(View.GONE);

                // Year is matched after trimming. When no entry matches, the spinner stays on the
                // placeholder and verifyFields will reject it.
                if (!TextUtils.isEmpty(mCardDetails.year)) {

                    for (int i = 0; i < mYearsList.size(); i++) {

                        if (mYearsList.get(i).equals(mCardDetails.year.trim())) {
                            mYearSpinner.setSelection(i, true);
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(mCardDetails.cardType)) {

                    for (int i = 0; i < mCardTypes.length; i++) {

                        if (mCardTypes[i].equals(mCardDetails.cardType.trim())) {
                            mCardTypeSpinner.setSelection(i, true);
                            break;
                        }
                    }
                }

                // Unlike year and card type, brand is compared without trimming, so a stored value
                // with surrounding spaces selects nothing.
                if (!TextUtils.isEmpty(mCardDetails.brand)) {

                    for (int i = 0; i < mBrands.length; i++) {

                        if (mBrands[i].equals(mCardDetails.brand)) {
                            mBrandSpinner.setSelection(i, true);
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(mCardDetails.modelNo)) {
                    mModedlNumberEditText.setText(mCardDetails.modelNo.trim());
                }

                if (!TextUtils.isEmpty(mCardDetails.cardNumber)) {
                    mCardNumberEditText.setText(mCardDetails.cardNumber.trim());
                }

                if (!TextUtils.isEmpty(mCardDetails.serialNo)) {
                    mSerialNumberEditText.setText(mCardDetails.serialNo.trim());
                }

                // addPlayerView repoints mPlayerNameTextEditText and the add/delete icons at the
                // row it just created, so setText fills that row. Only the last row shows the add
                // icon. An empty name list gets one empty row, as a new card does.
                for (int i = 0; i < mCardDetails.playerNames.size(); i++) {

                    String playerName = mCardDetails.playerNames.get(i).trim();
                    addPlayerView();
                    mPlayerNameTextEditText.setText(playerName);

                    if (i == mCardDetails.playerNames.size() - 1) {
                        mAddItemImageView.setVisibility(View.VISIBLE);
                        mDeleteItemImageView.setVisibility(View.GONE);
                    } else {
                        mDeleteItemImageView.setVisibility(View.VISIBLE);
                        mAddItemImageView.setVisibility(View.GONE);
                    }
                }
                if (mCardDetails.playerNames.isEmpty())
                    addPlayerView();

            } else {
                // A new card starts with a single empty player row.
                addPlayerView();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return from the subscription page submits the card; any other result
        // leaves the form as it was, with nothing sent.
        if (resultCode == RESULT_OK) {

            if (requestCode == OPEN_MANAGE_SUBSCRIPTION_ACTIVITY_REQUEST_CODE)
                submitCard();
        }
    }

    private void initCardTypesList() {

        initSpinner(mCardTypeSpinner, mCardTypes);
    }

    private void initYearsList() {

        // Entries run from the current calendar year down to 1865 inclusive, newest first, and the
        // placeholder is inserted at index 0 afterwards. For a current year Y the list holds Y -
        // 1865 + 2 entries, with Y at index 1 and 1865 last.
        final int maxYear = Calendar.getInstance().get(Calendar.YEAR);
        final int minYear = 1865;

        for (int i = maxYear; i >= minYear; i--) {
            mYearsList.add(String.valueOf(i));
        }

        mYearsList.add(0, "Select Year");

        initSpinner(mYearSpinner, mYearsList.toArray(new String[0]));

    }

    private void initBrandsList() {

        initSpinner(mBrandSpinner, mBrands);
    }

    private void initSpinner(Spinner spinner, String[] displayValue) {

        spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_card_type_spinner_item, displayValue) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            // The first entry is a placeholder and cannot be picked
            public boolean isEnabled(int position) {
                return position != 0;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Turns the collapsed spinner's shown item white after each selection. The guards
                // skip the cases where no child view exists yet or the child is not a TextView.
                if (adapterView.getChildCount() > 0) {
                    if (adapterView.getChildAt(0) instanceof TextView) {
                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // In edit mode back returns to the previous screen. Otherwise it opens a fresh
        // CardScannerActivity and finishes this screen.
        if (isEditModeEnabled)
            super.onBackPressed();
        else
            openCardScannerActivity();
    }

    private void openCardScannerActivity() {
        startActivity(new Intent(mContext, CardScannerActivity.class));
        finish();
    }

    private void addPlayerView() {

        // Inflated with no parent, so the explicit LayoutParams below are what set the row height
        // and top margin.
        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_player_item,
                null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.defaultButtonHeight));
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.standardMargin), 0, 0);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.requestLayout();

        mPlayerNameTextEditText = relativeLayout.findViewById(R.id.card_details_edittext_playername);
        mPlayerNameTextEditText.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // The format argument is the row count before this row is added, plus one: with two rows
        // present, the new row gets 3. Hints are not renumbered when a row is removed.
        mPlayerNameTextEditText.setHint(getString(R.string.card_details_player_name_label, mPlayersLinearLayout.getChildCount() + 1));

        mDeleteItemImageView = relativeLayout.findViewById(R.id.card_details_imageview_delete);

        mAddItemImageView = relativeLayout.findViewById(R.id.card_details_imageview_add);
        // The listener reads the fields rather than this row's locals, so it hides the icons of
        // whichever row is newest when clicked. Only the newest row shows its add icon, so that is
        // this row.
        mAddItemImageView.setOnClickListener(view -> {

            mAddItemImageView.setVisibility(View.GONE);
            mDeleteItemImageView.setVisibility(View.VISIBLE);
            addPlayerView();

            // post defers the scroll until the new row has been laid out, so the scroll reaches
            // the bottom that includes it.
            mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
        });

        // Captures this row's own layout, so each delete icon removes only its own row.
        mDeleteItemImageView.setOnClickListener(view -> mPlayersLinearLayout.removeView(relativeLayout));

        mPlayersLinearLayout.addView(relativeLayout);
    }

    /**
     * Checks year, then brand, then player names, and stops at the first failure with an alert.
     * Card type, model, card number and serial number are optional.
     */
    private boolean verifyFields() {

        if (mYearSpinner.getSelectedItemPosition() == 0) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.card_details_year_not_empty_alert_message));
            return false;
        }

        if (mBrandSpinner.getSelectedItemPosition() == 0) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.card_details_brand_not_empty_alert_message));
            return false;
        }

        // This call also refreshes mPlayerNames, which submitCard sends.
        if (getPlayerNamesList().size() == 0) {
            AppAlertDialog.showAlertDialog(this, getString(R.string.card_details_player_name_not_empty_alert_message));
            return false;
        }

        return true;
    }

    /**
     * Scans the rows in order and keeps each trimmed, non-empty name. Three rows with one left
     * blank give a two-name list. The result is also stored in mPlayerNames as a side effect.
     */
    private List<String> getPlayerNamesList() {

        List<String> playerNames = new ArrayList<>();

        for (int i = 0; i < mPlayersLinearLayout.getChildCount(); i++) {

            View view = mPlayersLinearLayout.getChildAt(i);
            EditText playerNameEditText = view.findViewById(R.id.card_details_edittext_playername);

            // Emptiness is checked after trimming, so a name made only of spaces is dropped.
            if (!playerNameEditText.getText().toString().trim().isEmpty())
                playerNames.add(playerNameEditText.getText().toString().trim());
        }

        mPlayerNames = playerNames;

        return playerNames;
    }

    private void submitCard() {

        mProgressBar.setVisibility(View.VISIBLE);

        SubmitCardDetailsRequestInfo submitCardDetailsRequestInfo = new SubmitCardDetailsRequestInfo();

        if (mCardTypeSpinner.getSelectedItemPosition() != 0)
            submitCardDetailsRequestInfo.cardType = mCardTypeSpinner.getSelectedItem().toString();

        submitCardDetailsRequestInfo.brand = mBrandSpinner.getSelectedItem().toString();
        // parseInt only ever sees a year string, because verifyFields has already rejected the
        // placeholder at index 0.
        submitCardDetailsRequestInfo.year = Integer.parseInt(mYearSpinner.getSelectedItem().toString());
        submitCardDetailsRequestInfo.modelNo = mModedlNumberEditText.getText().toString().trim();
        submitCardDetailsRequestInfo.playerNames = mPlayerNames;
        submitCardDetailsRequestInfo.cardNumber = mCardNumberEditText.getText().toString().trim();
        submitCardDetailsRequestInfo.serialNo = mSerialNumberEditText.getText().toString().trim();

        // The id comes from the Card passed in the intent, so the submitted details are attached
        // to that card.
        CardController.getInstance().executeSubmitCardData(TAG, mCardDetails.id, submitCardDetailsRequestInfo,
                new IAddCardDataView() {
                    @Override
                    public void onAddCardDataSuccess() {

                        mProgressBar.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(), R.string.alert_card_details_saved_successfully,
                                Toast.LENGTH_LONG).show();

                        // Only a new card goes on to checkout, carrying the Card from the intent;
                        // in edit mode the user stays on this screen.
                        if (!isEditModeEnabled) {

                            Intent intent = new Intent(mContext, CheckoutActivity.class);
                            intent.putExtra(CARD_DETAILS_KEY, mCardDetails);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onAddCardDataError(int errorCode, String errorMessage) {

                        mProgressBar.setVisibility(View.GONE);

                        // When checkRefreshTokenValidity returns false, no error dialog is shown
                        // here.
                        if (!checkRefreshTokenValidity(errorMessage, errorCode))
                            return;

                        AppAlertDialog.showErrorDialog(CardDetailsActivity.this, errorMessage);
                    }
                });
    }

    private void getUserSubscriptionTask() {

        // Without a connection no plan request is made and the progress bar is never shown.
        if (!CommonUtils.isInternetAvailable(this))
            return;

        mProgressBar.setVisibility(View.VISIBLE);

        SubscriptionController.getInstance().executeActivePlanTask(TAG, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo body) {

                mProgressBar.setVisibility(View.GONE);

                // A response of any other type only hides the progress bar.
                if (body instanceof GetUserPlanResponseInfo) {

                    GetUserPlanResponseInfo getUserPlanResponseInfo = (GetUserPlanResponseInfo) body;

                    // A missing plan or an empty subscription id counts as no active plan. The
                    // subscription page is then opened for a result, and onActivityResult submits
                    // on RESULT_OK.
                    if (getUserPlanResponseInfo.data == null || TextUtils.isEmpty(getUserPlanResponseInfo.data.subId)) {

                        Intent intent = new Intent(mContext, ManageSubscriptionsActivity.class);
                        intent.putExtra(OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, true);
                        startActivityForResult(intent, OPEN_MANAGE_SUBSCRIPTION_ACTIVITY_REQUEST_CODE);

                    } else {
                        submitCard();
                    }
                }
            }

            @Override
            public void onError(String message, int errorCode) {

                mProgressBar.setVisibility(View.GONE);

                // Error code 106 shows the message and opens the welcome screen through
                // CommonUtils when its dialog is clicked; any other code only shows the message.
                if (errorCode == 106)
                    AppAlertDialog.showErrorDialog(CardDetailsActivity.this,
                            message, new AlertDialogClickListener() {
                                @Override
                                public void onClickListener() {
                                    CommonUtils.openWelcomeActivity(CardDetailsActivity.this);
                                }
                            });

                else
                    AppAlertDialog.showErrorDialog(CardDetailsActivity.this, message);
            }
        });
    }
}
