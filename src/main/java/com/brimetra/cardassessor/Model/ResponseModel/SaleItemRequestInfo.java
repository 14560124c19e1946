/*
 * Gson model for a sale item: name, price as a long, buyer and seller ids, listed and sold dates,
 * and availability. It also holds a reference to its live break, given by __type, className and
 * objectId.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaleItemRequestInfo implements Serializable {
    @SerializedName("itemName")
    public String itemName;

    @SerializedName("price")
    public long price;
    @SerializedName("buyerId")
    public String buyerId;
    @SerializedName("sellerId")
    public String sellerId;
    @SerializedName("objectId")
    public String objectId;
    @SerializedName("soldDate")
    public String soldDate;

    /**
     * Initialized to an empty LiveBreakInfo, so its fields can be set directly without a null
     * check.
     */
    @SerializedName("liveBreak")
    public LiveBreakInfo liveBreak = new LiveBreakInfo();

    @SerializedName("listedDate")
    public String listedDate;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("available")
    public boolean available;

    public static class LiveBreakInfo implements Serializable{
        @SerializedName("__type")
        public String __type;
        @SerializedName("className")
        public String className;
        @SerializedName("objectId")
        public String objectId;
    }
}
