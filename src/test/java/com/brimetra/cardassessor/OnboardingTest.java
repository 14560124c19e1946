package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brimetra.cardassessor.Activities.OnboardingActivity;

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
}
