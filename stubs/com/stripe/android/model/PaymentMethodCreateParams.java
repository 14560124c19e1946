// Stand-in for Stripe's PaymentMethodCreateParams: a card with billing details.
package com.stripe.android.model;

public class PaymentMethodCreateParams {
    final Card card;
    final PaymentMethod.BillingDetails billingDetails;

    private PaymentMethodCreateParams(Card card, PaymentMethod.BillingDetails billingDetails) {
        this.card = card;
        this.billingDetails = billingDetails;
    }

    public static PaymentMethodCreateParams create(Card card, PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams(card, billingDetails);
    }

    public static class Card {
        String number;
        Integer expMonth;
        Integer expYear;
        String cvc;

        public static class Builder {
            private final Card card = new Card();

            public Builder setNumber(String number) {
                card.number = number;
                return this;
            }

            public Builder setExpiryMonth(Integer expMonth) {
                card.expMonth = expMonth;
                return this;
            }

            public Builder setExpiryYear(Integer expYear) {
                card.expYear = expYear;
                return this;
            }

            public Builder setCvc(String cvc) {
                card.cvc = cvc;
                return this;
            }

            /**
             * Returns the single Card this builder mutates, so later setters alter cards already
             * built, unlike the real builder.
             */
            public Card build() { return card; }
        }
    }
}
