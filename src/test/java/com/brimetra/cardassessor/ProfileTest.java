/*
 * Robolectric tests of the profile area: settings links, photo upload, profile edits, password
 * change, the notification setting, sign-out and account deletion. Tests build screens directly or
 * through launcher helpers. They check each outcome both on screen, through toasts and dialogs,
 * and on the backend, through userDetails, mediaFile or raw requests. BackendServer.stop is called
 * partway through some tests so that later requests fail and the screens must report the failure.
 */
package com.brimetra.cardassessor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.brimetra.cardassessor.Activities.ChangePasswordActivity;
import com.brimetra.cardassessor.Activities.EditProfileActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.ManageSubscriptionsActivity;
import com.brimetra.cardassessor.Activities.NotificationActivity;
import com.brimetra.cardassessor.Activities.PaymentMethodsHomeActivity;
import com.brimetra.cardassessor.Activities.ProfileSettingsActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Activities.WelcomeActivity;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.Map;

import backend.BackendServer;

public class ProfileTest extends AppTestCase {

    /**
     * Signs up before building the settings screen directly, skipping the launcher path that
     * profileFromLauncher takes.
     */
    private static ProfileSettingsActivity profile() {
        signUp(EMAIL, PASSWORD);
        return Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
    }

    @Test
    public void profileShowsDetailsLinksAndUploadsPhoto() {
        ProfileSettingsActivity profile = profileFromLauncher();
        // The edit button becoming visible is what the tests wait on before using the loaded
        // profile.
        waitFor(() -> profile.findViewById(R.id.profile_settings_button_edit_profile).getVisibility() == View.VISIBLE);
        // links and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] links = {R.id.profile_settings_relativelayout_manage_subscriptions, R.id.profile_settings_relativelayout_payment_methods,
                R.id.profile_settings_relativelayout_notification_settings, R.id.profile_settings_relativelayout_change_password};
        Class<?>[] screens = {ManageSubscriptionsActivity.class, PaymentMethodsHomeActivity.class, NotificationActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < links.length; i++) {
            profile.findViewById(links[i]).performClick();
            started(screens[i]);
        }
        profile.findViewById(R.id.profile_settings_constraintlayout_userpic).performClick();
        pickPhoto(profile);
        waitFor(() -> profile.getString(R.string.create_profile_profile_picture_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded picture is stored on the user record under a profilePic/ key, which
        // mediaFile is then called with.
        String key = userDetails().get("profilePicture").getAsString();
        assertTrue(key.startsWith("profilePic/"));
        mediaFile(key);
    }

    @Test
    public void changePasswordIsHiddenForEbaySignUp() {
        signUp(EMAIL, PASSWORD);
        // Setting the sign-up type to ebay before the screen is built hides the change-password
        // row.
        prefStore().setStringData("SIGN_UP_TYPE_KEY", "ebay");
        ProfileSettingsActivity profile = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.profile_settings_relativelayout_change_password).getVisibility());
    }

    @Test
    public void editProfileSendsChangedFieldsAndPhoto() {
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
        // The first save sends the new name, the new username and the picked photo together.
        save.performClick();
        waitFor(() -> edit.getString(R.string.update_user_info_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject user = userDetails();
        assertEquals("Ann Lee-Park", user.get("fullName").getAsString());
        assertEquals("ann.park", user.get("username").getAsString());
        assertTrue(user.get("profilePicture").getAsString().startsWith("profilePic/"));

        // The second save changes only the name. A toast count of 2 confirms that this second save
        // also succeeded.
        type(edit, R.id.edit_profile_edittext_name, "Ann Park");
        save.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Ann Park", userDetails().get("fullName").getAsString());

        edit.findViewById(R.id.edit_profile_textview_change_profile_pic_title).performClick();
        pickPhoto(edit);
        // With the backend stopped, the third save fails with the generic error dialog, and save
        // is left enabled.
        BackendServer.stop();
        save.performClick();
        waitFor(() -> "Something went wrong, please try again later.".equals(dialogMessage()));
        assertTrue(save.isEnabled());
    }

    @Test
    public void editProfileNamesAnAccountWithoutNameAfterAnEmptyPickAndACameraPhotoAcrossRecreation() {
        // Registers straight through the backend with only email and password, so the account
        // starts without a full name.
        backend("POST", "api.cardservice.example/user/register-user", Map.of("email", EMAIL, "password", PASSWORD));
        homeFromLauncher().findViewById(R.id.home_imageview_userpic).performClick();
        ProfileSettingsActivity profile = next(ProfileSettingsActivity.class);
        waitFor(() -> profile.findViewById(R.id.profile_settings_button_edit_profile).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.profile_settings_button_edit_profile).performClick();
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class, started(EditProfileActivity.class)).setup();
        controller.get().findViewById(R.id.edit_profile_textview_change_profile_pic_title).performClick();
        // The second item of the picture-source dialog starts an activity for result. Answering it
        // with RESULT_OK and no data is reported as an error.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Something went wrong, please try again later.", dialogMessage());

        controller.get().findViewById(R.id.edit_profile_textview_change_profile_pic_title).performClick();
        photoFromCameraAcrossRecreation(controller);
        // Taken from the controller after the recreation helper rather than before it, so it
        // refers to the current activity instance.
        EditProfileActivity edit = controller.get();
        type(edit, R.id.edit_profile_edittext_name, "Ann Lee");
        edit.findViewById(R.id.edit_profile_textview_save_title).performClick();
        waitFor(() -> edit.getString(R.string.update_user_info_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject user = userDetails();
        assertEquals("Ann Lee", user.get("fullName").getAsString());
        // A non-empty stored file shows that the camera photo itself was uploaded.
        assertTrue(mediaFile(user.get("profilePicture").getAsString()).length > 0);
    }

    @Test
    public void profilePhotoFromCameraSurvivesRecreationAndAFailedUploadIsReported() {
        signUp(EMAIL, PASSWORD);
        ActivityController<ProfileSettingsActivity> controller = Robolectric.buildActivity(ProfileSettingsActivity.class).setup();
        controller.get().findViewById(R.id.profile_settings_constraintlayout_userpic).performClick();
        photoFromCameraAcrossRecreation(controller);
        ProfileSettingsActivity profile = controller.get();
        waitFor(() -> profile.getString(R.string.create_profile_profile_picture_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mediaFile(userDetails().get("profilePicture").getAsString()).length > 0);

        // After a successful camera upload the backend is stopped, so the next picked photo fails
        // and the picture stays clickable.
        BackendServer.stop();
        View picture = profile.findViewById(R.id.profile_settings_constraintlayout_userpic);
        picture.performClick();
        pickPhoto(profile);
        waitFor(() -> "Something went wrong, please try again later.".equals(dialogMessage()));
        assertTrue(picture.isEnabled());
    }

    @Test
    public void changedPasswordSignsIn() {
        signUp(EMAIL, PASSWORD);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The wrong old password is refused asynchronously, so the error dialog is waited for.
        type(a, R.id.change_password_edittext_oldpassword, "wrong1");
        type(a, R.id.change_password_edittext_new_password, "newpass1");
        type(a, R.id.change_password_edittext_confirm_password, "newpass1");
        a.findViewById(R.id.change_password_button_change_password).performClick();
        waitFor(() -> "Your old password is incorrect".equals(dialogMessage()));
        // Only the old password is retyped; the new and confirm fields keep newpass1.
        type(a, R.id.change_password_edittext_oldpassword, PASSWORD);
        a.findViewById(R.id.change_password_button_change_password).performClick();
        waitFor(() -> a.getString(R.string.change_password_password_changed_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        // The stored token is cleared so that the sign-in below has to succeed with the new
        // password.
        prefStore().setStringData("AUTH_TOKEN_KEY", "");
        signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), "newpass1");
        waitForStarted(HomeActivity.class);
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedBeforeSending() {
        signUp(EMAIL, PASSWORD);
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.change_password_edittext_oldpassword, PASSWORD);
        type(a, R.id.change_password_edittext_new_password, "newpass1");
        type(a, R.id.change_password_edittext_confirm_password, "newpass2");
        a.findViewById(R.id.change_password_button_change_password).performClick();
        // The mismatch is refused synchronously, and the old password still signing in shows the
        // password was not changed.
        assertEquals(a.getString(R.string.change_password_new_confirm_password_not_matching_alert_message), dialogMessage());
        signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), PASSWORD);
        waitForStarted(HomeActivity.class);
    }

    @Test
    public void notificationSaveStoresTheChosenSetting() {
        signUp(EMAIL, PASSWORD);
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SwitchCompat sw = a.findViewById(R.id.profile_settings_switch_pushmessage_settings);
        // The switch is checked once the stored setting loads, and one click turns it off.
        waitFor(sw::isChecked);
        sw.performClick();
        // Saves twice without touching the switch again. Each save must add one toast and keep
        // notifications off, both on screen and on the backend.
        for (int saves = 1; saves <= 2; saves++) {
            a.findViewById(R.id.notification_button_save).performClick();
            int shown = saves;
            waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertEquals(a.getString(R.string.alert_message_push_notification_saved_successfully), ShadowToast.getTextOfLatestToast());
            assertFalse(sw.isChecked());
            assertFalse(userDetails().getAsJsonObject("settings").get("notifications").getAsBoolean());
        }
    }

    @Test
    public void signOutEndsSessionAndLaterLaunchGoesToSignIn() {
        ProfileSettingsActivity profile = profileFromLauncher();
        // The token is read before logout so the backend can be asked about it afterwards.
        String token = prefStore().getStringData("AUTH_TOKEN_KEY");
        // A Facebook access token is set so the test can check that logout clears it as well.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "YOUR_FACEBOOK_APP_ID", "fb-user", null, null, null, null, null, null, null));
        profile.findViewById(R.id.profile_settings_button_logout).performClick();
        assertEquals("", prefStore().getStringData("AUTH_TOKEN_KEY"));
        assertNull(AccessToken.getCurrentAccessToken());
        next(WelcomeActivity.class);
        // Polls with the old token until the backend answers success false. HttpURLConnection
        // throws from getInputStream for error codes, so responses of 400 and up are read from the
        // error stream.
        waitFor(() -> {
            HttpURLConnection request = request("GET", "api.cardservice.example/user/user-details");
            request.setRequestProperty("x-auth-token", token);
            try (InputStream in = request.getResponseCode() < 400 ? request.getInputStream() : request.getErrorStream()) {
                return !JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject().get("success").getAsBoolean();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // With the token gone, a fresh launch goes to sign-in.
        launch();
        next(SignInActivity.class);
    }

    @Test
    public void deletedAccountCanNoLongerSignIn() {
        ProfileSettingsActivity profile = profile();
        profile.findViewById(R.id.profile_settings_button_delete_account).performClick();
        // Idling the main looper shows the confirmation dialog before its delete view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_account_view_delete_title).performClick();
        waitForNext(WelcomeActivity.class);
        assertEquals(profile.getString(R.string.delete_account_account_deleted_successfully_message), ShadowToast.getTextOfLatestToast());
        signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(), PASSWORD);
        // Signing in again with the deleted account's password must end in the invalid-credentials
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Invalid email or password".equals(dialogMessage()));
    }
}
