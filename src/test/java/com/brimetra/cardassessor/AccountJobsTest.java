/*
 * Drives the account screens end to end under Robolectric against the backend replacement. It
 * covers sign-up and sign-in, a password reset through a one-time code, eBay sign-in after the
 * session has run out, and profile creation with a username check and picture upload. Screens are
 * chained by taking the intent each screen starts and building the next activity from it. Each
 * step therefore also checks which screen came next.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brimetra.cardassessor.Activities.CreateProfileActivity;
import com.brimetra.cardassessor.Activities.EbaySignInWebViewActivity;
import com.brimetra.cardassessor.Activities.ForgotPasswordActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OtpActivity;
import com.brimetra.cardassessor.Activities.ResetPasswordActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Activities.SignupActivity;
import com.brimetra.cardassessor.Activities.WelcomeActivity;
import com.brimetra.cardassessor.Utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;

public class AccountJobsTest extends AppTestCase {

    @Test
    public void signUpFromLauncherGoesToCreateProfile() {
        // Skip on the intro leads to sign-in, and sign-in's link leads to sign-up.
        launch().findViewById(R.id.onboarding_textview_skip).performClick();
        next(SignInActivity.class).findViewById(R.id.sign_in_textview_signup).performClick();
        SignupActivity signup = next(SignupActivity.class);
        type(signup, R.id.signup_edittext_full_name, "Ann Lee");
        type(signup, R.id.signup_edittext_email, EMAIL);
        type(signup, R.id.signup_edittext_password, PASSWORD);
        signup.findViewById(R.id.signup_button_signup).performClick();
        // waitForNext is needed because the next screen starts only after the sign-up call
        // answers.
        waitForNext(CreateProfileActivity.class);
        assertEquals("Ann Lee", CommonUtils.getUserInfo().fullName);
        assertNotEquals("", prefStore().getStringData("AUTH_TOKEN_KEY"));
    }

    @Test
    public void signUpWithoutEmailShowsMessageAndSendsNothing() {
        // Built directly rather than from the launcher, so no other started activity is pending.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.signup_edittext_full_name, "Ann Lee");
        type(signup, R.id.signup_edittext_password, PASSWORD);
        signup.findViewById(R.id.signup_button_signup).performClick();
        // Idling runs the posted work, so the validation alert is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signup.getString(R.string.signup_email_empty_alert_message), dialogMessage());
        // The test takes an empty device-token setting and no started activity as proof that
        // nothing was sent.
        assertEquals("", prefStore().getStringData("FIREBASE_DEVICE_TOKEN_KEY"));
        assertNull(shadowOf(application()).getNextStartedActivity());
    }

    @Test
    public void signInGoesHomeWithNewTokens() {
        signUp(EMAIL, PASSWORD);
        // signUp already stored a token, and a successful sign-in must replace it.
        String signUpToken = prefStore().getStringData("AUTH_TOKEN_KEY");
        signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), PASSWORD);
        // Only the intent is checked; HomeActivity is not built.
        waitForStarted(HomeActivity.class);
        assertNotEquals(signUpToken, prefStore().getStringData("AUTH_TOKEN_KEY"));
        assertEquals(EMAIL, CommonUtils.getUserInfo().email);
    }

    @Test
    public void forgottenPasswordIsResetThroughOtpThenSignsIn() {
        signUp(EMAIL, PASSWORD);
        Robolectric.buildActivity(SignInActivity.class).setup().get().findViewById(R.id.sign_in_textview_forgot_password).performClick();
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.forgot_password_edittext_email, EMAIL);
        forgot.findViewById(R.id.forgot_password_button_send_instructions).performClick();
        OtpActivity otp = waitForNext(OtpActivity.class);
        // The code is read only after the resend toast appears, so the value BackendServer.lastOtp
        // reports is the one current after the resend.
        otp.findViewById(R.id.otp_textview_resend).performClick();
        waitFor(() -> otp.getString(R.string.activity_otp_code_resent_message).equals(ShadowToast.getTextOfLatestToast()));
        type(otp, R.id.otp_edittext_otp, BackendServer.lastOtp(EMAIL));
        otp.findViewById(R.id.otp_button_verify).performClick();
        ResetPasswordActivity reset = waitForNext(ResetPasswordActivity.class);
        type(reset, R.id.reset_password_edittext_new_password, "secret2");
        type(reset, R.id.reset_password_edittext_confirm_password, "secret2");
        reset.findViewById(R.id.reset_password_button_change_password).performClick();
        // After the reset the app goes to Welcome, and signing in there with "secret2" proves the
        // new password took effect.
        waitForNext(WelcomeActivity.class).findViewById(R.id.welcome_linearlayout_signin_with_email).performClick();
        signIn(next(SignInActivity.class), "secret2");
        waitForStarted(HomeActivity.class);
    }

    @Test
    public void ebaySignInFromWelcomeAfterSessionExpired() throws IOException {
        // With both lifetimes at 1 ms, the session cannot be renewed. The finally block restores
        // one hour and 30 days. 30L forces long arithmetic: 30 * 24 * 3,600,000 is 2,592,000,000,
        // which is beyond the int range.
        BackendServer.authTokenLifetimeMillis = 1;
        BackendServer.refreshTokenLifetimeMillis = 1;
        try {
            signUp(EMAIL, PASSWORD);
        } finally {
            BackendServer.authTokenLifetimeMillis = 3_600_000L;
            BackendServer.refreshTokenLifetimeMillis = 30L * 24 * 3_600_000L;
        }
        // CreateProfile's call meets the expired session and shows a dialog. Its positive button
        // must lead to Welcome with the stored token cleared.
        Robolectric.buildActivity(CreateProfileActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        WelcomeActivity welcome = waitForNext(WelcomeActivity.class);
        assertEquals("", prefStore().getStringData("AUTH_TOKEN_KEY"));

        welcome.findViewById(R.id.welcome_linearlaoyut_signin_with_ebay).performClick();
        WebView web = next(EbaySignInWebViewActivity.class).findViewById(R.id.ebay_signin_webview);
        // The page the WebView loaded is fetched with extra query parameters that give the eBay
        // account. Redirects are not followed, so the 302 and its Location header can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(CommonUtils.getApiUrl(shadowOf(web).getLastLoadedUrl())
                + "&username=annlee&email=ann.ebay@example.com&firstName=Ann&lastName=Lee").openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Handing Location to the WebViewClient stands in for the WebView following the redirect,
        // so the app completes the sign-in from that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        waitForNext(CreateProfileActivity.class);
        assertEquals("ann.ebay@example.com", CommonUtils.getUserInfo().email);
        assertEquals("Ann Lee", CommonUtils.getUserInfo().fullName);
        // The sign-up type recorded for this account is "ebay".
        assertEquals("ebay", prefStore().getStringData("SIGN_UP_TYPE_KEY"));
        assertNotEquals("", prefStore().getStringData("AUTH_TOKEN_KEY"));
    }

    @Test
    public void createProfileChecksUsernameUploadsPictureThenHome() {
        // Another account takes "annlee" first, so Ann's attempt below collides with it.
        signUp("bob@example.com", PASSWORD);
        CreateProfileActivity bob = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        type(bob, R.id.create_profile_edittext_username, "annlee");
        bob.findViewById(R.id.create_profile_button_get_started).performClick();
        waitForStarted(HomeActivity.class);

        signUp(EMAIL, PASSWORD);
        CreateProfileActivity profile = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        type(profile, R.id.create_profile_edittext_username, "annlee");
        profile.findViewById(R.id.create_profile_button_get_started).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("This username is already taken", dialogMessage());

        profile.findViewById(R.id.create_profile_constraintlayout_userpic).performClick();
        // Item 1 of the picture dialog is the gallery choice, which must start an ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> profile.getString(R.string.create_profile_profile_picture_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        // The stored key starts with "profilePic/", the user id and an underscore, and the media
        // host serves a non-empty file for it.
        String key = userDetails().get("profilePicture").getAsString();
        assertTrue(key.startsWith("profilePic/" + CommonUtils.getUserInfo().id + "_"));
        assertTrue(mediaFile(key).length > 0);

        // "ann.lee" is free, so Get started now leads Home.
        type(profile, R.id.create_profile_edittext_username, "ann.lee");
        profile.findViewById(R.id.create_profile_button_get_started).performClick();
        waitForStarted(HomeActivity.class);
    }

    @Test
    public void createProfileUploadsACameraPhotoTakenAcrossRecreationAndReportsAFailedUpload() {
        signUp(EMAIL, PASSWORD);
        ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class).setup();
        controller.get().findViewById(R.id.create_profile_constraintlayout_userpic).performClick();
        // The photo is taken while the activity is recreated, so the upload must still happen from
        // the recreated instance.
        photoFromCameraAcrossRecreation(controller);
        CreateProfileActivity profile = controller.get();
        waitFor(() -> profile.getString(R.string.create_profile_profile_picture_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mediaFile(userDetails().get("profilePicture").getAsString()).length > 0);

        // With the backend stopped, the next upload fails. The test checks the error dialog, that
        // the picture view takes clicks again, and that the spinner is hidden.
        BackendServer.stop();
        View picture = profile.findViewById(R.id.create_profile_constraintlayout_userpic);
        picture.performClick();
        pickPhoto(profile);
        waitFor(() -> "Something went wrong, please try again later.".equals(dialogMessage()));
        assertTrue(picture.isEnabled());
        assertEquals(View.GONE, profile.findViewById(R.id.progress_circular).getVisibility());
    }
}
