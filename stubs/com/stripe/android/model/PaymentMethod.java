// Stand-in for Stripe's PaymentMethod: the billing details the app builds.
package com.stripe.android.model;

public class PaymentMethod {
    public static class BillingDetails {
        final String name;

        BillingDetails(String name) { this.name = name; }

        public static class Builder {
            private String name;

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public BillingDetails build() { return new BillingDetails(name); }
        }
    }
}
