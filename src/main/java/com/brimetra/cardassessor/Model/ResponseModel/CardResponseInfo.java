/*
 * Gson shape of a reply whose data object holds a single card, read as data.card.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class CardResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("card")
        public Card card;
    }
}
