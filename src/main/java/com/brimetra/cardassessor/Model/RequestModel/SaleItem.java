/*
 * Sale item model that is a Parse object registered as SaleItem and also a Gson-mapped record
 * holding the seller, item name, timestamps, listing date, availability and price. It refers to
 * its live break through a small nested object of type, class name and object id, not through a
 * full live break record.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

@ParseClassName("SaleItem")
public class SaleItem extends ParseObject implements Serializable {

    @SerializedName("objectId")
    public String objectId;

    @SerializedName("sellerId")
    public String sellerId;

    @SerializedName("itemName")
    public String itemName;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("updatedAt")
    public String updatedAt;

    @SerializedName("listedDate")
    public String listedDate;

    @SerializedName("liveBreak")
    public LiveBreakInfo liveBreak;

    @SerializedName("available")
    public boolean available;

    @SerializedName("price")
    public long price;

    /**
     * Creates liveBreak up front so callers can fill its fields directly without a null check.
     */
    public SaleItem() {
        liveBreak = new LiveBreakInfo();
    }

    /**
     * Holds only the three fields that point at a live break, with __type and className kept under
     * their exact JSON key names.
     */
    public static class LiveBreakInfo implements Serializable {
        @SerializedName("__type")
        public String __type;

        @SerializedName("className")
        public String className;

        @SerializedName("objectId")
        public String objectId;
    }
}
