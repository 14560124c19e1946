/*
 * Robolectric tests of the first-run flow. The package's launcher intent opens the intro pager,
 * and whether a later launch reaches sign-in or home depends on whether sign-up has stored a
 * token.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends AppTestCase {

    @Test
    public void launcherShowsFirstIntroPage() {
        Intent launcher = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        assertEquals(OnboardingActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
        assertEquals(activity.getString(R.string.onboarding_title_one), text(activity, R.id.onboarding_textview_title));
    }

    @Test
    public void introPagesLeadToSignInAndLaterLaunchesFollowTheToken() {
        OnboardingActivity intro = launch();
        ViewPager pager = intro.findViewById(R.id.onboarding_viewpager);
        // The pager has three pages, so index 2 is the last one.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Idling the main looper lets the pager attach the page fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so this
        // finds the third page's fragment.
        assertEquals(intro.getString(R.string.onboarding_title_three), text(intro.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.onboarding_viewpager + ":2").requireView(), R.id.onboarding_textview_title));
        intro.findViewById(R.id.onboarding_textview_skip).performClick();
        next(SignInActivity.class);

        // With no sign-up yet, a second launch still goes to sign-in. After signUp, the same
        // launch goes straight to home.
        launch();
        next(SignInActivity.class);
        signUp(EMAIL, PASSWORD);
        launch();
        started(HomeActivity.class);
    }
}
