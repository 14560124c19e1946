package com.brimetra.cardassessor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brimetra.cardassessor.Activities.CardDetailsActivity;
import com.brimetra.cardassessor.Activities.GradedCardActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.QRCodeResultActivity;
import com.brimetra.cardassessor.Dialogs.CardActionsBottomDialog;
import com.brimetra.cardassessor.Fragments.CollectionsFragment;
import com.brimetra.cardassessor.Fragments.MarketplaceFragment;
import com.brimetra.cardassessor.Fragments.MyCardsFragment;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CardListsTest extends AppTestCase {

    @After
    public void unpay() {
        BackendServer.paymentsPaid = false;
    }

    @Test
    public void myCardsShowPageByPage() {
        signUp(EMAIL, PASSWORD);
        gradedCards(11);
        RecyclerView list = list(home(), MyCardsFragment.class, 10);
        assertEquals("Player 1", name(list, 0));
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(List.of("Player 10", "Player 11"), List.of(name(list, 9), name(list, 10)));
    }

    @Test
    public void dragReordersAndDeleteAfterDragRemovesTheChosenCard() {
        signUp(EMAIL, PASSWORD);
        List<String> ids = gradedCards(3);
        HomeActivity home = home();
        RecyclerView list = list(home, MyCardsFragment.class, 3);
        drag(list, 0, 2);
        assertEquals(List.of("Player 2", "Player 3", "Player 1"), List.of(name(list, 0), name(list, 1), name(list, 2)));
        waitFor(() -> ids("api.cardgrading.example/sports-card/graded-cards/10/1").equals(List.of(ids.get(1), ids.get(2), ids.get(0))));

        menu(home, list, 2).findViewById(R.id.card_actions_constraintlayout_delete_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("delete")).requireDialog()
                .findViewById(R.id.delete_card_view_delete_title).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Player 2", "Player 3"), List.of(name(list, 0), name(list, 1)));
        assertEquals(List.of(ids.get(1), ids.get(2)), ids("api.cardgrading.example/sports-card/graded-cards/10/1"));
    }

    @Test
    public void cardMenuAddsToCollectionAndMarketplaceAndOpensAssessmentAndEdit() {
        signUp(EMAIL, PASSWORD);
        String id = gradedCards(1).get(0);
        linkEbay();
        HomeActivity home = home();
        RecyclerView list = list(home, MyCardsFragment.class, 1);

        menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_collection).performClick();
        waitFor(() -> ids("api.cardgrader.example/collection/cards/10/1").equals(List.of(id)));
        assertEquals(View.GONE, menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_collection).getVisibility());

        menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_marketplace).performClick();
        WebView market = page(home, MarketplaceFragment.class).requireView().findViewById(R.id.marketplace_webview);
        assertEquals(2, ((ViewPager2) home.findViewById(R.id.home_viewpager)).getCurrentItem());
        assertEquals("https://seller.cardapp.example/products/create-product?cardId=" + id, shadowOf(market).getLastLoadedUrl());
        waitFor(() -> "Item is added to listing successfuly.".equals(ShadowToast.getTextOfLatestToast()));

        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(0).select();
        RecyclerView reloaded = list(home, MyCardsFragment.class, 1);
        Dialog menu = menu(home, reloaded, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.card_actions_cardview_add_to_marketplace).getVisibility());
        menu.findViewById(R.id.card_actions_cardview_view_assessment).performClick();
        GradedCardDetailsActivity details = next(GradedCardDetailsActivity.class);
        waitFor(() -> ((TabLayout) details.findViewById(R.id.graded_card_details_tablayout)).getTabCount() == 2);

        menu(home, reloaded, 0).findViewById(R.id.card_actions_cardview_edit_card).performClick();
        CardDetailsActivity edit = next(CardDetailsActivity.class);
        assertEquals("Topps", ((Spinner) edit.findViewById(R.id.card_details_spinner_brand)).getSelectedItem());
        assertEquals(View.GONE, edit.findViewById(R.id.card_details_relativelayout_capture_image).getVisibility());
    }

    @Test
    public void collectionShowsPageTwoReordersAndDeletes() {
        signUp(EMAIL, PASSWORD);
        List<String> ids = gradedCards(20);
        for (int i = 19; i >= 0; i--) call("POST", "api.cardgrader.example/collection/add", Map.of("cardId", ids.get(i)));
        HomeActivity home = home();
        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(1).select();
        RecyclerView list = list(home, CollectionsFragment.class, 10);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Player 20", name(list, 19));

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 0, 2);
        waitFor(() -> ids("api.cardgrader.example/collection/cards/10/1").subList(0, 3).equals(List.of(ids.get(1), ids.get(2), ids.get(0))));

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.collection_card_item_imageview_dropdown).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.collection_popup_textview_delete_from_collection).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 19);
        assertEquals("Player 3", name(list, 0));
        assertEquals(ids.get(2), ids("api.cardgrader.example/collection/cards/10/1").get(0));
    }

    @Test
    public void cardImageShowsFullScreenAndItsScanOpensTheLink() throws Exception {
        signUp(EMAIL, PASSWORD);
        gradedCards(1);
        RecyclerView list = list(home(), MyCardsFragment.class, 1);
        list.getLayoutManager().findViewByPosition(0).performClick();
        GradedCardActivity card = next(GradedCardActivity.class);
        ImageView image = card.findViewById(R.id.graded_card_imageview_card_grade);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        image.performClick();
        HomeTest.scan(card, HomeTest.qrImage("https://example.org/card/7"));
        QRCodeResultActivity result = next(QRCodeResultActivity.class);
        assertEquals("https://example.org/card/7", ((TextView) result.findViewById(R.id.qrcode_result_textview_qr_result)).getText().toString());
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Fragment page(HomeActivity home, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isResumed()) found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    private static RecyclerView list(HomeActivity home, Class<? extends Fragment> type, int count) {
        RecyclerView list = page(home, type).requireView().findViewById(R.id.graded_cards_recyclerview_graded_cards);
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getLayoutManager().findViewByPosition(0) != null);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        TextView name = row.findViewById(R.id.graded_cards_textview_playername);
        return (name != null ? name : (TextView) row.findViewById(R.id.collection_card_item_textview_playername)).getText().toString();
    }

    /** Opens the card menu from the row's dropdown and returns the sheet. */
    private static Dialog menu(HomeActivity home, RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.graded_cards_imageview_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(CardActionsBottomDialog.TAG)).requireDialog();
    }

    /** Long-presses a row and drags it down by touch to another row's place, then lets go. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getLayoutManager().findViewByPosition(from), target = list.getLayoutManager().findViewByPosition(to);
        float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2f, end = y + target.getBottom() - row.getBottom() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        while (y < end) {
            y = Math.min(end, y + 10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- backend set-up through plain HTTP, as the signed-in user ----

    private static HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base") + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("x-auth-token", PrefStore.getInstance(RuntimeEnvironment.getApplication()).getStringData("AUTH_TOKEN_KEY"));
        return c;
    }

    static JsonObject call(String method, String path, Object body) {
        try {
            HttpURLConnection c = open(method, path);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
                c.getOutputStream().write(body instanceof byte[] ? (byte[]) body : new Gson().toJson(body).getBytes(UTF_8));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                String text = new String(in.readAllBytes(), UTF_8);
                assertTrue(path + ": " + text, status < 300);
                return JsonParser.parseString(text).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> ids(String path) {
        List<String> out = new ArrayList<>();
        for (JsonElement c : call("GET", path, null).getAsJsonObject("data").getAsJsonArray("cards")) out.add(c.getAsJsonObject().get("id").getAsString());
        return out;
    }

    /** Buys a plan, then submits and grades n cards ("Player 1" .. "Player n"); returns their ids in the listed order. */
    private static List<String> gradedCards(int n) {
        BackendServer.paymentsPaid = true;
        String secret = call("GET", "api.gradingapp.example/payment/save-card-client-secret", null).getAsJsonObject("data").get("clientSecret").getAsString();
        String method = call("POST", "api.stripe.com/v1/setup_intents/confirm", Map.of("clientSecret", secret, "number", "4242424242424242",
                "expMonth", "12", "expYear", "2040", "cvc", "123")).get("paymentMethodId").getAsString();
        call("POST", "api.gradingapp.example/pay/for-subscription", Map.of("subscriptionId", "sub_high", "paymentMethod", method, "amount", 39.99));
        call("PUT", "storage/public/cardFront/card.png", cardImage());
        List<String> ids = new ArrayList<>();
        for (int i = n; i >= 1; i--) {
            String id = call("POST", "api.cardapp.example/sports-card/v1/add-front", Map.of("cardFront", "cardFront/card.png"))
                    .getAsJsonObject("data").getAsJsonObject("card").get("id").getAsString();
            call("POST", "api.cardgrading.example/sports-card/add-card-data/" + id, Map.of("brand", "Topps", "year", 2001, "playerNames", List.of("Player " + i)));
            JsonObject graded = call("POST", "api.cardgrading.example/pay/v1/for-pending-cards", Map.of("cardId", id)).getAsJsonObject("data");
            assertEquals("graded", graded.get("status").getAsString());
            ids.add(0, id);
        }
        return ids;
    }

    /** A card-like picture: a framed light card on a dark plain background. */
    static byte[] cardImage() {
        BufferedImage img = new BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, 300, 420);
        g.setColor(new Color(235, 235, 235));
        g.fillRect(30, 30, 240, 360);
        g.setColor(new Color(30, 80, 160));
        g.fillRect(48, 48, 204, 324);
        g.setColor(new Color(220, 180, 60));
        g.fillOval(90, 120, 120, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Links an eBay account in the eBay sign-in stand-in and keeps its access token where the app reads it. */
    private static void linkEbay() {
        try {
            String location = open("GET", "auth.ebay.com/oauth2/authorize?response_type=code&username=ann&email=" + EMAIL).getHeaderField("Location");
            String token = open("GET", "api.cardservice.example/ebay/ebay-get-oauth?code=" + Uri.parse(location).getQueryParameter("code"))
                    .getHeaderField("ebay-access-token");
            PrefStore.getInstance(RuntimeEnvironment.getApplication()).setStringData("EBAY_ACCESS_TOKEN", token);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
