/*
 * Robolectric tests of subscriptions and saved cards. They drive the real screens against the test
 * backend and check what it stored through backend() calls. Helpers build the common path: addCard
 * saves one card through the add screen, plans opens the plans screen and waits for its prices,
 * and pay picks the single saved card on the payment screen and presses pay. Tests that set
 * BackendServer.paymentsPaid expect a paid purchase, while the plain purchase test expects a
 * decline.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.AddPaymentMethodActivity;
import com.brimetra.cardassessor.Activities.CardDetailsActivity;
import com.brimetra.cardassessor.Activities.CreateProfileActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.ManageSubscriptionsActivity;
import com.brimetra.cardassessor.Activities.PaymentActivity;
import com.brimetra.cardassessor.Activities.PaymentMethodsHomeActivity;
import com.brimetra.cardassessor.Activities.PaymentSuccessActivity;
import com.brimetra.cardassessor.Activities.UpdatePaymentMethodActivity;
import com.brimetra.cardassessor.Model.ResponseModel.GetSubscriptionResponseInfo.SubscriptionPlan;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class PaymentsTest extends AppTestCase {

    /**
     * Reads the cards straight from the backend's data.cards array, so tests check what was stored
     * rather than what a screen shows.
     */
    private static JsonArray savedCards() {
        return backend("GET", "api.cardgrading.example/payment/saved-cards", null).getAsJsonObject("data").getAsJsonArray("cards");
    }

    /**
     * Types every field, with a fixed expiry of 12/30 and a fixed CVV, then presses add. It does
     * not wait, so each caller waits for the screen to finish or for a dialog.
     */
    private static void fillCard(AddPaymentMethodActivity add, String number, String name) {
        type(add, R.id.add_payment_method_edittext_cardnumber, number);
        type(add, R.id.add_payment_method_edittext_cardholders_name, name);
        type(add, R.id.add_payment_method_edittext_expiry, "12/30");
        type(add, R.id.add_payment_method_edittext_cvv, "123");
        add.findViewById(R.id.add_payment_method_button_add_payment_method).performClick();
    }

    private static void addCard() {
        AddPaymentMethodActivity add = Robolectric.buildActivity(AddPaymentMethodActivity.class).setup().get();
        fillCard(add, "4242424242424242", "Ann Lee");
        // Waits for the add screen to finish, which addedCardIsListed shows goes together with the
        // saved-card toast.
        waitFor(add::isFinishing);
    }

    /**
     * Rows arrive after an asynchronous load, so this waits until exactly count rows are laid out.
     * Any other count keeps the wait going.
     */
    private static RecyclerView rows(Activity a, int id, int count) {
        RecyclerView list = a.findViewById(id);
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    private static ManageSubscriptionsActivity plans(ActivityController<ManageSubscriptionsActivity> c) {
        ManageSubscriptionsActivity plans = c.setup().get();
        // Plan 1's price reading $9 marks that the plans have loaded.
        waitFor(() -> text(plans, R.id.manage_subscriptions_textview_plan1_price).equals("$9"));
        return plans;
    }

    /** Pays for the plan chosen on the plans screen with the one saved card. */
    private static PaymentActivity pay(ManageSubscriptionsActivity plans) {
        plans.findViewById(R.id.manage_subscriptions_button_payment_method).performClick();
        PaymentActivity payment = next(PaymentActivity.class);
        // Expects exactly one saved-card row and selects it before paying.
        rows(payment, R.id.payment_recyclerview_payment_methods, 1).getChildAt(0).performClick();
        payment.findViewById(R.id.payment_button_pay).performClick();
        return payment;
    }

    @Test
    public void plansFromLauncherOpenPaymentWithTheChosenPlan() {
        profileFromLauncher().findViewById(R.id.profile_settings_relativelayout_manage_subscriptions).performClick();
        ManageSubscriptionsActivity plans = next(ManageSubscriptionsActivity.class);
        waitFor(() -> text(plans, R.id.manage_subscriptions_textview_plan2_price).equals("$39"));
        // Dollars and cents are shown apart: plan prices show whole dollars ($39, $19) and the
        // per-month title carries .99/mo. Before any click, the details line shows plan 1 as $9.99
        // / monthly.
        assertEquals(".99/mo", text(plans, R.id.manage_subscriptions_textview_per_month_title));
        assertEquals("$19", text(plans, R.id.manage_subscriptions_textview_plan3_price));
        assertEquals("$9.99 / monthly", text(plans, R.id.manage_subscription_textview_plan_details));
        // Choosing plan 2 carries it into payment: the extra holds plan id sub_high, and the
        // payment screen shows $39.99 / monthly.
        plans.findViewById(R.id.manage_subscriptions_constraintlayout_plan2).performClick();
        plans.findViewById(R.id.manage_subscriptions_button_payment_method).performClick();
        PaymentActivity payment = next(PaymentActivity.class);
        assertEquals("sub_high", ((SubscriptionPlan) payment.getIntent().getSerializableExtra("SUBSCRIPTION_PLAY_KEY"))._id);
        assertEquals("$39.99 / monthly", text(payment, R.id.payment_textview_plan));
    }

    @Test
    public void purchaseIsDeclinedByDefault() {
        signUp(EMAIL, PASSWORD);
        addCard();
        PaymentActivity payment = pay(plans(Robolectric.buildActivity(ManageSubscriptionsActivity.class)));
        waitFor(() -> "Your card was declined.".equals(dialogMessage()));
        // A declined charge starts no further screen and leaves the payment screen open.
        assertNull(shadowOf(application()).getNextStartedActivity());
        assertFalse(payment.isFinishing());
        // The backend's subscription id is still empty after the decline.
        assertEquals("", backend("GET", "api.gradingapp.example/user/user-subscription", null).getAsJsonObject("data").get("subId").getAsString());
    }

    @Test
    public void paidPurchaseShowsSuccessThenTheActivePlan() {
        // Switches the test backend from the declined outcome checked in the previous test to a
        // paid one.
        BackendServer.paymentsPaid = true;
        signUp(EMAIL, PASSWORD);
        addCard();
        ManageSubscriptionsActivity plans = plans(Robolectric.buildActivity(ManageSubscriptionsActivity.class));
        // Plan 3 is the one bought, so the reopened plans screen later shows $19.99 / monthly.
        plans.findViewById(R.id.manage_subscriptions_constraintlayout_plan3).performClick();
        PaymentActivity payment = pay(plans);
        PaymentSuccessActivity success = waitForNext(PaymentSuccessActivity.class);
        assertTrue(payment.isFinishing());
        success.findViewById(R.id.payment_success_button_home).performClick();
        started(HomeActivity.class);
        ManageSubscriptionsActivity again = plans(Robolectric.buildActivity(ManageSubscriptionsActivity.class));
        waitFor(() -> text(again, R.id.manage_subscription_textview_plan_details).equals("$19.99 / monthly"));
        // Pressing payment while the active plan is still selected shows the
        // select-a-different-plan dialog instead of opening payment.
        again.findViewById(R.id.manage_subscriptions_button_payment_method).performClick();
        assertEquals(again.getString(R.string.manage_subscription_select_different_plan), dialogMessage());
    }

    @Test
    public void openedFromCardDetailsAPaidPlanReturnsOk() {
        BackendServer.paymentsPaid = true;
        signUp(EMAIL, PASSWORD);
        addCard();
        // The card-details flag makes the plans screen end with a result code instead of leading
        // to a success screen.
        Intent fromCardDetails = new Intent(application(), ManageSubscriptionsActivity.class)
                .putExtra(CardDetailsActivity.OPEN_MANAGE_SUBSCRIPTION_PAGE_FROM_CARD_DETAILS_PAGE_KEY, true);
        ActivityController<ManageSubscriptionsActivity> c = Robolectric.buildActivity(ManageSubscriptionsActivity.class, fromCardDetails);
        ManageSubscriptionsActivity plans = plans(c);
        PaymentActivity payment = pay(plans);
        waitFor(payment::isFinishing);
        // Unlike the path from the launcher, no success screen is started here.
        assertNull(shadowOf(application()).getNextStartedActivity());
        // The test relies on pausing and resuming the plans screen for it to notice the finished
        // payment and finish with RESULT_OK.
        c.pause().resume();
        waitFor(plans::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());
    }

    @Test
    public void addedCardIsListed() {
        signUp(EMAIL, PASSWORD);
        ActivityController<PaymentMethodsHomeActivity> c = Robolectric.buildActivity(PaymentMethodsHomeActivity.class).setup();
        c.get().findViewById(R.id.payment_methods_imagebutton_add_payment_method).performClick();
        AddPaymentMethodActivity add = next(AddPaymentMethodActivity.class);
        // A number typed with spaces is accepted, and the stored card's last four digits read
        // 4242.
        fillCard(add, "4242 4242 4242 4242", "Ann Lee");
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.add_payment_method_saved_card_succes_alert_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann Lee", savedCards().get(0).getAsJsonObject().getAsJsonObject("billing_details").get("name").getAsString());
        // The list is expected to reload on resume and show the new card.
        c.pause().resume();
        TextView last4 = rows(c.get(), R.id.payment_methods_recyclerview_payment_methods, 1).getChildAt(0).findViewById(R.id.payment_method_textview_card_last_digits);
        assertEquals("4242", last4.getText().toString());
    }

    @Test
    public void savedCardIsUpdatedThenDeleted() {
        signUp(EMAIL, PASSWORD);
        addCard();
        PaymentMethodsHomeActivity home = Robolectric.buildActivity(PaymentMethodsHomeActivity.class).setup().get();
        rows(home, R.id.payment_methods_recyclerview_payment_methods, 1).getChildAt(0).performClick();
        UpdatePaymentMethodActivity update = next(UpdatePaymentMethodActivity.class);
        assertEquals("Ann Lee", text(update, R.id.update_payment_method_edittext_cardholders_name));
        assertEquals("12/30", text(update, R.id.update_payment_method_edittext_expiry));
        type(update, R.id.update_payment_method_edittext_cardholders_name, "Ann Park");
        type(update, R.id.update_payment_method_edittext_expiry, "01/31");
        update.findViewById(R.id.update_payment_method_button_update_payment_method).performClick();
        waitFor(() -> update.getString(R.string.update_method_card_updated_successfully_alert_message).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject card = savedCards().get(0).getAsJsonObject();
        assertEquals("Ann Park", card.getAsJsonObject("billing_details").get("name").getAsString());
        // The expiry typed as 01/31 is stored as exp_month 1 and exp_year 2031.
        assertEquals(1, card.getAsJsonObject("card").get("exp_month").getAsInt());
        assertEquals(2031, card.getAsJsonObject("card").get("exp_year").getAsInt());
        // Remove deletes the card and closes the screen, leaving the backend with no cards.
        update.findViewById(R.id.update_payment_method_button_remove_payment_method).performClick();
        waitFor(update::isFinishing);
        assertEquals(0, savedCards().size());
    }

    @Test
    public void createProfilePlusOpensTheAddScreen() {
        signUp(EMAIL, PASSWORD);
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        create.findViewById(R.id.create_profile_imagebutton_add_payment_method).performClick();
        next(AddPaymentMethodActivity.class);
    }

    @Test
    public void cardMistakesAreRefusedAndNothingIsSaved() {
        signUp(EMAIL, PASSWORD);
        AddPaymentMethodActivity add = Robolectric.buildActivity(AddPaymentMethodActivity.class).setup().get();
        fillCard(add, "4242424242424242", "");
        // This is asserted without waiting, so the empty-name refusal appears synchronously on the
        // click.
        assertEquals(add.getString(R.string.add_payment_method_card_holders_name_empty_alert_message), dialogMessage());
        // Only the last digit differs from the accepted number. This refusal arrives
        // asynchronously, hence the wait, and the screen stays open.
        fillCard(add, "4242424242424241", "Ann Lee");
        waitFor(() -> add.getString(R.string.add_payment_method_saved_card_failure_alert_message).equals(dialogMessage()));
        assertFalse(add.isFinishing());
        // Neither attempt leaves a card on the backend.
        assertEquals(0, savedCards().size());
    }
}
