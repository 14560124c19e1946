/*
 * Robolectric tests for live breaks. They cover how Home's Live tab lists breaks as the backend
 * marks them live, how a host saves a break and then creates, edits and deletes sale items on the
 * post screen, and how the seller's broadcast screen starts and stops streaming. Tests seed breaks
 * with postBreak, flip their live state through BackendServer, then drive the UI and poll until
 * asynchronous reloads settle. The shared helpers pick tomorrow as a start date, run the sale-item
 * editor and hand its result back to the host, open the Live tab after its first load, and ask the
 * backend whether a break is live.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.BuyerPlayerActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.PostDillyBreakActivity;
import com.brimetra.cardassessor.Activities.PostSaleItemActivity;
import com.brimetra.cardassessor.Activities.SellerBroadcastActivity;
import com.brimetra.cardassessor.Dialogs.UpdateUsernameDialog;
import com.brimetra.cardassessor.Fragments.DillyLiveFragment;
import com.brimetra.cardassessor.Fragments.LiveChatFragment;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

public class LiveBreaksTest extends AppTestCase {

    /**
     * Pressing the start-time field opens a date picker. Confirming it opens a second dialog,
     * whose positive button accepts its preset value. Calendar.add rolls over month and year, so
     * on Jan 31 the picked day is Feb 1, and MONTH stays zero-based, as updateDate expects.
     */
    private static void pickTomorrow(PostDillyBreakActivity host) {
        click(host.findViewById(R.id.post_dilly_break_edittext_start_time));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // The second dialog is the platform AlertDialog, not the AppCompat one imported above,
        // hence the fully qualified cast.
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Follows to PostSaleItemActivity, saves (or, with a null name, deletes) the item and hands RESULT_OK back. */
    private static void saveItem(Activity host, String name, String price) {
        // The started intent is peeked rather than taken, so next() can still consume it.
        // receiveResult is then given that same request intent, which it needs to route the result
        // to the host.
        Intent request = shadowOf(application()).peekNextStartedActivity();
        PostSaleItemActivity item = next(PostSaleItemActivity.class);
        // A null name selects the delete button, and price is ignored.
        if (name == null) {
            click(item.findViewById(R.id.post_sale_item_button_delete_item));
        } else {
            type(item, R.id.post_sale_item_edittext_item_name, name);
            type(item, R.id.post_sale_item_edittext_item_price, price);
            click(item.findViewById(R.id.post_dilly_live_button_add_item));
        }
        // The result is handed back only once the editor is finishing, so the host reacts to
        // RESULT_OK after the editor's action is done.
        waitFor(item::isFinishing);
        // Robolectric does not pass a finished activity's result to the activity that started it,
        // so RESULT_OK, with no data intent, is delivered to the host by hand.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, null);
    }

    @Test
    public void liveTabShowsABreakThatGoesLiveAndAsksForAUsernameBeforeItsPlayer() {
        signUp(EMAIL, PASSWORD);
        DillyBreakResponseInfo liveBreak = postBreak("Friday break", 0);
        View live = liveTabFromLauncher();
        RecyclerView list = live.findViewById(R.id.dilly_live_recyclerview_live_breaks);
        // The break is posted but not yet live, so the tab shows its empty placeholder.
        assertEquals(View.VISIBLE, live.findViewById(R.id.dilly_live_textview_no_live_breaks_placeholder).getVisibility());

        // Only the backend changes here; the test then waits for the title to appear, proving the
        // tab reloads on a server-side change with no user action.
        BackendServer.setBreakLive(liveBreak.objectId, true);
        waitFor(() -> texts(list, R.id.live_breaks_textview_title).contains("Friday break"));
        click(list.getChildAt(0));
        // Tapping a live break first asks for a username. The player opens only after one is
        // submitted.
        UpdateUsernameDialog ask = (UpdateUsernameDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.update_username_edittext_username)).setText("ann_lee");
        click(ask.findViewById(R.id.update_username_button_update_username));
        BuyerPlayerActivity player = waitForNext(BuyerPlayerActivity.class);
        VideoView video = player.findViewById(R.id.buyer_player_videoview_player);
        // The player streams the break's playbackUrl and hosts the live chat in its container.
        assertEquals(liveBreak.playbackUrl, shadowOf(video).getVideoURIString());
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.buyer_player_container_view) instanceof LiveChatFragment);
    }

    @Test
    public void twoBreaksGoingLiveAtOnceShowOnceEach() throws Exception {
        signUp(EMAIL, PASSWORD);
        String friday = postBreak("Friday break", 0).objectId, saturday = postBreak("Saturday break", 0).objectId;
        RecyclerView list = liveTabFromLauncher().findViewById(R.id.dilly_live_recyclerview_live_breaks);
        BackendServer.setBreakLive(friday, true);
        BackendServer.setBreakLive(saturday, true);
        // Both events wait on the main thread, so their two reloads are in flight together.
        Thread.sleep(1500);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void hostSavesABreakThenCreatesUpdatesAndDeletesASaleItem() {
        signUp(EMAIL, PASSWORD);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        View goLive = host.findViewById(R.id.post_dilly_live_button_go_live);
        // The post screen first loads any existing break; until a break is saved with a start
        // date, Go live stays hidden.
        waitFor(() -> host.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        assertNotEquals(View.VISIBLE, goLive.getVisibility());
        type(host, R.id.post_dilly_break_edittext_title, "Friday break");
        pickTomorrow(host);
        click(host.findViewById(R.id.post_dilly_break_button_save));
        // Saving a title and a start date is what reveals Go live.
        waitFor(() -> goLive.getVisibility() == View.VISIBLE);

        RecyclerView items = host.findViewById(R.id.post_dilly_break_recyclerview_sale_items);
        // The add button starts PostSaleItemActivity, which saveItem follows and completes.
        click(host.findViewById(R.id.post_dilly_break_imageview_add_sale_item));
        saveItem(host, "Rookie card", "25");
        // Comparing against a one-element list also rules out a duplicated row after the host's
        // reload.
        waitFor(() -> texts(items, R.id.sale_item_textview_title).equals(List.of("Rookie card")));
        // Tapping a row opens the editor on that item, and saving renames it in place, so the list
        // still holds one title.
        click(items.getChildAt(0));
        saveItem(host, "Rookie card PSA 9", "30");
        waitFor(() -> texts(items, R.id.sale_item_textview_title).equals(List.of("Rookie card PSA 9")));
        click(items.getChildAt(0));
        saveItem(host, null, null);
        waitFor(() -> items.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aBreakSavedWithoutAStartDateShowsItsControlsAfterTheNextSave() {
        signUp(EMAIL, PASSWORD);
        // Posted with a start time of 0, which this test treats as a break without a start date.
        postBreak("Friday break", 0);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        // Waiting for the loaded title shows that the host has read the existing break into its
        // form.
        waitFor(() -> text(host, R.id.post_dilly_break_edittext_title).equals("Friday break"));
        View goLive = host.findViewById(R.id.post_dilly_live_button_go_live);
        assertNotEquals(View.VISIBLE, goLive.getVisibility());
        pickTomorrow(host);
        click(host.findViewById(R.id.post_dilly_break_button_save));
        waitFor(() -> goLive.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.findViewById(R.id.post_dilly_break_imageview_add_sale_item).getVisibility());
    }

    @Test
    public void goLiveStreamsToTheIngestServerSwapsCameraAndStopsAfterConfirmation() {
        signUp(EMAIL, PASSWORD);
        // 86,400,000 ms is 24 hours, so the break starts a day ahead and the host shows Go live as
        // soon as it loads.
        String breakId = postBreak("Friday break", System.currentTimeMillis() + 86_400_000L).objectId;
        // The Live tab is opened first so its list can be checked as the broadcast starts and
        // stops.
        RecyclerView list = liveTabFromLauncher().findViewById(R.id.dilly_live_recyclerview_live_breaks);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PostDillyBreakActivity host = Robolectric.buildActivity(PostDillyBreakActivity.class).setup().get();
        waitFor(() -> host.findViewById(R.id.post_dilly_live_button_go_live).getVisibility() == View.VISIBLE);
        click(host.findViewById(R.id.post_dilly_live_button_go_live));
        SellerBroadcastActivity seller = next(SellerBroadcastActivity.class);
        assertTrue(seller.getSupportFragmentManager().findFragmentById(R.id.seller_dashboard_container_view) instanceof LiveChatFragment);
        ViewGroup preview = seller.findViewById(R.id.seller_broadcast_linearlayout_preview_holder);
        // The camera preview is added to the holder asynchronously. The first child is kept so the
        // swap can be checked for a new instance.
        waitFor(() -> preview.getChildCount() == 1);
        View backCamera = preview.getChildAt(0);
        TextView start = seller.findViewById(R.id.seller_broadcast_button_go_live);
        click(start);
        // The start button's text switches to the live title once streaming has begun, and only
        // then is the backend flag checked.
        waitFor(() -> start.getText().toString().equals(seller.getString(R.string.live_breaks_live_title)));
        assertTrue(isLive(breakId));
        waitFor(() -> texts(list, R.id.live_breaks_textview_title).contains("Friday break"));
        click(seller.findViewById(R.id.seller_broadcast_imageview_swap_camera));
        // Swapping cameras replaces the preview with a new view while keeping exactly one child.
        waitFor(() -> preview.getChildCount() == 1 && preview.getChildAt(0) != backCamera);

        // Back does not finish the screen while live; it shows a confirmation whose positive
        // button stops the stream.
        seller.onBackPressed();
        assertTrue(!seller.isFinishing());
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Stopping turns the button text back to Go live, finishes with RESULT_OK, clears the
        // backend flag, and empties the Live tab.
        waitFor(() -> start.getText().toString().equals(seller.getString(R.string.dilly_live_go_live_title)));
        assertTrue(seller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(seller).getResultCode());
        assertTrue(!isLive(breakId));
        waitFor(() -> texts(list, R.id.live_breaks_textview_title).isEmpty());
    }

    /** From the launcher to Home's Live tab, once its first load is done. */
    private static View liveTabFromLauncher() {
        HomeActivity home = homeFromLauncher();
        ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(4).select();
        View live = resumedFragment(home, DillyLiveFragment.class).getView();
        // The spinner hiding marks the end of the tab's first load; callers check the list only
        // after it.
        waitFor(() -> live.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        return live;
    }

    /** Whether the backend lists the break as live (what the ingest server was told). */
    private static boolean isLive(String breakId) {
        // Only the first page of up to 100 live breaks is read. A break missing from that page
        // reads as not live, the same as one listed with isLive false.
        JsonObject answer = backend("POST", "breaks.example/api", Map.of("action", "get_live_breaks", "pageSize", 100, "pageNumber", 1));
        for (JsonElement liveBreak : answer.getAsJsonArray("data")) {
            if (breakId.equals(liveBreak.getAsJsonObject().get("objectId").getAsString())) {
                return liveBreak.getAsJsonObject().get("isLive").getAsBoolean();
            }
        }
        return false;
    }
}
