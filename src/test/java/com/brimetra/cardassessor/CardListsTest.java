/*
 * Tests Home's two card lists, My cards and the collection: paging, drag reordering, deleting, the
 * card actions menu, screen rotation, adding a card to the collection or marketplace, and the
 * full-screen card image with its QR scan. Cards are seeded by grading them through backend calls,
 * and the server's order is read back with ids so it can be compared with the rows on screen. The
 * list helper waits until a list holds the expected count and its first row is laid out; name,
 * menu and drag then act on laid-out rows found through the layout manager, running the main
 * looper so clicks, touches and dialogs take effect.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.brimetra.cardassessor.Activities.EbaySignInWebViewActivity;
import com.brimetra.cardassessor.Activities.GradedCardActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.QRCodeResultActivity;
import com.brimetra.cardassessor.Dialogs.CardActionsBottomDialog;
import com.brimetra.cardassessor.Fragments.CollectionsFragment;
import com.brimetra.cardassessor.Fragments.MarketplaceFragment;
import com.brimetra.cardassessor.Fragments.MyCardsFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Native graphics and a tall screen let real layout happen, so several rows get positions and
 * findViewByPosition can return them for drags and clicks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class CardListsTest extends AppTestCase {

    @Test
    public void myCardsShowPageByPage() {
        signUp(EMAIL, PASSWORD);
        // Eleven cards fill one page of ten plus a second page holding one card.
        gradedCards(11);
        RecyclerView list = list(home(), MyCardsFragment.class, 10);
        assertEquals("Player 1", name(list, 0));
        // Scrolling far past the end triggers loading of the next page.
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
        // Moving the first row below the third gives the order 2, 3, 1; the test then waits until
        // the server stores the same order.
        drag(list, 0, 2);
        assertEquals(List.of("Player 2", "Player 3", "Player 1"), List.of(name(list, 0), name(list, 1), name(list, 2)));
        waitFor(() -> ids("api.cardgrading.example/sports-card/graded-cards/10/1").equals(List.of(ids.get(1), ids.get(2), ids.get(0))));

        menu(home, list, 2).findViewById(R.id.card_actions_constraintlayout_delete_card).performClick();
        // The delete click shows a dialog fragment tagged "delete"; idling commits it so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("delete")).requireDialog()
                .findViewById(R.id.delete_card_view_delete_title).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Player 2", "Player 3"), List.of(name(list, 0), name(list, 1)));
        assertEquals(List.of(ids.get(1), ids.get(2)), ids("api.cardgrading.example/sports-card/graded-cards/10/1"));

        // Dropping a row onto its own place must not move anything, even after a drag and a delete
        // changed the list.
        drag(list, 1, 1);
        assertEquals(List.of("Player 2", "Player 3"), List.of(name(list, 0), name(list, 1)));
    }

    @Test
    public void cardMenuAndDeleteDialogCloseOnRotation() {
        signUp(EMAIL, PASSWORD);
        gradedCards(1);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        menu(controller.get(), list(controller.get(), MyCardsFragment.class, 1), 0);
        // Recreating the activity stands for a rotation; the card menu sheet must not come back on
        // the new activity.
        HomeActivity home = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(CardActionsBottomDialog.TAG));

        menu(home, list(home, MyCardsFragment.class, 1), 0).findViewById(R.id.card_actions_constraintlayout_delete_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same holds for the delete confirmation, and the list must still show its one card
        // afterwards.
        HomeActivity rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("delete"));
        list(rotated, MyCardsFragment.class, 1);
    }

    @Test
    public void leavingAndComingBackWhileAListLoadsOrACardIsDeletedKeepsEachCardOnce() throws Exception {
        signUp(EMAIL, PASSWORD);
        // Both cards also go into the collection, so that tab can be checked at the end.
        for (String id : gradedCards(2)) backend("POST", "api.cardgrader.example/collection/add", Map.of("cardId", id));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = list(comeBackTwice(home), MyCardsFragment.class, 2);
        // Two overlapping reloads of page 1 must still leave exactly two rows once both answers
        // are handled.
        assertEquals(2, settled(list));

        menu(home.get(), list, 1).findViewById(R.id.card_actions_constraintlayout_delete_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("delete")).requireDialog()
                .findViewById(R.id.delete_card_view_delete_title).performClick();
        // The card is gone on the server while its answer waits; the user leaves and comes back before it is handled.
        while (ids("api.cardgrading.example/sports-card/graded-cards/10/1").size() != 1) Thread.sleep(20);
        // Leaving and returning reloads the list while the delete's answer is still pending.
        home.pause().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Only Player 1 may remain, once, after both the reload and the delete answer are handled.
        assertEquals(1, settled(list));
        assertEquals("Player 1", name(list, 0));

        ((TabLayout) home.get().findViewById(R.id.home_tablayout)).getTabAt(1).select();
        // The collection tab gets the same double come-back and must also keep its one card once.
        resumedFragment(home.get(), CollectionsFragment.class);
        assertEquals(1, settled(list(comeBackTwice(home), CollectionsFragment.class, 1)));
    }

    /** Leaves the screen and comes back, which reloads page 1, and while that answer waits on the main thread does so again. */
    private static HomeActivity comeBackTwice(ActivityController<HomeActivity> home) throws InterruptedException {
        home.pause().resume();
        // A real sleep, not looper idling, lets the first reload's answer arrive while the main
        // thread has not yet handled it.
        Thread.sleep(500);
        return home.pause().resume().get();
    }

    @Test
    public void cardMenuAddsToCollectionAndMarketplaceAndOpensAssessmentAndEdit() {
        signUp(EMAIL, PASSWORD);
        String id = gradedCards(1).get(0);
        // With an eBay token already stored, Add to marketplace goes straight to the Marketplace
        // tab instead of the sign-in screen.
        linkEbay();
        HomeActivity home = home();
        RecyclerView list = list(home, MyCardsFragment.class, 1);

        menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_collection).performClick();
        waitFor(() -> ids("api.cardgrader.example/collection/cards/10/1").equals(List.of(id)));
        // Once the card is in the collection, reopening the menu hides the Add to collection
        // option.
        assertEquals(View.GONE, menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_collection).getVisibility());

        menu(home, list, 0).findViewById(R.id.card_actions_cardview_add_to_marketplace).performClick();
        WebView market = resumedFragment(home, MarketplaceFragment.class).requireView().findViewById(R.id.marketplace_webview);
        // Add to marketplace switches Home's pager to the third page, the Marketplace tab, and
        // loads the product form with the card id.
        assertEquals(2, ((ViewPager2) home.findViewById(R.id.home_viewpager)).getCurrentItem());
        assertEquals("https://seller.cardapp.example/products/create-product?cardId=" + id, shadowOf(market).getLastLoadedUrl());
        // The toast text is compared exactly as the app spells it.
        waitFor(() -> "Item is added to listing successfuly.".equals(ShadowToast.getTextOfLatestToast()));

        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(0).select();
        RecyclerView reloaded = list(home, MyCardsFragment.class, 1);
        Dialog menu = menu(home, reloaded, 0);
        // After listing, a freshly loaded menu hides Add to marketplace.
        assertEquals(View.GONE, menu.findViewById(R.id.card_actions_cardview_add_to_marketplace).getVisibility());
        menu.findViewById(R.id.card_actions_cardview_view_assessment).performClick();
        GradedCardDetailsActivity details = next(GradedCardDetailsActivity.class);
        // View assessment opens the details screen, which must end up with two tabs.
        waitFor(() -> ((TabLayout) details.findViewById(R.id.graded_card_details_tablayout)).getTabCount() == 2);

        menu(home, reloaded, 0).findViewById(R.id.card_actions_cardview_edit_card).performClick();
        CardDetailsActivity edit = next(CardDetailsActivity.class);
        // Edit opens the card form filled from the graded card, with the image capture area
        // hidden.
        assertEquals("Topps", ((Spinner) edit.findViewById(R.id.card_details_spinner_brand)).getSelectedItem());
        assertEquals(View.GONE, edit.findViewById(R.id.card_details_relativelayout_capture_image).getVisibility());
    }

    @Test
    public void addToMarketplaceSignsAnEmailAccountInWithEbayThenListsTheCard() {
        signUp(EMAIL, PASSWORD);
        gradedCards(1);
        HomeActivity home = homeFromLauncher();
        // Declining consent ends the sign-in screen with RESULT_CANCELED and leaves the card
        // unlisted.
        assertEquals(Activity.RESULT_CANCELED, addToMarketplaceThroughEbaySignIn(home, "decline=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listed());
        // Accepting with the account's own email ends with RESULT_OK, and the card is then listed.
        assertEquals(Activity.RESULT_OK, addToMarketplaceThroughEbaySignIn(home, "username=ann&email=" + EMAIL));
        waitFor(() -> "Item is added to listing successfuly.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed());
    }

    @Test
    public void collectionShowsPageTwoReordersAndDeletes() {
        signUp(EMAIL, PASSWORD);
        // Twenty cards make two pages of ten in the collection.
        List<String> ids = gradedCards(20);
        RecyclerView list = collection(ids, 10);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Player 20", name(list, 19));

        // Scrolling back to the top lays out the first rows again so drag can find them.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 0, 2);
        // Only the first three server ids are compared, since the drag touches only those rows.
        waitFor(() -> ids("api.cardgrader.example/collection/cards/10/1").subList(0, 3).equals(List.of(ids.get(1), ids.get(2), ids.get(0))));

        // Row 0 is now Player 2 after the drag; its popup deletes it, leaving Player 3 first.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.collection_card_item_imageview_dropdown).performClick();
        PopupWindow popup = shadowOf(application()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.collection_popup_textview_delete_from_collection).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 19);
        assertEquals("Player 3", name(list, 0));
        assertEquals(ids.get(2), ids("api.cardgrader.example/collection/cards/10/1").get(0));
    }

    @Test
    public void collectionRowDroppedInPlaceAfterADragAndADeleteStaysPut() {
        signUp(EMAIL, PASSWORD);
        List<String> ids = gradedCards(3);
        RecyclerView list = collection(ids, 3);
        // After the drag the order is 2, 3, 1; deleting row 0 leaves 3, 1.
        drag(list, 0, 2);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.collection_card_item_imageview_dropdown).performClick();
        shadowOf(application()).getLatestPopupWindow().getContentView().findViewById(R.id.collection_popup_textview_delete_from_collection).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Dropping the second row in place must keep 3, 1 on screen and on the server.
        drag(list, 1, 1);
        assertEquals(List.of("Player 3", "Player 1"), List.of(name(list, 0), name(list, 1)));
        assertEquals(List.of(ids.get(2), ids.get(0)), ids("api.cardgrader.example/collection/cards/10/1"));
    }

    @Test
    public void cardImageShowsFullScreenAndItsScanOpensTheLink() throws Exception {
        signUp(EMAIL, PASSWORD);
        gradedCards(1);
        RecyclerView list = list(home(), MyCardsFragment.class, 1);
        list.getLayoutManager().findViewByPosition(0).performClick();
        GradedCardActivity card = next(GradedCardActivity.class);
        ImageView image = card.findViewById(R.id.graded_card_imageview_card_grade);
        // The full image view is checked only once a bitmap has loaded into it.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // Permissions are granted before the tap so the scan can start without a permission
        // prompt.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        image.performClick();
        scanQrCode(card, qrCodeImage("https://example.org/card/7"));
        assertEquals("https://example.org/card/7", text(next(QRCodeResultActivity.class), R.id.qrcode_result_textview_qr_result));
    }

    private static HomeActivity home() {
        // Builds a new Home activity and runs it through create, start and resume on each call.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static RecyclerView list(HomeActivity home, Class<? extends Fragment> type, int count) {
        RecyclerView list = resumedFragment(home, type).requireView().findViewById(R.id.graded_cards_recyclerview_graded_cards);
        // Waits for the count and for row 0 to be laid out, since callers read or click rows right
        // after.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getLayoutManager().findViewByPosition(0) != null);
        return list;
    }

    /** Adds the cards to the collection, first one on top, then opens Home's collection tab: its list once it holds n rows. */
    private static RecyclerView collection(List<String> ids, int n) {
        // Cards are posted from last to first, so ids.get(0) is the last one added.
        for (int i = ids.size() - 1; i >= 0; i--) backend("POST", "api.cardgrader.example/collection/add", Map.of("cardId", ids.get(i)));
        HomeActivity home = home();
        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(1).select();
        return list(home, CollectionsFragment.class, n);
    }

    private static String name(RecyclerView list, int position) {
        // Scrolls to the row and idles so it is laid out before findViewByPosition.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        TextView name = row.findViewById(R.id.graded_cards_textview_playername);
        // My cards rows and collection rows use different name view ids; the collection id is used
        // when the My cards one is absent.
        return (name != null ? name : (TextView) row.findViewById(R.id.collection_card_item_textview_playername)).getText().toString();
    }

    /** The number of rows once the answers under way have come in. */
    private static int settled(RecyclerView list) throws InterruptedException {
        // A real sleep lets pending network answers arrive; idling then handles them before the
        // count is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getItemCount();
    }

    /** Opens the card menu from the row's dropdown and returns the sheet. */
    private static Dialog menu(HomeActivity home, RecyclerView list, int position) {
        // Idles first so the row's dropdown exists, and again after the click so the sheet's
        // fragment is committed.
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.graded_cards_imageview_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(CardActionsBottomDialog.TAG)).requireDialog();
    }

    /** Long-presses a row and drags it down by touch to another row's place, then lets go. */
    private static void drag(RecyclerView list, int from, int to) {
        // Example: row top 0, height 200 and target bottom 600 give y 100 and end 100 + 600 - 200
        // + 10 = 510, so the touch moves 410 px in 10 px steps and stops just past the target's
        // bottom.
        View row = list.getLayoutManager().findViewByPosition(from), target = list.getLayoutManager().findViewByPosition(to);
        float x = row.getLeft() + 20, y = row.getTop() + row.getHeight() / 2f, end = y + target.getBottom() - row.getBottom() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout is what starts the drag; moves sent earlier would
        // scroll the list instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        while (y < end) {
            y = Math.min(end, y + 10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // Each step lets the main looper run so the drag handler sees every move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A second of idling lets the drop animation end and the reorder request go out before
        // callers check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the card ids in the order the server lists them under data.cards on the given page.
     */
    private static List<String> ids(String path) {
        List<String> out = new ArrayList<>();
        for (JsonElement c : backend("GET", path, null).getAsJsonObject("data").getAsJsonArray("cards")) out.add(c.getAsJsonObject().get("id").getAsString());
        return out;
    }

    /** Buys a plan, then grades n cards ("Player 1" .. "Player n"); returns their ids in the listed order. */
    private static List<String> gradedCards(int n) {
        // Each call buys the higher plan before grading.
        subscribe("sub_high", 39.99);
        List<String> ids = new ArrayList<>();
        // Grades Player n first and Player 1 last, inserting each id at the front, so ids.get(0)
        // is Player 1's.
        for (int i = n; i >= 1; i--) ids.add(0, gradedCard(Map.of("brand", "Topps", "year", 2001, "playerNames", List.of("Player " + i))).get("id").getAsString());
        return ids;
    }

    /**
     * My cards, the card menu's Add to marketplace, the eBay sign-in screen it starts for a result and the consent
     * page's answer, whose redirect the screen reads; hands the screen's result back to Home and returns it.
     */
    private static int addToMarketplaceThroughEbaySignIn(HomeActivity home, String answer) {
        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(0).select();
        menu(home, list(home, MyCardsFragment.class, 1), 0).findViewById(R.id.card_actions_cardview_add_to_marketplace).performClick();
        // Peeked before next consumes it, so the same request intent can be used when handing the
        // result back.
        Intent request = shadowOf(application()).peekNextStartedActivity();
        EbaySignInWebViewActivity ebay = next(EbaySignInWebViewActivity.class);
        WebView web = ebay.findViewById(R.id.ebay_signin_webview);
        // The consent request is the sign-in page's URL without its scheme, with the test's answer
        // appended as query parameters.
        String consent = shadowOf(web).getLastLoadedUrl().replace("https://", "") + "&" + answer;
        // Feeding the redirect's Location to the screen's WebViewClient acts as if the page had
        // navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("GET", consent).getHeaderField("Location"));
        waitFor(ebay::isFinishing);
        // The finished screen's result is delivered to Home by hand for the same request intent.
        shadowOf(home).receiveResult(request, shadowOf(ebay).getResultCode(), null);
        return shadowOf(ebay).getResultCode();
    }

    private static boolean listed() {
        // Reads the first card on page 1 of My cards; with one card seeded that is the card under
        // test.
        JsonElement card = backend("GET", "api.cardgrading.example/sports-card/graded-cards/10/1", null).getAsJsonObject("data").getAsJsonArray("cards").get(0);
        return card.getAsJsonObject().get("inListing").getAsBoolean();
    }

    /** Links an eBay account in the eBay sign-in stand-in and keeps its access token where the app reads it. */
    private static void linkEbay() {
        // The authorize request redirects with a code in its Location; that code is exchanged for
        // a token returned in a response header.
        String location = request("GET", "auth.ebay.com/oauth2/authorize?response_type=code&username=ann&email=" + EMAIL).getHeaderField("Location");
        String token = request("GET", "api.cardservice.example/ebay/ebay-get-oauth?code=" + Uri.parse(location).getQueryParameter("code"))
                .getHeaderField("ebay-access-token");
        // Stored under EBAY_ACCESS_TOKEN through prefStore before Home starts.
        prefStore().setStringData("EBAY_ACCESS_TOKEN", token);
    }
}
