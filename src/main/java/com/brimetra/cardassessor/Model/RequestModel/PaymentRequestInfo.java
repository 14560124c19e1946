/*
 * Payment request naming the payment method, the amount as a double and the subscription it
 * applies to.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentRequestInfo implements Serializable {

    @SerializedName("paymentMethod")
    public String paymentMethod;

    @SerializedName("amount")
    public double amount;

    @SerializedName("subscriptionId")
    public String subscriptionId;
}
