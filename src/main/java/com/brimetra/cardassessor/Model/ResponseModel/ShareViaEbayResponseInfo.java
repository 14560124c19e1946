/*
 * Gson model holding an item draft id with a native URI and a web URL for a sell flow, without
 * base response fields.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShareViaEbayResponseInfo implements Serializable {
    @SerializedName("itemDraftId")
    public String itemDraftId;
    @SerializedName("sellFlowNativeUri")
    public String sellFlowNativeUri;
    @SerializedName("sellFlowUrl")
    public String sellFlowUrl;
}
