// Stand-in for Stripe's ConfirmPaymentIntentParams.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPaymentIntentParams {
    private final String paymentMethodId;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(String paymentMethodId, String clientSecret) {
        this.paymentMethodId = paymentMethodId;
        this.clientSecret = clientSecret;
    }

    /**
     * returnUrl is dropped here, while the real params keep it for redirect-based authentication.
     */
    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret, String returnUrl) {
        return new ConfirmPaymentIntentParams(paymentMethodId, clientSecret);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("clientSecret", clientSecret).put("paymentMethodId", paymentMethodId);
    }
}
