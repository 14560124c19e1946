/*
 * Reply listing a user's saved payment methods. Each entry in data.cards wraps card details,
 * billing details and metadata; the keys use snake_case (billing_details, exp_month, postal_code)
 * while the Java fields are mostly camelCase. Like the pending-cards reply it declares its own
 * success flag and has no message.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetSavedPaymentCardsResponseInfo implements Serializable {

    @SerializedName("success") public boolean success;
    @SerializedName("data") public Data data;

    public static class Data implements Serializable{

        @SerializedName("cards") public List<Cards> cards;
    }

    /**
     * One saved method. isSelected has no annotation, so under default naming it is read from an
     * isSelected key if present and otherwise stays false; code can also set it directly.
     */
    public static class Cards  implements Serializable {

        @SerializedName("id") public String id;
        @SerializedName("object") public String object;
        @SerializedName("card") public Card card;
        @SerializedName("livemode") public boolean livemode;
        @SerializedName("type") public String type;
        @SerializedName("billing_details") public BillingDetails billingDetails;
        /**
         * Kept as a long; its unit is not fixed here.
         */
        @SerializedName("created") public long created;
        @SerializedName("customer") public String customer;
        public boolean isSelected;

    }

    public static class BillingDetails implements Serializable {

        @SerializedName("email") public String email;
        @SerializedName("address") public Address address;
        @SerializedName("name") public String name;
        @SerializedName("phone") public String phone;

    }

    public static class Address  implements Serializable{

        @SerializedName("state") public String state;
        @SerializedName("line2") public String line2;
        @SerializedName("line1") public String line1;
        @SerializedName("country") public String country;
        @SerializedName("city") public String city;
        /**
         * Unlike its sibling fields, this one keeps the JSON spelling postal_code as its Java
         * name.
         */
        @SerializedName("postal_code") public String postal_code;

    }

    /**
     * Card facts only: brand, country, funding, last4 and expiry; expiry month and year are ints,
     * so a missing key reads 0.
     */
    public static class Card   implements Serializable{

        @SerializedName("three_d_secure_usage") public ThreeDSecureUsage threeDSecureUsage;
        @SerializedName("brand") public String brand;
        @SerializedName("checks") public Checks checks;
        @SerializedName("country") public String country;
        @SerializedName("exp_month") public int expMonth;
        @SerializedName("fingerprint") public String fingerprint;
        @SerializedName("funding") public String funding;
        @SerializedName("last4") public String last4;
        @SerializedName("exp_year") public int expYear;
        @SerializedName("networks") public Networks networks;
        @SerializedName("generated_from") public String generatedFrom;

    }

    public static class Networks   implements Serializable{

        @SerializedName("available") public List<String> available;
        @SerializedName("preferred") public String preferred;

    }

    /**
     * Each check result is a string exactly as sent, or null when its key is missing.
     */
    public static class Checks   implements Serializable{

        @SerializedName("address_line1_check") public String addressLine1Check;
        @SerializedName("address_postal_code_check") public String addressPostalCodeCheck;
        @SerializedName("cvc_check") public String cvcCheck;

    }

    public static class ThreeDSecureUsage  implements Serializable{

        @SerializedName("supported") public boolean supported;

    }

}
