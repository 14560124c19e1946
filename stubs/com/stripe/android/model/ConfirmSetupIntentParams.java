// Stand-in for Stripe's ConfirmSetupIntentParams.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmSetupIntentParams {
    private final PaymentMethodCreateParams paymentMethod;
    private final String clientSecret;

    private ConfirmSetupIntentParams(PaymentMethodCreateParams paymentMethod, String clientSecret) {
        this.paymentMethod = paymentMethod;
        this.clientSecret = clientSecret;
    }

    public static ConfirmSetupIntentParams create(PaymentMethodCreateParams paymentMethod, String clientSecret) {
        return new ConfirmSetupIntentParams(paymentMethod, clientSecret);
    }

    /**
     * Stripe's class has no toJson; this one flattens the card fields and billing name, and fails
     * when either is null.
     */
    public JSONObject toJson() throws JSONException {
        PaymentMethodCreateParams.Card card = paymentMethod.card;
        return new JSONObject().put("clientSecret", clientSecret).put("number", card.number)
                .put("expMonth", card.expMonth).put("expYear", card.expYear).put("cvc", card.cvc)
                .put("name", paymentMethod.billingDetails.name);
    }
}
