/*
 * Envelope for a series of dated average values, with a helper that finds the largest average
 * across the series.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetPriceAnalyticsResponseInfo extends BaseResponseInfo {
    @SerializedName("data") public List<PriceAnalyticsInfo> data = new ArrayList<>();

    /**
     * Scans data keeping a running maximum that starts at 0: for averages 3.5, 12.0 and 7.25 it
     * returns 12.0, while an empty list or all-negative values return 0.
     */
    public double getMaxAvgValue() {
        double maxAvgValue = 0;
        for (PriceAnalyticsInfo priceAnalyticsInfo : data) {
            if (priceAnalyticsInfo.avgValue > maxAvgValue) {
                maxAvgValue = priceAnalyticsInfo.avgValue;
            }
        }
        return maxAvgValue;
    }

    public static class PriceAnalyticsInfo implements Serializable {
        @SerializedName("date") public String date;
        @SerializedName("avgValue") public double avgValue;
        @SerializedName("_id") public String _id;
    }

}
