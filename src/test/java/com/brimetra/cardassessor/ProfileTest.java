package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.brimetra.cardassessor.Activities.ChangePasswordActivity;
import com.brimetra.cardassessor.Activities.EditProfileActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.ManageSubscriptionsActivity;
import com.brimetra.cardassessor.Activities.NotificationActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.PaymentMethodsHomeActivity;
import com.brimetra.cardassessor.Activities.ProfileSettingsActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Activities.WelcomeActivity;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ProfileTest extends AppTestCase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PrefStore prefs() {
        return PrefStore.getInstance(app());
    }

    /** GETs a backend path with the given auth token; returns the JSON body (errors too). */
    static JSONObject get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base") + "/" + path).openConnection();
        c.setRequestProperty("x-auth-token", token);
        return new JSONObject(new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static JSONObject user() throws Exception {
        return get("api.cardservice.example/user/user-details", prefs().getStringData("AUTH_TOKEN_KEY")).getJSONObject("data").getJSONObject("user");
    }

    private static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
    }

    static <T extends Activity> T waitNext(Class<T> type) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(type);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Launcher → skip → sign-in → Home → avatar: the profile screen of a signed-in user. */
    static ProfileSettingsActivity profileFromLauncher() {
        signUp(EMAIL, PASSWORD);
        launch().findViewById(R.id.onboarding_textview_skip).performClick();
        SignInActivity signIn = next(SignInActivity.class);
        type(signIn, R.id.sign_in_edittext_email, EMAIL);
        type(signIn, R.id.sign_in_edittext_password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        HomeActivity home = waitNext(HomeActivity.class);
        home.findViewById(R.id.home_imageview_userpic).performClick();
        return next(ProfileSettingsActivity.class);
    }

    private static ProfileSettingsActivity profile() {
        signUp(EMAIL, PASSWORD);
        return Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
    }

    /** Answers the gallery pick of the activity with a PNG. */
    private static void pickPhoto(Activity a) {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void profileShowsDetailsLinksAndUploadsPhoto() throws Exception {
        ProfileSettingsActivity profile = profileFromLauncher();
        waitFor(() -> profile.findViewById(R.id.profile_settings_button_edit_profile).getVisibility() == View.VISIBLE);
        int[] links = {R.id.profile_settings_relativelayout_manage_subscriptions, R.id.profile_settings_relativelayout_payment_methods,
                R.id.profile_settings_relativelayout_notification_settings, R.id.profile_settings_relativelayout_change_password};
        Class<?>[] screens = {ManageSubscriptionsActivity.class, PaymentMethodsHomeActivity.class, NotificationActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < links.length; i++) {
            profile.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
        profile.findViewById(R.id.profile_settings_constraintlayout_userpic).performClick();
        pickPhoto(profile);
        waitFor(() -> profile.getString(R.string.create_profile_profile_picture_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        String key = user().getString("profilePicture");
        assertTrue(key.startsWith("profilePic/"));
        assertEquals(200, ((HttpURLConnection) new URL(System.getProperty("api.base") + "/media.cardapp.example/public/" + key).openConnection()).getResponseCode());
    }

    @Test
    public void changePasswordIsHiddenForEbaySignUp() {
        signUp(EMAIL, PASSWORD);
        prefs().setStringData("SIGN_UP_TYPE_KEY", "ebay");
        ProfileSettingsActivity profile = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.profile_settings_relativelayout_change_password).getVisibility());
    }

    @Test
    public void editProfileSendsChangedFieldsAndPhoto() throws Exception {
        ProfileSettingsActivity profile = profile();
        waitFor(() -> profile.findViewById(R.id.profile_settings_button_edit_profile).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.profile_settings_button_edit_profile).performClick();
        EditProfileActivity edit = next(EditProfileActivity.class);
        View save = edit.findViewById(R.id.edit_profile_textview_save_title);
        type(edit, R.id.edit_profile_edittext_name, "Ann Lee-Park");
        type(edit, R.id.edit_profile_edittext_username, "ann.park");
        assertEquals(View.VISIBLE, save.getVisibility());
        edit.findViewById(R.id.edit_profile_textview_change_profile_pic_title).performClick();
        pickPhoto(edit);
        save.performClick();
        waitFor(() -> edit.getString(R.string.update_user_info_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject u = user();
        assertEquals("Ann Lee-Park", u.getString("fullName"));
        assertEquals("ann.park", u.getString("username"));
        assertTrue(u.getString("profilePicture").startsWith("profilePic/"));
    }

    @Test
    public void changedPasswordSignsIn() {
        signUp(EMAIL, PASSWORD);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.change_password_edittext_oldpassword, "wrong1");
        type(a, R.id.change_password_edittext_new_password, "newpass1");
        type(a, R.id.change_password_edittext_confirm_password, "newpass1");
        a.findViewById(R.id.change_password_button_change_password).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message().equals("Your old password is incorrect"));
        type(a, R.id.change_password_edittext_oldpassword, PASSWORD);
        a.findViewById(R.id.change_password_button_change_password).performClick();
        waitFor(() -> a.getString(R.string.change_password_password_changed_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        prefs().setStringData("AUTH_TOKEN_KEY", "");
        signInReachesHome("newpass1");
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedBeforeSending() {
        signUp(EMAIL, PASSWORD);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.change_password_edittext_oldpassword, PASSWORD);
        type(a, R.id.change_password_edittext_new_password, "newpass1");
        type(a, R.id.change_password_edittext_confirm_password, "newpass2");
        a.findViewById(R.id.change_password_button_change_password).performClick();
        assertEquals(a.getString(R.string.change_password_new_confirm_password_not_matching_alert_message), message());
        signInReachesHome(PASSWORD);
    }

    /** Signs in through the sign-in screen with the given password; Home follows. */
    private static void signInReachesHome(String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.sign_in_edittext_email, EMAIL);
        type(signIn, R.id.sign_in_edittext_password, password);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationSaveTogglesTheStoredSetting() throws Exception {
        signUp(EMAIL, PASSWORD);
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SwitchCompat sw = a.findViewById(R.id.profile_settings_switch_pushmessage_settings);
        waitFor(sw::isChecked);
        a.findViewById(R.id.notification_button_save).performClick();
        waitFor(() -> a.getString(R.string.alert_message_push_notification_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sw.isChecked());
        assertFalse(user().getJSONObject("settings").getBoolean("notifications"));
    }

    @Test
    public void signOutEndsSessionAndLaterLaunchGoesToSignIn() throws Exception {
        ProfileSettingsActivity profile = profileFromLauncher();
        String token = prefs().getStringData("AUTH_TOKEN_KEY");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "YOUR_FACEBOOK_APP_ID", "fb-user", null, null, null, null, null, null, null));
        profile.findViewById(R.id.profile_settings_button_logout).performClick();
        assertEquals("", prefs().getStringData("AUTH_TOKEN_KEY"));
        assertNull(AccessToken.getCurrentAccessToken());
        next(WelcomeActivity.class);
        waitFor(() -> {
            try {
                return !get("api.cardservice.example/user/user-details", token).getBoolean("success");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        launch();
        next(SignInActivity.class);
    }

    @Test
    public void deletedAccountCanNoLongerSignIn() {
        ProfileSettingsActivity profile = profile();
        profile.findViewById(R.id.profile_settings_button_delete_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_account_view_delete_title).performClick();
        waitNext(WelcomeActivity.class);
        assertEquals(profile.getString(R.string.delete_account_account_deleted_successfully_message), ShadowToast.getTextOfLatestToast());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.sign_in_edittext_email, EMAIL);
        type(signIn, R.id.sign_in_edittext_password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message().equals("Invalid email or password"));
    }
}
