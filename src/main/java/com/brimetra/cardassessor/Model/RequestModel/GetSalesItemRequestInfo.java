package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

/**
 * Defaults request the first page of 100 items for the given liveBreakId.
 */
public class GetSalesItemRequestInfo extends BaseDillyLiveRequestInfo {
    @SerializedName("liveBreakId")
    public String liveBreakId;

    // Using default values, no need to set the values.
    @SerializedName("pageSize")
    public int pageSize = 100;

    @SerializedName("pageNumber")
    public int pageNumber = 1;
}
