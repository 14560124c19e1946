// Stand-in for Stripe's PaymentIntentResult: outcome 1 succeeded, 2 failed.
package com.stripe.android;

public class PaymentIntentResult {
    private final int outcome;

    PaymentIntentResult(int outcome) { this.outcome = outcome; }

    public int getOutcome() { return outcome; }
}
