/*
 * Covers what follows a scan: filling in a card's details, the subscription check, checkout and
 * grading, the bad-image route back to the scanner, editing from the home list, and the
 * pending-cards screens. Cards are created and given details through base-class helpers and direct
 * backend calls. Each screen is opened with the card as an intent extra or reached from the one
 * before it. Results are confirmed by reading the card back from the backend. Most tests subscribe
 * first, because without a plan the details screen stops at subscription management.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.CardDetailsActivity;
import com.brimetra.cardassessor.Activities.CardScannerActivity;
import com.brimetra.cardassessor.Activities.CheckoutActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.ManageSubscriptionsActivity;
import com.brimetra.cardassessor.Activities.PendingCardsActivity;
import com.brimetra.cardassessor.Fragments.PendingCardFragment;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Year;
import java.util.List;
import java.util.Map;

public class CardSubmissionTest extends AppTestCase {

    /**
     * With no plan, continuing opens subscription management for a result, flagged as coming from
     * the details page, and nothing is saved: the stored card still has no brand.
     */
    @Test
    public void detailsWithoutPlanStopAtTheSubscriptionCheck() {
        signUp(EMAIL, PASSWORD);
        Card card = scannedCard(testImage("card.jpg"));
        CardDetailsActivity details = open(CardDetailsActivity.class, card);
        fillDetails(details);
        details.findViewById(R.id.card_details_relativelayout_continue).performClick();

        // The activity is started for a result, so the shadow's for-result queue is polled rather
        // than the plain started-activity one.
        waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult manage = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ManageSubscriptionsActivity.class.getName(), manage.intent.getComponent().getClassName());
        assertTrue(manage.intent.getBooleanExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, false));
        assertNull(str(cardJson(card.id), "brand"));
    }

    /**
     * With a plan, continuing saves every field and leads to checkout, and proceeding there grades
     * this same card.
     */
    @Test
    public void detailsWithPlanGoToCheckoutWhichGradesTheCard() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        Card card = scannedCard(testImage("card.jpg"));
        CardDetailsActivity details = open(CardDetailsActivity.class, card);
        fillDetails(details);
        details.findViewById(R.id.card_details_relativelayout_continue).performClick();
        waitForActivityStart();

        JsonObject saved = cardJson(card.id);
        // The year spinner was set to the year before the current one, and str reads the stored
        // value back as a string.
        assertEquals(String.valueOf(Year.now().getValue() - 1), str(saved, "year"));
        assertEquals("Topps", str(saved, "brand"));
        assertEquals("base", str(saved, "cardType"));
        // The two players are stored as a JSON array in the order typed.
        assertEquals("[\"J. Rivera\",\"M. Chen\"]", saved.get("playerNames").toString());
        assertEquals("T-27", str(saved, "modelNo"));
        assertEquals("27", str(saved, "cardNumber"));
        assertEquals("12/99", str(saved, "serialNo"));

        String gradedId = checkout(next(CheckoutActivity.class));
        // Checkout grades the card it was opened with, so the id handed to the graded details
        // equals the scanned card's.
        assertEquals(card.id, gradedId);
        assertEquals("graded", str(cardJson(card.id), "status"));
        assertNotNull(cardJson(card.id).getAsJsonObject("grading").get("overallGrade"));
    }

    /**
     * The card's images are three bytes, so checkout sends the user home with the bad-image flag,
     * and home reopens the scanner showing a try-again dialog.
     */
    @Test
    public void badImageAnswerGoesHomeWhichReopensTheScanner() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        Card card = scannedCard(new byte[]{1, 2, 3}); // too small to read as an image
        // Granted up front because this route ends in the scanner, which needs the camera.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        proceed(open(CheckoutActivity.class, card));
        // peek reads the home intent without taking it off the shadow's queue.
        Intent home = shadowOf(application()).peekNextStartedActivity();
        assertTrue(home.getBooleanExtra(CheckoutActivity.BAD_IMAGE_ERROR_KEY, false));
        next(HomeActivity.class);

        // Nothing is tapped on Home: given the flag, it starts the scanner by itself.
        next(CardScannerActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.tv_try_again));
    }

    /**
     * Editing an already graded card from the home list: the bottom sheet's edit entry opens
     * details prefilled from the server, and saving shows a toast instead of moving on.
     */
    @Test
    public void editFromMyCardsUpdatesTheCard() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        // gradedCard stores a card with these details; its id is used to read the card back after
        // the edit.
        String id = gradedCard(Map.of("year", 1999, "brand", "Bowman", "playerNames", List.of("J. Rivera"), "cardNumber", "7")).get("id").getAsString();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.graded_cards_recyclerview_graded_cards);
        // The row's holder exists only once the server's list has reached the adapter and been
        // laid out.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.graded_cards_imageview_dropdown).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CardActionsBottomDialog") != null);
        View sheet = home.getSupportFragmentManager().findFragmentByTag("CardActionsBottomDialog").getView();
        sheet.findViewById(R.id.card_actions_cardview_edit_card).performClick();

        CardDetailsActivity details = next(CardDetailsActivity.class);
        assertEquals("Bowman", ((Spinner) details.findViewById(R.id.card_details_spinner_brand)).getSelectedItem());
        EditText number = details.findViewById(R.id.card_details_edittext_cardnumber);
        assertEquals("7", number.getText().toString());
        number.setText("8");
        details.findViewById(R.id.card_details_relativelayout_continue).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(details.getString(R.string.alert_card_details_saved_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("8", str(cardJson(id), "cardNumber"));
        // No screen follows the save; the user stays on the details page.
        assertNull(shadowOf(application()).peekNextStartedActivity());
    }

    /**
     * Pages of 20: 21 pending cards show as 20 until the list is scrolled to its last row, which
     * brings in the 21st; one is then deleted and the rest submitted.
     */
    @Test
    public void pendingCardsPageDeleteAndSubmit() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        for (int i = 0; i < 21; i++) detailed(scannedCard(testImage("card.jpg")), "Player " + i);

        PendingCardsActivity pending = Robolectric.buildActivity(PendingCardsActivity.class).setup().get();
        RecyclerView list = pending.findViewById(R.id.pending_cards_recyclerview_cards);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 21);

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The card created last heads the list.
        assertEquals("Player 20", text(first, R.id.pending_card_textview_playername));
        first.findViewById(R.id.pending_card_imageview_deletecard).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // The server's own count must agree with the 20 rows left in the list.
        assertEquals(20, backend("GET", "api.cardgrading.example/sports-card/pending-payment-cards/50/1", null).getAsJsonObject("data").get("numCards").getAsInt());

        pending.findViewById(R.id.pending_cards_button_submit_cards).performClick();
        // Submitting takes the pending cards to checkout, and the id checkout returns must belong
        // to a graded card.
        String gradedId = checkout(next(CheckoutActivity.class));
        assertEquals("graded", str(cardJson(gradedId), "status"));
    }

    /**
     * Three deletes tapped in quick succession must all take effect, leaving an empty list.
     */
    @Test
    public void quickDeletesRemoveTheTappedCards() throws InterruptedException {
        signUp(EMAIL, PASSWORD);
        for (int i = 0; i < 3; i++) detailed(scannedCard(testImage("card.jpg")), "Player " + i);
        PendingCardsActivity pending = Robolectric.buildActivity(PendingCardsActivity.class).setup().get();
        RecyclerView list = pending.findViewById(R.id.pending_cards_recyclerview_cards);
        waitFor(() -> texts(list, R.id.pending_card_textview_playername).size() == 3);
        // Each row is tapped once the card before it is gone on the server, before the app has read any answer.
        for (int i = 0, tries = 0; i < 3; i++) {
            // getChildAt(i) picks the i-th row on screen, which is still card i only while the
            // list has not removed any row.
            list.getChildAt(i).findViewById(R.id.pending_card_imageview_deletecard).performClick();
            // tries is shared by all three rows, so polling gives up after 500 sleeps of 20 ms,
            // about ten seconds in total, and the final waitFor then decides the test; e.g. after
            // the first tap the loop waits until the server counts at most 2.
            while (backend("GET", "api.cardgrading.example/sports-card/pending-payment-cards/50/1", null).getAsJsonObject("data").get("numCards").getAsInt() > 2 - i && tries++ < 500)
                Thread.sleep(20);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    /**
     * A card paid for directly through the backend, whose surface grading failed on a blank image,
     * must still be listed by PendingCardFragment.
     */
    @Test
    public void cardsUnderReviewAreListed() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        Card card = detailed(scannedCard(testImage("blank.jpg")), "J. Rivera");
        JsonObject answer = backend("POST", "api.cardgrading.example/pay/v1/for-pending-cards", Map.of("cardId", card.id));
        assertFalse(answer.getAsJsonObject("data").getAsJsonObject("grading").getAsJsonObject("surface").get("success").getAsBoolean());

        // Nothing in the app hosts this fragment: a bare activity does here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view is in the activity's content by
        // the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, PendingCardFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.pending_cards_recyclerview_pending_cards);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("J. Rivera", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.pending_graded_cards_textview_playername));
    }

    // ---- screens ----

    /** The screen opened with the card, as the scanner opens the details once the card has both sides. */
    private static <T extends Activity> T open(Class<T> type, Card card) {
        // Details and checkout screens are both built this way, taking the card under the same
        // key.
        return Robolectric.buildActivity(type, new Intent(application(), type).putExtra(CardDetailsActivity.CARD_DETAILS_KEY, card)).setup().get();
    }

    /** Year, brand, type, two players, model, number and serial, the way a user picks and types them. */
    private static void fillDetails(CardDetailsActivity details) {
        select(details.findViewById(R.id.card_details_spinner_year), String.valueOf(Year.now().getValue() - 1));
        select(details.findViewById(R.id.card_details_spinner_brand), "Topps");
        select(details.findViewById(R.id.card_details_spinner_card_types), "base");
        LinearLayout players = details.findViewById(R.id.card_details_linearlayout_players);
        type(players.getChildAt(0), R.id.card_details_edittext_playername, "J. Rivera");
        // The second player row exists only after the add icon on the first is tapped, so it is
        // typed into after the click.
        players.getChildAt(0).findViewById(R.id.card_details_imageview_add).performClick();
        type(players.getChildAt(1), R.id.card_details_edittext_playername, "M. Chen");
        type(details, R.id.card_details_edittext_model, "T-27");
        type(details, R.id.card_details_edittext_cardnumber, "27");
        type(details, R.id.card_details_edittext_serialnumber, "12/99");
    }

    private static void select(Spinner spinner, String value) {
        // Every match is selected, so with duplicate entries the last wins; if none matches, the
        // selection is left as it was and the assertion fails naming the value.
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(value, spinner.getSelectedItem());
    }

    /** Checkout shows the plan's cards left (proceeding does nothing before); proceeding submits and starts the next screen. */
    private static void proceed(CheckoutActivity checkout) {
        TextView left = checkout.findViewById(R.id.checkout_cards_textview_cards_left);
        // An empty text means the plan's count has not arrived yet.
        waitFor(() -> left.getText().length() > 0);
        checkout.findViewById(R.id.checkout_button_proceed_payment).performClick();
        waitForActivityStart();
    }

    /** Proceeding grades the card and opens its details. Returns the card id. */
    private static String checkout(CheckoutActivity checkout) {
        proceed(checkout);
        // The graded card's id travels as a string extra under GRADED_CARD_ID_KEY.
        return next(GradedCardDetailsActivity.class).getIntent().getStringExtra("GRADED_CARD_ID_KEY");
    }

    private static Card detailed(Card card, String player) {
        // Sets year, brand and one player straight on the server without the details screen, and
        // returns the same card so calls can be chained.
        backend("POST", "api.cardgrading.example/sports-card/add-card-data/" + card.id, Map.of("year", 2001, "brand", "Topps", "playerNames", List.of(player)));
        return card;
    }

    private static JsonObject cardJson(String id) {
        // The card's fields sit under the answer's data object.
        return backend("GET", "api.cardgrading.example/sports-card/card-details/" + id, null).getAsJsonObject("data");
    }

    private static String str(JsonObject o, String key) {
        // Null both for a missing key and an explicit JSON null; numbers come back as strings,
        // e.g. a stored 27 reads "27".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
