/*
 * Robolectric tests for the live chat that the buyer's player and the seller's broadcast screen
 * both host, and for its sale-item bottom sheets. They cover paging and live updates of messages,
 * a seller adding an item and a buyer going through payment, card and shipment sheets to a
 * decline, and how buyer sheets cope with items added together, activity recreation and a dropped
 * connection. Screens are opened with the break in the DILLY_LIVE_BREAK_INFO extra, and data is
 * seeded through LiveChatController or straight through the backend. Users are switched by signing
 * up again, and saleItem briefly swaps the stored auth token to act as the seller.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.BuyerPlayerActivity;
import com.brimetra.cardassessor.Activities.SellerBroadcastActivity;
import com.brimetra.cardassessor.Dialogs.AddPaymentMethodBottomSheetDialog;
import com.brimetra.cardassessor.Dialogs.AddSaleItemBottomSheetDialog;
import com.brimetra.cardassessor.Dialogs.AddShipmentDetailsBottomSheetDialog;
import com.brimetra.cardassessor.Dialogs.PaymentBottomSheetDialog;
import com.brimetra.cardassessor.Dialogs.ViewSaleItemBottomSheetDialog;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Presenter.LiveChatController;
import com.brimetra.cardassessor.Presenter.Views.Callback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

public class LiveChatTest extends AppTestCase {

    /**
     * The break travels as the DILLY_LIVE_BREAK_INFO extra, and setup() runs the activity through
     * to resumed.
     */
    private static <T extends FragmentActivity> T open(Class<T> type, DillyBreakResponseInfo liveBreak) {
        Intent intent = new Intent(application(), type).putExtra("DILLY_LIVE_BREAK_INFO", liveBreak);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void send(DillyBreakResponseInfo liveBreak, String message) {
        // The callback runs asynchronously, so a one-element array serves as a flag it can set and
        // the waitFor lambda can read. onError fails the test with the server's message.
        boolean[] done = new boolean[1];
        LiveChatController.getInstance().executeSendLiveChatTask("test", liveBreak.objectId, message, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                done[0] = true;
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Polls the fragment manager for a sheet of the given type that has a view and is not being
     * removed, so neither a closing copy nor one still being created is returned. If several
     * match, the last in the list wins.
     */
    private static View sheet(FragmentActivity activity, Class<? extends DialogFragment> type) {
        DialogFragment[] found = new DialogFragment[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && !f.isRemoving() && f.getView() != null) found[0] = (DialogFragment) f;
            return found[0] != null;
        });
        return found[0].getView();
    }

    @Test
    public void chatPagesMessagesAndShowsSentOnesOnceThroughTheLiveQuery() throws Exception {
        signUp(EMAIL, PASSWORD);
        DillyBreakResponseInfo liveBreak = postBreak("Friday break", 0);
        for (int i = 1; i <= 6; i++) send(liveBreak, "m" + i);
        BuyerPlayerActivity player = open(BuyerPlayerActivity.class, liveBreak);
        RecyclerView chat = player.findViewById(R.id.live_chat_recyclerview_chat);
        // Six messages exist, but the first load shows five. Scrolling down by 1000 px fetches the
        // sixth, and the rows run newest first, m6 down to m1.
        waitFor(() -> chat.getAdapter().getItemCount() == 5);
        chat.scrollBy(0, 1000);
        waitFor(() -> chat.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList("m6", "m5", "m4", "m3", "m2", "m1"), texts(chat, R.id.chat_item_textview_message));

        type(player, R.id.live_chat_edittext_send_message, "Hello all");
        click(player.findViewById(R.id.live_chat_imageview_send_message));
        // The sent message must arrive at the top, under the name of the account signed up with
        // EMAIL.
        waitFor(() -> texts(chat, R.id.chat_item_textview_message).contains("Hello all"));
        assertEquals("Hello all", texts(chat, R.id.chat_item_textview_message).get(0));
        assertEquals("Ann Lee", texts(chat, R.id.chat_item_textview_username).get(0));

        // Two messages at once: both events wait on the main thread, so their reloads are in flight together.
        for (String m : Arrays.asList("m7", "m8"))
            backend("POST", "breaks.example/api", Map.of("action", "send_chat_message", "liveBreakId", liveBreak.objectId, "chatMessage", m));
        Thread.sleep(1500);
        waitFor(() -> texts(chat, R.id.chat_item_textview_message).contains("m8"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The final list holds every message exactly once. "Hello all" is not repeated, and m7 and
        // m8 each appear once, even though their two reloads overlapped.
        assertEquals(Arrays.asList("m8", "m7", "Hello all", "m6", "m5", "m4", "m3", "m2", "m1"), texts(chat, R.id.chat_item_textview_message));
    }

    @Test
    public void ownerAddsAnItemAndABuyerIsDeclinedByDefault() {
        // This account owns the break, so the broadcast screen opens as its seller.
        signUp("sam@example.com", PASSWORD);
        DillyBreakResponseInfo liveBreak = postBreak("Friday break", 0);
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SellerBroadcastActivity seller = open(SellerBroadcastActivity.class, liveBreak);
        // The navigation icon opens the item list sheet; its add button opens the add-item sheet
        // on top.
        click(seller.findViewById(R.id.live_chat_imageview_navigation));
        click(sheet(seller, ViewSaleItemBottomSheetDialog.class).findViewById(R.id.view_sale_item_imageview_add_product));
        View add = sheet(seller, AddSaleItemBottomSheetDialog.class);
        type(add, R.id.post_sale_item_edittext_item_name, "Rookie card");
        type(add, R.id.post_sale_item_edittext_item_price, "25");
        click(add.findViewById(R.id.post_dilly_live_button_add_item));
        // The name field clearing marks that the item was saved.
        waitFor(() -> text(add, R.id.post_sale_item_edittext_item_name).isEmpty());

        // Signing up again replaces the session, so the next screen is opened as a different user,
        // the buyer.
        signUp("bob@example.com", PASSWORD);
        BuyerPlayerActivity buyer = open(BuyerPlayerActivity.class, liveBreak);
        click(buyer.findViewById(R.id.live_chat_imageview_navigation));
        RecyclerView items = sheet(buyer, ViewSaleItemBottomSheetDialog.class).findViewById(R.id.view_sale_item_recyclerview_sale_items);
        waitFor(() -> texts(items, R.id.sale_item_textview_title).contains("Rookie card"));
        // Tapping the item opens the payment sheet for it. Purchase is pressed only after its
        // spinner hides, and with no saved card it leads to the add-card sheet.
        click(items.getChildAt(0));
        View pay = sheet(buyer, PaymentBottomSheetDialog.class);
        assertEquals("Rookie card", text(pay, R.id.payment_textview_sale_item_title));
        waitFor(() -> pay.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        click(pay.findViewById(R.id.payment_button_purchase));

        View card = sheet(buyer, AddPaymentMethodBottomSheetDialog.class);
        type(card, R.id.add_payment_method_edittext_cardnumber, "4242424242424242");
        type(card, R.id.add_payment_method_edittext_cardholders_name, "Bob Ray");
        type(card, R.id.add_payment_method_edittext_expiry, "12/40");
        type(card, R.id.add_payment_method_edittext_cvv, "123");
        click(card.findViewById(R.id.add_payment_method_button_add_payment_method));

        View ship = sheet(buyer, AddShipmentDetailsBottomSheetDialog.class);
        // The shipment form comes up with the cardholder name just entered already in its
        // full-name field.
        waitFor(() -> text(ship, R.id.add_shipment_details_edittext_full_name_value).equals("Bob Ray"));
        fillShipment(ship);
        click(ship.findViewById(R.id.add_shipment_details_button_add_shipment));

        View payAgain = sheet(buyer, PaymentBottomSheetDialog.class);
        // The payment sheet returns showing the entered address; the second purchase ends in the
        // decline message.
        waitFor(() -> text(payAgain, R.id.payment_textview_shipping_value).contains("1 Main St"));
        click(payAgain.findViewById(R.id.payment_button_purchase));
        waitFor(() -> "Your card was declined.".equals(dialogMessage()));
    }

    @Test
    public void buyerSheetsListItemsAddedTogetherOnceOutliveARotationAndWaitForTheSavedCard() throws Exception {
        signUp("sam@example.com", PASSWORD);
        // The seller's token is captured before the buyer's sign-up replaces it, so saleItem can
        // act as the seller later.
        String seller = prefStore().getStringData("AUTH_TOKEN_KEY");
        DillyBreakResponseInfo liveBreak = postBreak("Friday break", 0);
        signUp("bob@example.com", PASSWORD);
        // The buyer saves a card through the backend by fetching a client secret and then
        // confirming a setup intent with it, so the payment sheet can later show a saved card.
        String secret = backend("GET", "api.gradingapp.example/payment/save-card-client-secret", null).getAsJsonObject("data").get("clientSecret").getAsString();
        backend("POST", "api.stripe.com/v1/setup_intents/confirm", Map.of("clientSecret", secret, "number", "4242424242424242",
                "expMonth", "12", "expYear", "2040", "cvc", "123", "name", "Bob Ray"));
        // The controller is kept so the same activity can be recreated later.
        ActivityController<BuyerPlayerActivity> buyer = Robolectric.buildActivity(BuyerPlayerActivity.class,
                new Intent(application(), BuyerPlayerActivity.class).putExtra("DILLY_LIVE_BREAK_INFO", liveBreak)).setup();
        click(buyer.get().findViewById(R.id.live_chat_imageview_navigation));
        View list = sheet(buyer.get(), ViewSaleItemBottomSheetDialog.class);
        // The visible placeholder shows that the sheet's first load found no items.
        waitFor(() -> list.findViewById(R.id.view_sale_item_textview_sale_items_placeholder).getVisibility() == View.VISIBLE);

        // The seller adds two items; the sheet hears of both before either reload answers.
        saleItem(seller, liveBreak, "Rookie card");
        saleItem(seller, liveBreak, "Autograph");
        // The sleep lets both item events arrive. Then waitFor runs for one more second before the
        // check, so any late reload can land. The exact list proves each item shows once, in the
        // order added.
        Thread.sleep(1500);
        RecyclerView items = list.findViewById(R.id.view_sale_item_recyclerview_sale_items);
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(Arrays.asList("Rookie card", "Autograph"), texts(items, R.id.sale_item_textview_title));

        click(items.getChildAt(0));
        sheet(buyer.get(), PaymentBottomSheetDialog.class);
        // Recreating the activity brings both sheets back. The payment sheet still shows the item,
        // and the list sheet still shows the break's title.
        BuyerPlayerActivity rotated = buyer.recreate().get();
        View pay = sheet(rotated, PaymentBottomSheetDialog.class);
        assertEquals("Rookie card", text(pay, R.id.payment_textview_sale_item_title));
        assertEquals("Friday break", text(sheet(rotated, ViewSaleItemBottomSheetDialog.class), R.id.view_sale_item_textview_title));

        // The connection drops as the shipment form opens, so its saved card is not loaded; it is back when the form is sent.
        waitFor(() -> text(pay, R.id.payment_textview_payment_value).startsWith("visa"));
        ConnectivityManager connectivity = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(pay.findViewById(R.id.payment_button_purchase));
        View ship = sheet(rotated, AddShipmentDetailsBottomSheetDialog.class);
        // The connection returns right after the form appears, so it is back when the form is
        // sent, yet its card lookup from opening is still missing.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        type(ship, R.id.add_shipment_details_edittext_full_name_value, "Bob Ray");
        fillShipment(ship);
        click(ship.findViewById(R.id.add_shipment_details_button_add_shipment));
        assertEquals("Your saved card is not loaded yet. Please close this form and try again.", dialogMessage());
    }

    private static void fillShipment(View ship) {
        type(ship, R.id.add_shipment_details_edittext_address_value, "1 Main St");
        type(ship, R.id.add_shipment_details_edittext_addressline2_value, "Apt 2");
        type(ship, R.id.add_shipment_details_edittext_city_value, "Springfield");
        type(ship, R.id.add_shipment_details_edittext_state_value, "IL");
        type(ship, R.id.add_shipment_details_edittext_postalcode_value, "62701");
    }

    /** Adds an item to the break as its owner, whose auth token is given; the signed-in user stays. */
    private static void saleItem(String ownerToken, DillyBreakResponseInfo liveBreak, String name) {
        // The current token is kept and restored after the request, so the signed-in buyer is
        // unchanged for the rest of the test.
        String token = prefStore().getStringData("AUTH_TOKEN_KEY");
        prefStore().setStringData("AUTH_TOKEN_KEY", ownerToken);
        backend("POST", "breaks.example/api", Map.of("action", "create_sale_item", "liveBreakId", liveBreak.objectId, "itemName", name, "price", "2500"));
        prefStore().setStringData("AUTH_TOKEN_KEY", token);
    }
}
