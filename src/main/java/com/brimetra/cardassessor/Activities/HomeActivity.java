/*
 * Hosts the five-page home screen and routes the user to the scanners and to profile settings.
 * initUI connects a pager that cannot be swiped to a tab bar of custom icon-and-title views. It
 * recolours tabs when the selection changes and hides the header on every page after the second.
 * When launched with the bad-image flag, it goes straight to the card scanner if the camera check
 * passes. The scan button leads through a permission check to a QR scanner started for a result,
 * and a non-empty result is forwarded to QRCodeResultActivity. Every onResume refetches the user
 * details to load the profile picture.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.brimetra.cardassessor.Fragments.CollectionsFragment;
import com.brimetra.cardassessor.Fragments.DillyLiveFragment;
import com.brimetra.cardassessor.Fragments.MarketplaceFragment;
import com.brimetra.cardassessor.Fragments.MyCardsFragment;
import com.brimetra.cardassessor.Fragments.NFTFragment;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IGetUserDetailsView;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.Dialog.AppAlertDialog;
import com.brimetra.cardassessor.Utils.PermissionUtility;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Request code that onActivityResult matches to recognise results coming back from the QR
     * scanner.
     */
    private final static int REQUEST_CODE_QR_SCAN = 101;

    private ViewPager2 mViewPager;
    private ImageView mUserPicImageView;
    private Context mContext;

    private List<Fragment> mFragmentList = new ArrayList<>();

    /**
     * Written by openMarketplaceFragment and read back through getAddCardToMarketplaceURL; no
     * other code in this class reads it.
     */
    private String mAddCardToMarketplaceURL;

    /**
     * Builds pages by position only, so this order must match the tabIcons array and the
     * home_nav_bar_items titles, which use the same index. Any position above 3 falls through to
     * the last page.
     */
    private static class CardTypeAdapter extends FragmentStateAdapter {
        private static final int FRAGMENTS_COUNT = 5;

        public CardTypeAdapter(FragmentActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return MyCardsFragment.newInstance();
            } else if (position == 1) {
                return CollectionsFragment.newInstance();
            } else if (position == 2) {
                return MarketplaceFragment.newInstance();
            } else if (position == 3) {
                return NFTFragment.newInstance();
            } else {
                return DillyLiveFragment.newInstance();
            }
        }

        @Override
        public int getItemCount() {
            return FRAGMENTS_COUNT;
        }
    }

    public String getAddCardToMarketplaceURL() {
        return mAddCardToMarketplaceURL;
    }

    public void setAddCardToMarketplaceURL(String addCardToMarketplaceURL) {
        mAddCardToMarketplaceURL = addCardToMarketplaceURL;
    }

    /**
     * The URL is stored before the page switch, so it is already set when the marketplace page is
     * shown. Index 2 is the marketplace page in CardTypeAdapter, and true animates the move.
     */
    public void openMarketplaceFragment(String addCardToMarketplaceURL) {
        setAddCardToMarketplaceURL(addCardToMarketplaceURL);
        //update view pager to new page position.
        mViewPager.setCurrentItem(2, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initUI();
    }

    private void initUI() {

        ImageView imageViewScan;
        ConstraintLayout headerConstraintLayout;
        TextView headerTitleTextView;
        TabLayout tabLayout;

        mContext = this;

        // When launched with BAD_IMAGE_ERROR_KEY set to true and the camera check passes, the card
        // scanner opens at once with the same flag. Otherwise only the request code 123 path in
        // onRequestPermissionsResult can open it.
        boolean hasExtra = getIntent().hasExtra("BAD_IMAGE_ERROR_KEY");
        if (hasExtra) {
            boolean showError = getIntent().getBooleanExtra("BAD_IMAGE_ERROR_KEY", false);
            if (showError) {
                // Check permission
                if (PermissionUtility.checkCameraPermission(mContext)) {
                    openCardScannerActivity();
                }
            }
        }

        headerConstraintLayout = findViewById(R.id.home_constraintlayout_header);
        headerTitleTextView = findViewById(R.id.home_textview_my_cards_title);
        imageViewScan = findViewById(R.id.home_imageview_scan);
        mUserPicImageView = findViewById(R.id.home_imageview_userpic);

        imageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQRCodeTask();
            }
        });

        mViewPager = findViewById(R.id.home_viewpager);
        // Swiping is disabled, so pages change only through tab taps or openMarketplaceFragment.
        mViewPager.setUserInputEnabled(false);

        CardTypeAdapter cardTypeAdapter = new CardTypeAdapter(this);
        mViewPager.setAdapter(cardTypeAdapter);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The header shows only on the first two pages. For example, positions 2 to 4 hide
                // it, position 0 shows the my-cards title and position 1 shows the collection
                // title.
                if (position > 1) {
                    headerConstraintLayout.setVisibility(View.GONE);
                } else {
                    headerConstraintLayout.setVisibility(View.VISIBLE);

                    if (position == 0) {
                        headerTitleTextView.setText(getResources().getString(R.string.home_my_cards_title));
                    } else {
                        headerTitleTextView.setText(getResources().getString(R.string.home_my_collection_title));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

        });

        // Both this titles array and tabIcons are indexed by pager position, so each needs at
        // least five entries in the adapter's order.
        final String[] homeNavBarTitlesArray = getResources().getStringArray(R.array.home_nav_bar_items);

        int[] tabIcons = {
                R.drawable.ic_home_my_cards,
                R.drawable.ic_home_collections,
                R.drawable.ic_home_marketplace,
                R.drawable.ic_home_chat,
                R.drawable.ic_home_dilly_live
        };

        tabLayout = findViewById(R.id.home_tablayout);
        // Each tab gets a freshly inflated icon-and-title view. Position 0 is coloured green here
        // because the selection listener is added only after attach, so it never fires for the
        // first tab, which starts out selected.
        final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, mViewPager, (tab, position) -> {

            final View tabCustomView = LayoutInflater.from(mContext).inflate(R.layout.layout_home_tab_item, null, false);
            TextView tabTitleTextView = tabCustomView.findViewById(R.id.home_tab_item_textview_title);
            ImageView imageviewIcon = tabCustomView.findViewById(R.id.home_tab_item_imageview_icon);
            tabTitleTextView.setText(homeNavBarTitlesArray[position]);
            imageviewIcon.setImageResource(tabIcons[position]);

            FrameLayout frameLayout = new FrameLayout(mContext);
            frameLayout.addView(tabCustomView);
            tab.setCustomView(tabCustomView);

            if (position == 0) {
                imageviewIcon.setColorFilter(getResources().getColor(R.color.green9), android.graphics.PorterDuff.Mode.SRC_IN);
                tabTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.green9));
            }
        });
        tabLayoutMediator.attach();
        // Selected tabs turn green and unselected tabs turn white. The tab whose title matches
        // entry 4 of the titles array swaps its drawable instead of applying a tint.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                View tabCustomView = tab.getCustomView();
                if (tabCustomView != null) {
                    TextView tabTitleTextView = tabCustomView.findViewById(R.id.home_tab_item_textview_title);
                    ImageView imageviewIcon = tabCustomView.findViewById(R.id.home_tab_item_imageview_icon);

                    // The special tab is found by its shown title with case ignored, so any tab
                    // whose title equals entry 4 in this way is handled the same way.
                    if (!tabTitleTextView.getText().toString().equalsIgnoreCase(homeNavBarTitlesArray[4])) {
                        imageviewIcon.setColorFilter(getResources().getColor(R.color.green9), android.graphics.PorterDuff.Mode.SRC_IN);
                        imageviewIcon.setColorFilter(getResources().getColor(R.color.green9), android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        imageviewIcon.setImageResource(R.drawable.ic_home_dilly_live_green);
                    }

                    tabTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.green9));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                View tabCustomView = tab.getCustomView();
                if (tabCustomView != null) {
                    ImageView imageviewIcon = tabCustomView.findViewById(R.id.home_tab_item_imageview_icon);
                    TextView tabTitleTextView = tabCustomView.findViewById(R.id.home_tab_item_textview_title);

                    if (!tabTitleTextView.getText().toString().equalsIgnoreCase(homeNavBarTitlesArray[4])) {
                        imageviewIcon.setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                        imageviewIcon.setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        imageviewIcon.setImageResource(R.drawable.ic_home_dilly_live);
                    }

                    tabTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Tapping the profile picture opens the profile settings screen.
        mUserPicImageView.setOnClickListener(view -> startActivity(new Intent(mContext, ProfileSettingsActivity.class)));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the profile picture is refetched each time
        // rather than once in onCreate.
        getUserDetailTask();
    }

    // QR Code scan task
    private void scanQRCodeTask() {
        // Check permission
        if (PermissionUtility.checkPermission(mContext)) {
            openQRCodeActivity();
        }
    }

    private void openCardScannerActivity() {
        Intent intentScannerActivity = new Intent(this, CardScannerActivity.class);
        intentScannerActivity.putExtra("BAD_IMAGE_ERROR_KEY", true);
        startActivity(intentScannerActivity);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Under code 123, a granted first result opens the card scanner and anything else shows
        // the camera-permission error. Under code 124, both the first and second results must be
        // granted before the QR scanner opens.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCardScannerActivity();
            } else {
                AppAlertDialog.showErrorDialog(this, getString(R.string.imagescanner_camera_permission_error_message));
            }
        } else if (requestCode == 124) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openQRCodeActivity();
            } else {
                AppAlertDialog.showErrorDialog(this, getString(R.string.home_scan_qr_error_label), getString(R.string.home_scan_not_possible_message_alert));
            }
        }

    }

    private void openQRCodeActivity() {
        Intent i = new Intent(mContext, QrCodeActivity.class);
        // Started for a result so that onActivityResult receives the decoded text under
        // REQUEST_CODE_QR_SCAN.
        startActivityForResult(i, REQUEST_CODE_QR_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is checked first; an OK result carrying any other request code is
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_QR_SCAN) {
                if (data == null)
                    return;

                // Reads the decoded text using the extra key the QR scanner library puts it under.
                String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.d(TAG, "Have scan result in your app activity :" + result);

                // A null or empty decode shows a toast and opens nothing.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(getApplicationContext(), "Invalid QR Code.", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intentQRCodeResultActivity = new Intent(mContext, QRCodeResultActivity.class);
                intentQRCodeResultActivity.putExtra("QR_CODE_RESULT_KEY", result);
                startActivity(intentQRCodeResultActivity);
            }
        } else {
            // For a result that is not OK, the error dialog appears only when the decoding-error
            // extra is present. A cancel with no data, or data without that extra, returns
            // silently.
            Log.d(TAG, "COULD NOT GET A GOOD RESULT.");
            if (data == null)
                return;

            //Getting the passed result
            String result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image");
            if (result != null) {
                AppAlertDialog.showErrorDialog(this, "Scan Error", "QR Code could not be scanned");
            }

        }

    }

    // Get user details Task
    private void getUserDetailTask() {
        boolean isInternetAvailable = CommonUtils.isInternetAvailable(this);
        if (!isInternetAvailable) {
            return;
        }

        IGetUserDetailsView view = new IGetUserDetailsView() {
            @Override
            public void onGetUserDetailsSuccess(GettUserDetailsResponseInfo response) {
                // If user pic value is not null, then user the profile pic path to load.
                if (response != null) {
                    // The picture value is appended to a fixed base path to form the image URL.
                    // Missing data, a missing user or an empty picture name leaves the current
                    // image unchanged.
                    if (response.data != null && response.data.user != null && !TextUtils.isEmpty(response.data.user.profilePicture)) {
                        StringBuilder imagePath = new StringBuilder();
                        imagePath.append("https://profile-images.example/public/");
                        imagePath.append(response.data.user.profilePicture);
                        CommonUtils.loadImage(HomeActivity.this, mUserPicImageView, imagePath.toString());
                    }
                }
            }

            @Override
            public void onGetUserDetailsError(String message, int statusCode) {
                // If checkRefreshTokenValidity returns false, no dialog is shown; only a true
                // result lets the error message reach the user.
                if (!checkRefreshTokenValidity(message, statusCode)) {
                    return;
                }

                AppAlertDialog.showErrorDialog(HomeActivity.this, message);
            }
        };

        // The fetch is tagged with this activity's TAG, and its outcome arrives only through the
        // two callbacks of the view above.
        UserController.getInstance()
                .executeGetUserDetails(TAG, view);
    }

}
