package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.ProfileSettingsActivity;
import com.brimetra.cardassessor.Activities.QRCodeResultActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Fragments.MarketplaceFragment;
import com.brimetra.cardassessor.Fragments.NFTFragment;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTestCase {

    @Test
    public void launcherSignsInToHomeWithFiveTabsAndAvatar() {
        signUp(EMAIL, PASSWORD);
        CardListsTest.call("PUT", "storage/public/profilePic/ann.png", CardListsTest.cardImage());
        CardListsTest.call("POST", "api.cardservice.example/user/v1/add-update-profile-picture", Map.of("imageUrl", "profilePic/ann.png"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get()
                .findViewById(R.id.onboarding_textview_skip).performClick();
        SignInActivity signIn = next(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        waitFor(signIn::isFinishing);
        HomeActivity home = next(HomeActivity.class);

        TabLayout tabs = home.findViewById(R.id.home_tablayout);
        String[] titles = home.getResources().getStringArray(R.array.home_nav_bar_items);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++)
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.home_tab_item_textview_title)).getText().toString());
        ImageView avatar = home.findViewById(R.id.home_imageview_userpic);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        avatar.performClick();
        next(ProfileSettingsActivity.class);
    }

    @Test
    public void marketplaceAndNftTabsLoadTheirPages() {
        signUp(EMAIL, PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tablayout);

        tabs.getTabAt(2).select();
        WebView market = webView(home, MarketplaceFragment.class, R.id.marketplace_webview);
        waitFor(() -> "https://marketplace.example/".equals(shadowOf(market).getLastLoadedUrl()));
        shadowOf(market).getWebViewClient().onPageStarted(market, "https://marketplace.example/", null);
        PrefStore prefs = PrefStore.getInstance(home);
        String script = shadowOf(market).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function() {localStorage.setItem('"));
        assertTrue(script, script.contains("','" + prefs.getStringData("REFRESH_TOKEN_KEY") + "');"));
        assertTrue(script, script.contains("','" + prefs.getStringData("AUTH_TOKEN_KEY") + "');"));
        assertTrue(script, script.endsWith("window.location.href='https://marketplace.example/'})()"));

        tabs.getTabAt(3).select();
        WebView nft = webView(home, NFTFragment.class, R.id.chats_webview);
        assertEquals("https://cardapp.example/gameover/", shadowOf(nft).getLastLoadedUrl());
    }

    @Test
    public void qrScanOpensAndCopiesTheLink() throws Exception {
        signUp(EMAIL, PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        home.findViewById(R.id.home_imageview_scan).performClick();
        scan(home, qrImage("example.org/card/42"));
        QRCodeResultActivity result = next(QRCodeResultActivity.class);
        assertEquals("https://example.org/card/42", ((TextView) result.findViewById(R.id.qrcode_result_textview_qr_result)).getText().toString());
        result.findViewById(R.id.qrcode_result_button_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/card/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link is copied successfully.", ShadowToast.getTextOfLatestToast());
        result.findViewById(R.id.qrcode_result_button_visit_website).performClick();
        Intent visit = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(Uri.parse("https://example.org/card/42"), visit.getData());

        home.findViewById(R.id.home_imageview_scan).performClick();
        scan(home, blankImage());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("QR Code could not be scanned", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    private static WebView webView(HomeActivity home, Class<? extends Fragment> page, int id) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (page.isInstance(f) && f.isResumed()) found[0] = f;
            return found[0] != null;
        });
        return found[0].requireView().findViewById(id);
    }

    /** Runs the scanner stand-in on the image, from the intent the activity started, and hands its result back. */
    static void scan(Activity from, String image) {
        System.setProperty("qrcode.image", image);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(QrCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(QrCodeActivity.class, started.intent).create().get();
        shadowOf(from).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    static String qrImage(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return save(b);
    }

    private static String blankImage() throws Exception {
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return save(b);
    }

    private static String save(Bitmap b) throws Exception {
        File f = File.createTempFile("scan", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
