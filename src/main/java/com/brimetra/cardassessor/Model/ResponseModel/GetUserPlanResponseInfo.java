/*
 * Gson model for a user's plan response: data holds the plan's sub id and the number of cards
 * left, the latter kept as text, not a number.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetUserPlanResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;

    public static class Data implements Serializable{
        @SerializedName("subId")
        public String subId;
        @SerializedName("cardsLeft")
        public String cardsLeft;
    }
}
