package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OnboardingTest extends AppTestCase {

    @Test
    public void launcherShowsFirstIntroPage() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OnboardingActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
        TextView title = activity.findViewById(R.id.onboarding_textview_title);
        assertEquals(activity.getString(R.string.onboarding_title_one), title.getText().toString());
    }

    @Test
    public void introPagesLeadToSignInAndLaterLaunchesFollowTheToken() {
        OnboardingActivity intro = launch();
        ViewPager pager = intro.findViewById(R.id.onboarding_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.onboarding_viewpager + ":2")
                .requireView().findViewById(R.id.onboarding_textview_title);
        assertEquals(intro.getString(R.string.onboarding_title_three), title.getText().toString());
        intro.findViewById(R.id.onboarding_textview_skip).performClick();
        next(SignInActivity.class);

        launch();
        next(SignInActivity.class);
        signUp(EMAIL, PASSWORD);
        launch();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    private static OnboardingActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
    }
}
