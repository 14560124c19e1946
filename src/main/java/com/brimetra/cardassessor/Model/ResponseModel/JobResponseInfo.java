/*
 * Gson model for a job response describing one card: brand, model number, card number, year,
 * player names and card type. It also holds status codes and elapsed times for a grading data
 * fetch and a price data fetch, plus timestamps kept as text.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class JobResponseInfo extends BaseResponseInfo{
    @SerializedName("data")
    public Data data;

    public static class Data  implements Serializable {
        @SerializedName("statusGradingDataFetch")
        public int statusGradingDataFetch;
        @SerializedName("brand")
        public String brand;
        @SerializedName("_id")
        public String _id;
        @SerializedName("modelNo")
        public String modelNo;
        @SerializedName("cardNumber")
        public String cardNumber;
        @SerializedName("year")
        public int year;
        /**
         * Null when the key is absent, since this list has no initializer.
         */
        @SerializedName("playerNames")
        public List<String> playerNames;
        @SerializedName("cardType")
        public String cardType;
        @SerializedName("timeElapsedGradingDataFetch")
        public long timeElapsedGradingDataFetch;
        @SerializedName("statusPriceDataFetch")
        public int statusPriceDataFetch;
        @SerializedName("timeElapsedPricingDataFetch")
        public long timeElapsedPricingDataFetch;
        @SerializedName("createdAt")
        public String createdAt;
        @SerializedName("updatedAt")
        public String updatedAt;
        @SerializedName("__v")
        public int __v;


    }
}
