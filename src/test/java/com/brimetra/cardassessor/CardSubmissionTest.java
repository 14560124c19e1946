package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Year;

import backend.BackendServer;

public class CardSubmissionTest extends AppTestCase {

    @Test
    public void detailsWithoutPlanStopAtTheSubscriptionCheck() throws Exception {
        signUp(EMAIL, PASSWORD);
        Card card = scannedCard("card.jpg");
        CardDetailsActivity details = openDetails(card);
        fillDetails(details);
        details.findViewById(R.id.card_details_relativelayout_continue).performClick();

        waitFor(() -> shadowOf(details).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult manage = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ManageSubscriptionsActivity.class.getName(), manage.intent.getComponent().getClassName());
        assertTrue(manage.intent.getBooleanExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, false));
        assertNull(str(cardJson(card.id), "brand"));
    }

    @Test
    public void detailsWithPlanGoToCheckoutWhichGradesTheCard() throws Exception {
        signUp(EMAIL, PASSWORD);
        subscribe();
        Card card = scannedCard("card.jpg");
        CardDetailsActivity details = openDetails(card);
        fillDetails(details);
        details.findViewById(R.id.card_details_relativelayout_continue).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        JsonObject saved = cardJson(card.id);
        assertEquals(String.valueOf(Year.now().getValue() - 1), str(saved, "year"));
        assertEquals("Topps", str(saved, "brand"));
        assertEquals("base", str(saved, "cardType"));
        assertEquals("[\"J. Rivera\",\"M. Chen\"]", saved.get("playerNames").toString());
        assertEquals("T-27", str(saved, "modelNo"));
        assertEquals("27", str(saved, "cardNumber"));
        assertEquals("12/99", str(saved, "serialNo"));

        String gradedId = checkout(next(CheckoutActivity.class));
        assertEquals(card.id, gradedId);
        assertEquals("graded", str(cardJson(card.id), "status"));
        assertNotNull(cardJson(card.id).getAsJsonObject("grading").get("overallGrade"));
    }

    @Test
    public void badImageAnswerGoesHomeWhichReopensTheScanner() throws Exception {
        signUp(EMAIL, PASSWORD);
        subscribe();
        Card card = scannedCard("tiny");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        CheckoutActivity checkout = openCheckout(card);
        checkout.findViewById(R.id.checkout_button_proceed_payment).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(home.getBooleanExtra(CheckoutActivity.BAD_IMAGE_ERROR_KEY, false));
        next(HomeActivity.class);

        next(CardScannerActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.tv_try_again));
    }

    @Test
    public void editFromMyCardsUpdatesTheCard() throws Exception {
        signUp(EMAIL, PASSWORD);
        subscribe();
        Card card = scannedCard("card.jpg");
        post("api.cardgrading.example/sports-card/add-card-data/" + card.id,
                "{\"year\":1999,\"brand\":\"Bowman\",\"playerNames\":[\"J. Rivera\"],\"cardNumber\":\"7\"}");
        post("api.cardgrading.example/pay/v1/for-pending-cards", "{\"cardId\":\"" + card.id + "\"}");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.graded_cards_recyclerview_graded_cards);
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
        assertEquals("8", str(cardJson(card.id), "cardNumber"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void pendingCardsPageDeleteAndSubmit() throws Exception {
        signUp(EMAIL, PASSWORD);
        subscribe();
        for (int i = 0; i < 21; i++) detailed(scannedCard("card.jpg"), "Player " + i);

        PendingCardsActivity pending = Robolectric.buildActivity(PendingCardsActivity.class).setup().get();
        RecyclerView list = pending.findViewById(R.id.pending_cards_recyclerview_cards);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 21);

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Player 20", ((TextView) first.findViewById(R.id.pending_card_textview_playername)).getText().toString());
        first.findViewById(R.id.pending_card_imageview_deletecard).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(20, get("api.cardgrading.example/sports-card/pending-payment-cards/50/1").getAsJsonObject("data").get("numCards").getAsInt());

        pending.findViewById(R.id.pending_cards_button_submit_cards).performClick();
        String gradedId = checkout(next(CheckoutActivity.class));
        assertEquals("graded", str(cardJson(gradedId), "status"));
    }

    @Test
    public void cardsUnderReviewAreListed() throws Exception {
        signUp(EMAIL, PASSWORD);
        subscribe();
        Card card = detailed(scannedCard("blank.jpg"), "J. Rivera");
        JsonObject answer = post("api.cardgrading.example/pay/v1/for-pending-cards", "{\"cardId\":\"" + card.id + "\"}");
        assertFalse(answer.getAsJsonObject("data").getAsJsonObject("grading").getAsJsonObject("surface").get("success").getAsBoolean());

        // Nothing in the app hosts this fragment: a bare activity does here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, PendingCardFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.pending_cards_recyclerview_pending_cards);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("J. Rivera", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.pending_graded_cards_textview_playername)).getText().toString());
    }

    // ---- screens ----

    /** As the scanner opens it once the card has both sides. */
    private static CardDetailsActivity openDetails(Card card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailsActivity.class);
        intent.putExtra(CardDetailsActivity.CARD_DETAILS_KEY, card);
        return Robolectric.buildActivity(CardDetailsActivity.class, intent).setup().get();
    }

    private static CheckoutActivity openCheckout(Card card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class);
        intent.putExtra(CardDetailsActivity.CARD_DETAILS_KEY, card);
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    /** Year, brand, type, two players, model, number and serial, the way a user picks and types them. */
    private static void fillDetails(CardDetailsActivity details) {
        select(details.findViewById(R.id.card_details_spinner_year), String.valueOf(Year.now().getValue() - 1));
        select(details.findViewById(R.id.card_details_spinner_brand), "Topps");
        select(details.findViewById(R.id.card_details_spinner_card_types), "base");
        LinearLayout players = details.findViewById(R.id.card_details_linearlayout_players);
        ((EditText) players.getChildAt(0).findViewById(R.id.card_details_edittext_playername)).setText("J. Rivera");
        players.getChildAt(0).findViewById(R.id.card_details_imageview_add).performClick();
        ((EditText) players.getChildAt(1).findViewById(R.id.card_details_edittext_playername)).setText("M. Chen");
        ((EditText) details.findViewById(R.id.card_details_edittext_model)).setText("T-27");
        ((EditText) details.findViewById(R.id.card_details_edittext_cardnumber)).setText("27");
        ((EditText) details.findViewById(R.id.card_details_edittext_serialnumber)).setText("12/99");
    }

    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(value, spinner.getSelectedItem());
    }

    /** Checkout shows the plan's cards left; proceeding grades the card and opens its details. Returns the card id. */
    private static String checkout(CheckoutActivity checkout) {
        TextView left = checkout.findViewById(R.id.checkout_cards_textview_cards_left);
        waitFor(() -> left.getText().length() > 0);
        checkout.findViewById(R.id.checkout_button_proceed_payment).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        GradedCardDetailsActivity graded = next(GradedCardDetailsActivity.class);
        return graded.getIntent().getStringExtra("GRADED_CARD_ID_KEY");
    }

    // ---- the backend replacement, as a signed-in user ----

    /** A plan bought with a saved card (payments answer paid in this test only). */
    private static void subscribe() throws IOException {
        BackendServer.paymentsPaid = true;
        String secret = get("api.gradingapp.example/payment/save-card-client-secret").getAsJsonObject("data").get("clientSecret").getAsString();
        JsonObject pm = post("api.stripe.com/v1/setup_intents/confirm", "{\"clientSecret\":\"" + secret
                + "\",\"number\":\"4242424242424242\",\"expMonth\":\"12\",\"expYear\":\"" + (Year.now().getValue() + 3) + "\",\"cvc\":\"123\",\"name\":\"Ann Lee\"}");
        post("api.gradingapp.example/pay/for-subscription", "{\"subscriptionId\":\"sub_low\",\"paymentMethod\":\""
                + pm.get("paymentMethodId").getAsString() + "\",\"amount\":9.99}");
    }

    /** A card whose front and back were stored and attached as the scanner does ("tiny" is an image too small to read). */
    private static Card scannedCard(String image) throws IOException {
        byte[] bytes = image.equals("tiny") ? new byte[]{1, 2, 3} : CardScanTest.class.getResourceAsStream("/scan/" + image).readAllBytes();
        String front = "cardFront/test_" + System.nanoTime() + ".png", back = "cardBack/test_" + System.nanoTime() + ".png";
        send("PUT", "storage/public/" + front, bytes);
        send("PUT", "storage/public/" + back, bytes);
        JsonObject c = post("api.cardapp.example/sports-card/v1/add-front", "{\"cardFront\":\"" + front + "\"}").getAsJsonObject("data").getAsJsonObject("card");
        c = post("api.cardapp.example/sports-card/v1/add-update-back/" + str(c, "id"), "{\"cardBack\":\"" + back + "\"}").getAsJsonObject("data").getAsJsonObject("card");
        return new Gson().fromJson(c, Card.class);
    }

    private static Card detailed(Card card, String player) throws IOException {
        post("api.cardgrading.example/sports-card/add-card-data/" + card.id,
                "{\"year\":2001,\"brand\":\"Topps\",\"playerNames\":[\"" + player + "\"]}");
        return card;
    }

    private static JsonObject cardJson(String id) throws IOException {
        return get("api.cardgrading.example/sports-card/card-details/" + id).getAsJsonObject("data");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject get(String path) throws IOException {
        return JsonParser.parseString(new String(send("GET", path, null), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject post(String path, String json) throws IOException {
        return JsonParser.parseString(new String(send("POST", path, json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] send(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base") + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-auth-token", PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("AUTH_TOKEN_KEY"));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
