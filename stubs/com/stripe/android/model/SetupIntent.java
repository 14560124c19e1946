// Stand-in for Stripe's SetupIntent.
package com.stripe.android.model;

public class SetupIntent {
    private final StripeIntent.Status status;
    private final String paymentMethodId;

    public SetupIntent(StripeIntent.Status status, String paymentMethodId) {
        this.status = status;
        this.paymentMethodId = paymentMethodId;
    }

    public StripeIntent.Status getStatus() { return status; }
}
