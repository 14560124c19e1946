/*
 * Decides at launch between the onboarding pager, the home screen and sign-in. If the onboarding
 * flag in PrefStore is set, it starts HomeActivity when an auth token is stored and SignInActivity
 * otherwise, finishing itself either way. If the flag is not set, it shows a three-page pager of
 * OnboardingFragment pages. Its skip link leads to sign-in, which sets the flag so that later
 * launches skip the pager.
 */
package com.brimetra.cardassessor.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brimetra.cardassessor.CustomUIViews.OnboardingViewPager;
import com.brimetra.cardassessor.Fragments.OnboardingFragment;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.PrefStore;

public class OnboardingActivity extends BaseActivity {
    /**
     * getCount uses mImages.length rather than this constant, and that array also holds three
     * entries.
     */
    public static final int ONBOARDING_PAGES_COUNT = 3;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check app is opened for 1st time.
        PrefStore prefStore = PrefStore.getInstance(this);
        // In this class the flag is set only by openSignInActivity.
        if (prefStore.getBooleanData("IS_ONBOARDING_FLOW_VISITED_BY_USER_KEY")) {
            // If user is logged in
            if (!TextUtils.isEmpty(prefStore.getStringData("AUTH_TOKEN_KEY"))) {
                // Both redirect methods call finish(), which does not return early. The layout and
                // pager below are still set up before the activity closes.
                openHomeActivity();
            } else {  // Start Login screen
                openSignInActivity();
            }
        }
        // super.onCreate runs only after the redirect checks. Only these checks and the PrefStore
        // reads come before it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        initUI();
    }

    private void openScannerActivity() {
        Intent scannerIntent = new Intent(this, CardScannerActivity.class);
        startActivity(scannerIntent);
        finish();
    }

    private void initUI() {
        mContext = this;
        TextView skipTextView = findViewById(R.id.onboarding_textview_skip);
        // Skipping goes straight to sign-in, which also marks onboarding as visited.
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignInActivity();
            }
        });
        OnboardingViewPager onboardingViewPager = findViewById(R.id.onboarding_viewpager);
        // With this behavior only the visible page's fragment reaches the resumed state, and the
        // other pages stay started.
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        onboardingViewPager.setAdapter(adapter);
    }

    /**
     * An inner, non-static class, so its field initializers read the activity's mContext. It must
     * be created after initUI sets mContext, as it is here.
     */
    class OnboardingPagerAdapter extends FragmentPagerAdapter {
        /**
         * Three parallel arrays indexed by page position. They must stay the same length, because
         * getCount uses mImages.length and getItem indexes all three arrays.
         */
        int[] mImages = new int[] {R.drawable.onboarding_one, R.drawable.onboarding_two, R.drawable.onboarding_three};
        String[] mTitles = new String[] {mContext.getString(R.string.onboarding_title_one), mContext.getString(R.string.onboarding_title_two), mContext.getString(R.string.onboarding_title_three)};
        String[] mSubtitles = new String[] {mContext.getString(R.string.onboarding_subtitle_one), mContext.getString(R.string.onboarding_subtitle_two), mContext.getString(R.string.onboarding_subtitle_three)};
        public OnboardingPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return mImages.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each position from 0 to 2 gets its own image, title and subtitle, along with the
            // position itself.
            return OnboardingFragment.newInstance(position, mImages[position], mTitles[position], mSubtitles[position]);
        }
    }

    private void openSignInActivity() {
        // The flag is set before leaving, so the next launch bypasses onboarding and goes to home
        // or sign-in depending on the stored token.
        PrefStore.getInstance(this).setBooleanData("IS_ONBOARDING_FLOW_VISITED_BY_USER_KEY", true);
        Intent signinIntent = new Intent(OnboardingActivity.this, SignInActivity.class);
        startActivity(signinIntent);
        finish();
    }

    /**
     * Reached only when onboarding was already visited and an auth token is stored.
     */
    private void openHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        startActivity(homeIntent);
        finish();
    }
}
