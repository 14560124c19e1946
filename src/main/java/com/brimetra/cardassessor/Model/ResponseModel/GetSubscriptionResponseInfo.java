/*
 * Gson model for a subscription response. Its data object pairs the user's active plan, which
 * holds a sub id and the cards left, with a subscription record that lists its plans. Counts and
 * prices arrive as text, except each plan's cards count, which is an int.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetSubscriptionResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;

    public static class Data implements Serializable{
        @SerializedName("activePlan")
        public ActivePlan activePlan;
        @SerializedName("subscription")
        public Subscription subscription;
    }

    public static class ActivePlan implements Serializable{
        @SerializedName("subId")
        public String subId;
        @SerializedName("cardsLeft")
        public String cardsLeft;
    }

    public static class Subscription implements Serializable{
        @SerializedName("_id")
        public String _id;
        /**
         * Starts as an empty list, so when the response has no plans key the list is empty rather
         * than null.
         */
        @SerializedName("plans")
        public List<SubscriptionPlan> plans = new ArrayList<>();
    }

    public static class SubscriptionPlan implements Serializable{
        @SerializedName("_id")
        public String _id;
        @SerializedName("cardsInPlan")
        public String cardsInPlan;
        @SerializedName("detail")
        public String detail;
        @SerializedName("price")
        public String price;
        @SerializedName("duration")
        public String duration;
        @SerializedName("cards")
        public int cards;
    }
}
