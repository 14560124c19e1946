/*
 * Drives a two-step card capture, front then back, through a pager that holds one non-swipeable
 * ImageScannerFragment page. The fragment reports results through the IFragmentInteractionListener
 * callbacks and reads back the current card and id through getCardDetails and getCardID. After
 * each successful update, a card with both front and back set sends the user to
 * CardDetailsActivity. Otherwise, after the front, the pager is rebuilt for the back. Start-up
 * clears stored files and resets isFirstImage and the static ImageScannerFragment.isFirst flag.
 */
package com.brimetra.cardassessor.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brimetra.cardassessor.Activities.CameraPreviewSrc.OpenCVCallback;
import com.brimetra.cardassessor.CustomUIViews.CustomViewPager;
import com.brimetra.cardassessor.Fragments.ImageScannerFragment;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;
import com.brimetra.cardassessor.Presenter.Views.IFragmentInteractionListener;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class CardScannerActivity extends BaseActivity implements IFragmentInteractionListener {

    private CustomViewPager mViewPager;
    /**
     * True while the front image is expected; it becomes false once a front-only result arrives,
     * and isFirstImage() exposes it.
     */
    private boolean isFirstImage = true;
    private ImageView mCloseIconImageView;
    private TextView mStep1TextView, mStep2TextView;
    private Context mContext;
    private Card mCardDetails;
    private String mCardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_scanner);
        CommonUtils.deleteFiles(this);
        isFirstImage = true;
        ImageScannerFragment.isFirst = true;
        initUI();
    }

    public boolean isFirstImage() {
        return isFirstImage;
    }

    /**
     * A SUCCESS status needs no further work; any other status goes to OpenCVCallback's own
     * handling.
     */
    private BaseLoaderCallback mBaseLoaderCallback = new OpenCVCallback(CardScannerActivity.this) {

        @Override
        public void onManagerConnected(int status) {

            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    break;
                }
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initOpenCV() {

        // Tries to load OpenCV in-process first, and requests an asynchronous load that later
        // calls mBaseLoaderCallback only when that fails. When the in-process load succeeds, the
        // callback is invoked directly with SUCCESS.
        if (!OpenCVLoader.initDebug()) {

            OpenCVLoader.initAsync("3.1.0", this, mBaseLoaderCallback);
        } else {

            mBaseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private void initUI() {

        mContext = CardScannerActivity.this;

        mViewPager = findViewById(R.id.card_scanner_viewpager_steps);
        mCloseIconImageView = findViewById(R.id.card_scanner_imageview_close_icon);
        mStep1TextView = findViewById(R.id.card_scanner_textview_step_one);
        mStep2TextView = findViewById(R.id.card_scanner_textview_step_two);
        mStep1TextView.setEnabled(true);
        mStep1TextView.setTextColor(ContextCompat.getColor(this, R.color.white));
        mStep2TextView.setEnabled(false);
        mStep2TextView.setTextColor(ContextCompat.getColor(this, R.color.grey5));
        // Swiping is disabled, so the single page changes only when the adapter is replaced.
        mViewPager.setPagingEnabled(false);
        CardScannerPagerAdapter adapter = new CardScannerPagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(adapter);
        isFirstImage = true;
        mCloseIconImageView.setOnClickListener(view -> onBackPressed());

        // The dialog shows only when the launching intent sets BAD_IMAGE_ERROR_KEY to true.
        if (getIntent().hasExtra("BAD_IMAGE_ERROR_KEY")
                && getIntent().getBooleanExtra("BAD_IMAGE_ERROR_KEY", false))
            showBadErrorImageDialog();
    }

    @Override
    public void onUpdateCardSuccess(CardResponseInfo cardResponseInfo) {

        // Both fields become null unless the response is non-null, successful and carries data.
        // The id is also null when the card is missing or its id is empty.
        mCardDetails = cardResponseInfo != null && cardResponseInfo.success && cardResponseInfo.data != null
                ? cardResponseInfo.data.card : null;

        mCardId = cardResponseInfo != null && cardResponseInfo.success && cardResponseInfo.data != null &&
                cardResponseInfo.data.card != null && !TextUtils.isEmpty(cardResponseInfo.data.card.id) ?
                cardResponseInfo.data.card.id : null;

       // When the card is complete, the details screen has already been opened and this screen
       // finished, so nothing below runs.
       if (!verifyCardDetailsAndOpenCardDetailsActivity()) {

           if (!isFirstImage) {
               mStep1TextView.setText(getString(R.string.capture_front_of_card));
           } else {
               // Front captured; reset the pager to capture the back side
               mStep1TextView.setText(getString(R.string.capture_back_of_card));
               isFirstImage = false;
               // Detaching the old adapter before setting a new one drops the front-side fragment,
               // so a fresh ImageScannerFragment is created for the back.
               mViewPager.setAdapter(null);
               CardScannerPagerAdapter adapter = new CardScannerPagerAdapter(getSupportFragmentManager(),
                       FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
               mViewPager.setAdapter(adapter);
           }
       }
    }

    @Override
    public void onUpdateCardError(int errorCode, String errorMessage) {

        // When checkRefreshTokenValidity returns false, no error dialog is shown.
        if (!checkRefreshTokenValidity(errorMessage, errorCode))
            return;

        AppAlertDialog.showErrorDialog(this, errorMessage);
    }

    /**
     * This and getCardDetails return null until a successful response has been handled.
     */
    @Override
    public String getCardID() {
        return mCardId;
    }

    @Override
    public Card getCardDetails() {
        return mCardDetails;
    }

    public boolean verifyCardDetailsAndOpenCardDetailsActivity() {

        // Both sides must be present. A card with only a front returns false, and the caller moves
        // on to the back capture.
        if (mCardDetails == null || mCardDetails.front == null || mCardDetails.back == null)
            return false;

        Intent intent = new Intent(mContext, CardDetailsActivity.class);
        intent.putExtra(CardDetailsActivity.CARD_DETAILS_KEY, mCardDetails);
        startActivity(intent);
        // Finishing takes the scanner off the back stack, so back from the details screen does not
        // return to this instance.
        finish();
        return true;
    }

    public void showBadErrorImageDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog);
        TextView btn_cancel = dialog.findViewById(R.id.tv_cancel);
        TextView btn_try_again = dialog.findViewById(R.id.tv_try_again);
        // Try again only closes the dialog and stays on the scanner; cancel closes it and then
        // runs the normal back handling.
        btn_try_again.setOnClickListener(v -> dialog.dismiss());
        btn_cancel.setOnClickListener(v -> {

            dialog.dismiss();
            onBackPressed();
        });
        dialog.show();
    }

    /**
     * With a single title getCount is 1, and every getItem call builds a new ImageScannerFragment.
     */
    private class CardScannerPagerAdapter extends FragmentStatePagerAdapter {

        String[] mTitles = new String[]{getString(R.string.cardscanner_back_card_scan_title)};

        public CardScannerPagerAdapter(FragmentManager fragmentManager, int behavior) {

            super(fragmentManager, behavior);
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageScannerFragment.newInstance();
        }

    }
}
