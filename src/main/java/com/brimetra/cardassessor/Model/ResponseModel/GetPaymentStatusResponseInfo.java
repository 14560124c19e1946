/*
 * Envelope whose data object carries a clientSecret string and a cardsUpdated count; the count
 * reads 0 when absent and the secret reads null.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetPaymentStatusResponseInfo extends BaseResponseInfo {
    @SerializedName("data") public Data data;

    public static class Data implements Serializable {
        @SerializedName("clientSecret") public String clientSecret;
        @SerializedName("cardsUpdated") public int cardsUpdated;
    }
}
