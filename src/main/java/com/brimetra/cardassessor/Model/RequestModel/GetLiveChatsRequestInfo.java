/*
 * Requests the chat messages of one live break; pageSize and pageNumber are ints, so if left unset
 * they are sent as 0.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class GetLiveChatsRequestInfo extends BaseDillyLiveRequestInfo {

    @SerializedName("liveBreakId")
    public String liveBreakId;

    @SerializedName("pageSize")
    public int pageSize;

    @SerializedName("pageNumber")
    public int pageNumber;
}
