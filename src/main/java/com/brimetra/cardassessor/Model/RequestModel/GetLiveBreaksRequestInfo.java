package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

/**
 * Defaults request the first page of 100 live breaks.
 */
public class GetLiveBreaksRequestInfo extends BaseDillyLiveRequestInfo {
    // Using default values, no need to set the values.
    @SerializedName("pageSize")
    public int pageSize = 100;

    @SerializedName("pageNumber")
    public int pageNumber = 1;
}
