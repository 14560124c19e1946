/*
 * Robolectric tests that drive the home screen after a sign-up: launching from the launcher with a
 * profile picture already stored on the backend, loading the marketplace and NFT tabs into their
 * web views, and scanning QR codes through to the result screen. Each test signs up first, then
 * opens HomeActivity and acts on its views. It polls with waitFor for anything loaded
 * asynchronously before asserting.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.ProfileSettingsActivity;
import com.brimetra.cardassessor.Activities.QRCodeResultActivity;
import com.brimetra.cardassessor.Fragments.MarketplaceFragment;
import com.brimetra.cardassessor.Fragments.NFTFragment;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * Native graphics mode runs bitmap work, such as decoding the avatar and reading the scanned QR
 * images, with real graphics code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTestCase {

    @Test
    public void launcherSignsInToHomeWithFiveTabsAndAvatar() {
        signUp(EMAIL, PASSWORD);
        // The picture is uploaded to public storage and its path is registered as the profile
        // picture before Home opens, so the avatar has a stored image to fetch.
        send("PUT", "storage/public/profilePic/ann.jpg", testImage("card.jpg"));
        backend("POST", "api.cardservice.example/user/v1/add-update-profile-picture", Map.of("imageUrl", "profilePic/ann.jpg"));
        HomeActivity home = homeFromLauncher();

        TabLayout tabs = home.findViewById(R.id.home_tablayout);
        // Titles are matched by index against the string array. Each tab uses a custom view, so
        // its title is read from that view's text view rather than from the tab itself.
        String[] titles = home.getResources().getStringArray(R.array.home_nav_bar_items);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++)
            assertEquals(titles[i], text(tabs.getTabAt(i).getCustomView(), R.id.home_tab_item_textview_title));
        ImageView avatar = home.findViewById(R.id.home_imageview_userpic);
        // The avatar becomes a BitmapDrawable only once the stored picture is fetched and decoded,
        // so the click waits for that rather than for the layout's initial drawable.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        avatar.performClick();
        next(ProfileSettingsActivity.class);
    }

    @Test
    public void marketplaceAndNftTabsLoadTheirPages() {
        signUp(EMAIL, PASSWORD);
        // Built directly rather than from the launcher. It relies on the session that signUp left
        // behind.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tablayout);

        // Tab index 2 hosts MarketplaceFragment and index 3 hosts NFTFragment.
        tabs.getTabAt(2).select();
        WebView market = resumedFragment(home, MarketplaceFragment.class).requireView().findViewById(R.id.marketplace_webview);
        waitFor(() -> "https://marketplace.example/".equals(shadowOf(market).getLastLoadedUrl()));
        // Robolectric's WebView runs no pages and fires no client callbacks, so onPageStarted is
        // invoked directly to trigger what the fragment's client does when a page starts.
        shadowOf(market).getWebViewClient().onPageStarted(market, "https://marketplace.example/", null);
        PrefStore prefs = PrefStore.getInstance(home);
        // After that callback, the last loaded URL is a javascript: script. The asserts check that
        // it opens with a localStorage.setItem call, stores both stored tokens, and ends by
        // sending the page back to the marketplace URL. The script is used as each failure
        // message, and the order of the two setItem calls is left open.
        String script = shadowOf(market).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function() {localStorage.setItem('"));
        assertTrue(script, script.contains("','" + prefs.getStringData("REFRESH_TOKEN_KEY") + "');"));
        assertTrue(script, script.contains("','" + prefs.getStringData("AUTH_TOKEN_KEY") + "');"));
        assertTrue(script, script.endsWith("window.location.href='https://marketplace.example/'})()"));

        tabs.getTabAt(3).select();
        WebView nft = resumedFragment(home, NFTFragment.class).requireView().findViewById(R.id.chats_webview);
        // Checked without waiting, so the NFT page's URL must already be loaded by the time its
        // fragment is resumed.
        assertEquals("https://cardapp.example/gameover/", shadowOf(nft).getLastLoadedUrl());
    }

    @Test
    public void qrScanOpensAndCopiesTheLink() throws Exception {
        signUp(EMAIL, PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Camera and storage permissions are granted up front so the scan button goes straight to
        // scanning instead of asking.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        home.findViewById(R.id.home_imageview_scan).performClick();
        scanQrCode(home, qrCodeImage("example.org/card/42"));
        QRCodeResultActivity result = next(QRCodeResultActivity.class);
        assertEquals("https://example.org/card/42", text(result, R.id.qrcode_result_textview_qr_result));
        result.findViewById(R.id.qrcode_result_button_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/card/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link is copied successfully.", ShadowToast.getTextOfLatestToast());
        result.findViewById(R.id.qrcode_result_button_visit_website).performClick();
        Intent visit = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(Uri.parse("https://example.org/card/42"), visit.getData());

        // Upper-case payloads keep their one scheme, which the opened link gets in lower case.
        home.findViewById(R.id.home_imageview_scan).performClick();
        scanQrCode(home, qrCodeImage("HTTPS://EXAMPLE.ORG/CARD/42"));
        result = next(QRCodeResultActivity.class);
        assertEquals("https://EXAMPLE.ORG/CARD/42", text(result, R.id.qrcode_result_textview_qr_result));
        result.findViewById(R.id.qrcode_result_button_visit_website).performClick();
        assertEquals(Uri.parse("https://EXAMPLE.ORG/CARD/42"), shadowOf(result).getNextStartedActivity().getData());

        home.findViewById(R.id.home_imageview_scan).performClick();
        // A blank image resource, passed as a file path rather than rendered from a payload,
        // yields an error dialog instead of a result screen.
        scanQrCode(home, new File(HomeTest.class.getResource("/scan/blank.jpg").toURI()).getPath());
        assertEquals("QR Code could not be scanned", dialogMessage());
    }
}
