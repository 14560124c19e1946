/*
 * Adds the liveBreakId of the sale item to the inherited action field.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class DeleteSaleItemRequestInfo extends BaseDillyLiveRequestInfo {
    @SerializedName("liveBreakId")
    public String liveBreakId;
}
