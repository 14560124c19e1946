/*
 * Lets a seller create or edit a single saved live break (title and start time), then attach sale
 * items to it and open the broadcast screen. On start it reads the stored user record and fetches
 * that user's saved breaks. If the first break has a start date, it fills the fields, shows the
 * sale-item and go-live controls and loads the first page of sale items. Saving sends a create or
 * an update request, depending on whether a break is already held, and the response becomes the
 * held break. Sale items are paged in by the scroll listener, which shares mPageNumber, isLoading
 * and isLastPage with the loader, and onDestroy cancels every request made under TAG.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Adapter.SaleItemAdapter;
import com.brimetra.cardassessor.CustomUIViews.VerticalSpaceItemDecoration;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.RequestModel.PostLiveBreakRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetLiveBreaksResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GetSaleItemsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.PostLiveBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.SaleItemRequestInfo;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PostDillyBreakActivity extends AppCompatActivity {

    /**
     * Passed as the request tag to every controller call, so onDestroy can cancel all of this
     * screen's requests at once.
     */
    private static final String TAG = "PostDillyBreakActivity";
    /**
     * Abbreviated weekday, abbreviated month and two-digit day; joined with TIME_FORMAT as "date -
     * time" in the start-time field.
     */
    private static final String DATE_FORMAT = "EEE, MMM dd";
    /**
     * Twelve-hour clock with two-digit hour and minute plus the AM/PM marker.
     */
    private static final String TIME_FORMAT = "hh:mm aa";
    private EditText mTitleEditText;
    private EditText mStartTimeEditText;
    private ProgressBar mProgressBar;
    private TextView mSaleItemsTextView;
    private ImageView mAddSaleItemImageView;
    private TextView mTitleTextView;
    private Button mSaveButton;
    private Button mGoLiveButton;
    private SaleItemAdapter mSaleItemAdapter;

    /**
     * Local start time. It stays null until the picker accepts a time or a loaded break has a
     * start date; postLiveBreakTask reads it directly, and verifyFields only checks that the field
     * text is not empty.
     */
    private Calendar mSelectedDate;

    /**
     * Null until a break is fetched or saved. It decides create versus update, gates the go-live
     * button and supplies the object id used for sale items.
     */
    private DillyBreakResponseInfo mUserSavedBreak;
    private static final int DELETE_ITEM_REQUEST_CODE = 200;
    private static final int VERTICAL_ITEM_SPACE = 40;
    private RecyclerView mSaleItemsRecyclerView;

    /**
     * Set once a page comes back with no items; the scroll listener then stops requesting further
     * pages until resetSaleItemsData clears it.
     */
    private boolean isLastPage;
    /**
     * True while a sale-item request is in flight, so the scroll listener cannot start a second,
     * overlapping request.
     */
    private boolean isLoading;

    // pagination variables
    private int mPageNumber = 1;

    /**
     * This same list instance is handed to the adapter at construction and again through
     * setSaleItems, so clearing or appending here changes what the adapter shows.
     */
    public List<SaleItemRequestInfo> mSaleItems = new ArrayList<>();

    /**
     * One launcher serves both the sale-item editor and the broadcast screen. It is registered as
     * a field initializer because registerForActivityResult must be called before the activity is
     * started.
     */
    ActivityResultLauncher<Intent> saleItemActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Reloads only on an OK result while a break with an object id is held,
                    // because getSavedSaleItemsTask dereferences mUserSavedBreak.objectId.
                    if (result.getResultCode() == Activity.RESULT_OK
                            && mUserSavedBreak!= null && !TextUtils.isEmpty(mUserSavedBreak.objectId)) {
                        // Resetting first restarts paging at page 1; without it the reload would
                        // append the next page after the existing items.
                        resetSaleItemsData();
                        getSavedSaleItemsTask();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_dilly_break);
        initUI();


    }

    private void initUI() {
        mTitleEditText = findViewById(R.id.post_dilly_break_edittext_title);
        mStartTimeEditText = findViewById(R.id.post_dilly_break_edittext_start_time);
        mProgressBar = findViewById(R.id.progress_circular);
        mSaleItemsTextView = findViewById(R.id.post_dilly_break_textview_sale_items);
        mAddSaleItemImageView = findViewById(R.id.post_dilly_break_imageview_add_sale_item);
        mTitleTextView = findViewById(R.id.post_dilly_break_textview_title);
        mSaleItemsRecyclerView = findViewById(R.id.post_dilly_break_recyclerview_sale_items);

        mSaleItemsRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mSaleItemsRecyclerView.setLayoutManager(linearLayoutManager);
        mSaleItemsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // Tapping a row opens the editor prefilled with that row's item.
        mSaleItemAdapter = new SaleItemAdapter(this, (position, data) -> {
            startSalesItemActivity(data);
        }, mSaleItems);
        mSaleItemsRecyclerView.setAdapter(mSaleItemAdapter);

        mSaleItemsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page when the last item comes into view. For example, 5 children
                // with the first visible at 10 and 15 items in total gives 5 + 10 >= 15, which
                // triggers a load.
                int visibleItems = linearLayoutManager.getChildCount();
                int totalItems = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // firstVisibleItemPosition >= 0 excludes RecyclerView.NO_POSITION (-1) on an
                    // empty list, and totalItems >= 5 keeps a short first page from triggering a
                    // load for more.
                    if (visibleItems + firstVisibleItemPosition >= totalItems && firstVisibleItemPosition >= 0 && totalItems >= 5) {
                        // load more
                        getSavedSaleItemsTask();
                    }
                }
            }
        });

        findViewById(R.id.post_dilly_break_imageview_back).setOnClickListener(view -> {
            onBackPressed();
        });

        mSaveButton = findViewById(R.id.post_dilly_break_button_save);
        mSaveButton.setOnClickListener(view -> {
            // Posts only when both the title and start-time fields have text.
            if (verifyFields()) {
                postLiveBreakTask();
            }
        });

        mGoLiveButton = findViewById(R.id.post_dilly_live_button_go_live);
        mGoLiveButton.setOnClickListener(view -> {
            // Going live needs a saved break to hand to the broadcast screen.
            if (mUserSavedBreak == null) {
                return;
            }
            Intent goLiveIntent = new Intent(PostDillyBreakActivity.this, SellerBroadcastActivity.class);
            goLiveIntent.putExtra("DILLY_LIVE_BREAK_INFO", mUserSavedBreak);
            // Launched through the shared launcher, so an OK result from the broadcast screen also
            // reloads the sale items.
            saleItemActivityResultLauncher.launch(goLiveIntent);
        });

        mStartTimeEditText.setOnClickListener(view -> {
            showDateTimePicker();
        });

        // This reads mUserSavedBreak.objectId, so it relies on a break being held; the code here
        // only makes this control visible after a break has been saved or loaded with a start
        // date.
        mAddSaleItemImageView.setOnClickListener(view -> {
            SaleItemRequestInfo requestInfo = new SaleItemRequestInfo();
            requestInfo.liveBreak.objectId = mUserSavedBreak.objectId;
            startSalesItemActivity(requestInfo);
        });

        // Starts the load chain: the saved break first, then its sale items if it has a start
        // date.
        getSavedUserBreaksTask();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DillyLiveController.getInstance().cancelAPIRequests(TAG);
    }

    private void resetSaleItemsData() {
        // Reset the page number, flags, and load the data again
        mPageNumber = 1;
        isLastPage = false;
        isLoading = false;
        mSaleItems.clear();
        // Pushes the emptied list to the adapter so the old rows disappear before the reload
        // arrives.
        mSaleItemAdapter.setSaleItems(mSaleItems);
    }

    private void startSalesItemActivity(SaleItemRequestInfo requestInfo) {
        Intent intent = new Intent(PostDillyBreakActivity.this, PostSaleItemActivity.class);
        intent.putExtra("SALE_ITEM_KEY", requestInfo);
        saleItemActivityResultLauncher.launch(intent);
    }

    private boolean verifyFields() {
        if (mTitleEditText.getText().toString().isEmpty()) {
            // show alert
            AppAlertDialog.showAlertDialog(PostDillyBreakActivity.this,
                    getString(R.string.post_dilly_live_empty_title_alert_message));
            return false;
        } else if (mStartTimeEditText.getText().toString().isEmpty()) {
            // show alert
            AppAlertDialog.showAlertDialog(PostDillyBreakActivity.this,
                    getString(R.string.post_dilly_live_empty_start_time_alert_message));
            return false;
        }
        return true;
    }

    /**
     * Keeps the chosen calendar for saving and shows it as "date - time" using the two format
     * patterns.
     */
    private void setUIOnSelectDateFromPicker(Calendar calendar) {
        mSelectedDate = calendar;
        String date = CommonUtils.convertToDateFormatFromMillis(mSelectedDate.getTimeInMillis(), DATE_FORMAT);
        String time = CommonUtils.convertToDateFormatFromMillis(mSelectedDate.getTimeInMillis(), TIME_FORMAT);

        mStartTimeEditText.setText(String.format("%s - %s", date, time));
    }

    /**
     * The date dialog comes first; its callback opens a time dialog, whose callback rejects past
     * times before storing the result.
     */
    private void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();
        final Calendar propertyDate = Calendar.getInstance();
        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog pickerDialog = new DatePickerDialog(PostDillyBreakActivity.this, R.style.DateTimePickerTheme, (view, selectedYear, selectedMonth, selectedDay) -> {
            // propertyDate keeps the seconds and milliseconds from when the dialog opened.
            // Choosing the current minute can therefore land just before now and be rejected as
            // past.
            propertyDate.set(selectedYear, selectedMonth, selectedDay);
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            TimePickerDialog pickerTime = new TimePickerDialog(PostDillyBreakActivity.this, R.style.DateTimePickerTheme, (timeView, selectedHour, selectedMinute) -> {
                propertyDate.set(Calendar.HOUR_OF_DAY, selectedHour);
                propertyDate.set(Calendar.MINUTE, selectedMinute);
                // The date dialog only blocks earlier days, so this comparison is what rejects an
                // earlier time on today's date.
                if (propertyDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                    // show alert
                    AppAlertDialog.showAlertDialog(PostDillyBreakActivity.this,
                            getString(R.string.post_dilly_break_select_future_date_title));
                } else {
                    // set the selected date and time
                    setUIOnSelectDateFromPicker(propertyDate);
                }

            }, hour, minute, false);
            // The dialog itself is the button listener, which lets its own handler deliver the
            // chosen time to the callback above.
            pickerTime.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), pickerTime);
            pickerTime.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), pickerTime);
            pickerTime.show();
            // Colours are applied after show() because AlertDialog buttons do not exist until the
            // dialog is shown, and getButton returns null before then.
            pickerTime.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
            pickerTime.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
        }, year, month, day);

        // Blocks picking any day before today.
        pickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), pickerDialog);
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), pickerDialog);
        pickerDialog.show();
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
        pickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    private void postLiveBreakTask() {
        // Without a connection it returns without posting or re-enabling anything.
        if (!CommonUtils.isInternetAvailable(PostDillyBreakActivity.this)) return;

        mProgressBar.setVisibility(View.VISIBLE);
        // Disabling Save stops a second post while this one is in flight; both callbacks re-enable
        // it.
        mSaveButton.setEnabled(false);

        PostLiveBreakRequestInfo requestInfo = new PostLiveBreakRequestInfo();

        // A held break means the user has already saved once, so the request updates that break by
        // id instead of creating another.
        if (mUserSavedBreak != null) {
            // update the title and start date when user has saved the live break before
            requestInfo.action = "update_live_break";
            requestInfo.liveBreakId = mUserSavedBreak.objectId;
        } else {
            requestInfo.action = "create_live_break";
        }
        requestInfo.title = mTitleEditText.getText().toString();
        // The picker's local time is converted to a UTC timestamp for the request.
        requestInfo.startDate = CommonUtils.convertLocaltimeToUTCTimeStamp(mSelectedDate.getTimeInMillis());
        DillyLiveController.getInstance().executePostLiveBreakTask(TAG, requestInfo, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo data) {
                mSaveButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                if (data instanceof PostLiveBreakResponseInfo) {
                    PostLiveBreakResponseInfo responseInfo = (PostLiveBreakResponseInfo) data;
                    // The response's break replaces the held one, so the next save becomes an
                    // update and adding sale items has an object id.
                    mUserSavedBreak = responseInfo.data;

                    mSaleItemsTextView.setVisibility(View.VISIBLE);
                    mAddSaleItemImageView.setVisibility(View.VISIBLE);
                    mGoLiveButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext()
                            , getString(R.string.post_dilly_break_live_break_saved_successfully_alert_message)
                            , Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String responseFailureMessage, int responseFailureCode) {
                mProgressBar.setVisibility(View.GONE);
                mSaveButton.setEnabled(true);
                // Failure code 106 shows an error dialog whose action opens the welcome screen;
                // any other code shows a plain error dialog.
                if (responseFailureCode ==106) {
                    AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage,
                            () -> CommonUtils.openWelcomeActivity(PostDillyBreakActivity.this));
                }
                else
                    AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage);
            }
        });
    }

    private void getSavedUserBreaksTask() {
        if (!CommonUtils.isInternetAvailable(PostDillyBreakActivity.this)) return;

        // get the seller's user id
        String userResponse = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        Gson gson = new GsonBuilder().create();
        UserResponseInfo userResponseInfo = gson.fromJson(userResponse, UserResponseInfo.class);
        String userObjectId = userResponseInfo.id;

        mProgressBar.setVisibility(View.VISIBLE);
        DillyLiveController.getInstance().executeGetSavedLiveBreaksTask(TAG, "get_saved_user_break", userObjectId, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo data) {
                mProgressBar.setVisibility(View.GONE);
                if (data instanceof GetLiveBreaksResponseInfo) {
                    GetLiveBreaksResponseInfo responseInfo = (GetLiveBreaksResponseInfo) data;
                    // Only the first returned break is used; an empty list leaves the screen in
                    // create mode.
                    if (responseInfo.dillyBreaks.size() > 0) {
                        DillyBreakResponseInfo breakResponseInfo = responseInfo.dillyBreaks.get(0);
                        mUserSavedBreak = breakResponseInfo;
                        String title = !TextUtils.isEmpty(breakResponseInfo.title) ? breakResponseInfo.title : "";
                        mTitleEditText.setText(title);

                        // A break with no start date only fills the title, so mSelectedDate stays
                        // null and sale items are not loaded.
                        if (breakResponseInfo.startDate > 0) {
                            // the user has entered the required information previously
                            mGoLiveButton.setVisibility(View.VISIBLE);
                            mSaleItemsTextView.setVisibility(View.VISIBLE);
                            mAddSaleItemImageView.setVisibility(View.VISIBLE);
                            mTitleTextView.setText(getString(R.string.post_dilly_break_update_live_break_title));

                            mSelectedDate = Calendar.getInstance();
                            // Stored as local time so a later save can convert it back to UTC the
                            // same way a picked time is.
                            mSelectedDate.setTimeInMillis(CommonUtils.convertUTCTimeToLocalTimestamp(breakResponseInfo.startDate));
                            String date = CommonUtils.convertUTCTimestampToLocalDateFormat(breakResponseInfo.startDate, DATE_FORMAT);
                            String time = CommonUtils.convertUTCTimestampToLocalDateFormat(breakResponseInfo.startDate, TIME_FORMAT);
                            mStartTimeEditText.setText(String.format("%s - %s", date, time));

                            // Fetches the first page of this break's sale items.
                            getSavedSaleItemsTask();
                        }
                    }
                }
            }

            @Override
            public void onError(String responseFailureMessage, int responseFailureCode) {
                mProgressBar.setVisibility(View.GONE);
                if (responseFailureCode ==106) {
                    AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage,
                            () -> CommonUtils.openWelcomeActivity(PostDillyBreakActivity.this));
                }
                else
                    AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage);
            }

        });
    }

    private void getSavedSaleItemsTask() {
        if (!CommonUtils.isInternetAvailable(PostDillyBreakActivity.this)) return;

        // Set before the request and cleared in both callbacks. An early return for no connection
        // leaves it as it was.
        isLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        DillyLiveController.getInstance().executeGetSaleItemsTask(TAG,
                mUserSavedBreak.objectId, mPageNumber, new Callback() {
                    @Override
                    public void onSuccess(BaseResponseInfo data) {
                        mProgressBar.setVisibility(View.GONE);
                        if (data instanceof GetSaleItemsResponseInfo) {
                            GetSaleItemsResponseInfo responseInfo = (GetSaleItemsResponseInfo) data;
                            // A non-empty page is appended and mPageNumber advances; an empty page
                            // marks the last page. For example, pages 1 and 2 with items and page
                            // 3 empty leave mPageNumber at 3 and isLastPage true.
                            if (responseInfo.mSaleItems.size() > 0) {
                                mSaleItems.addAll(responseInfo.mSaleItems);
                                // update adapter
                                mSaleItemAdapter.setSaleItems(mSaleItems);
                                mPageNumber++;
                            } else {
                                isLastPage = true;
                                // When even the first page is empty, the adapter gets a fresh
                                // empty list so it shows no rows.
                                if (mSaleItems.size() == 0) {
                                    // there is no data so set empty list
                                    mSaleItemAdapter.setSaleItems(new ArrayList<>());
                                }
                            }
                        }
                        // Cleared even when the response is not the expected type, so paging is
                        // not left blocked.
                        isLoading = false;
                    }

                    @Override
                    public void onError(String responseFailureMessage, int responseFailureCode) {
                        mProgressBar.setVisibility(View.GONE);
                        if (responseFailureCode ==106) {
                            AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage,
                                    () -> CommonUtils.openWelcomeActivity(PostDillyBreakActivity.this));
                        }
                        else
                            AppAlertDialog.showErrorDialog(PostDillyBreakActivity.this, responseFailureMessage);
                        // Clearing the flag on error lets a later scroll retry the same page,
                        // since mPageNumber was not advanced.
                        isLoading = false;
                    }

                });
    }

}
