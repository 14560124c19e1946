// Stand-in for Stripe's StripeIntent: the statuses the app checks.
package com.stripe.android.model;

public interface StripeIntent {
    enum Status { Canceled, RequiresAction, RequiresPaymentMethod, Succeeded }
}
