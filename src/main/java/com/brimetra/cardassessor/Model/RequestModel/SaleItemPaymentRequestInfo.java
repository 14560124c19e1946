/*
 * Adds the object id being paid for, the payment method and a double amount to the inherited
 * action.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class SaleItemPaymentRequestInfo extends BaseDillyLiveRequestInfo {

    @SerializedName("objectId")
    public String objectId;

    @SerializedName("paymentMethod")
    public String paymentMethod;

    @SerializedName("amount")
    public double amount;
}
