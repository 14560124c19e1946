/*
 * Adds the live break id, item name and price to the inherited action; price is a string here,
 * unlike the long price in SaleItem.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class PostSaleItemRequestInfo extends BaseDillyLiveRequestInfo {
    @SerializedName("liveBreakId")
    public String liveBreakId;

    @SerializedName("itemName")
    public String itemName;

    @SerializedName("price")
    public String price;
}
