/*
 * Reply listing pending cards with their count and pendingAmount; it does not extend
 * BaseResponseInfo, so it declares its own success flag and has no message field.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetPendingCardsResponseInfo implements Serializable {

    @SerializedName("success") public boolean success;
    @SerializedName("data") public Data data;
    public static class Data implements Serializable{

        @SerializedName("numCards") public int numCards;
        @SerializedName("pendingAmount") public double pendingAmount;
        @SerializedName("cards") public List<Card> cards;
    }
}
