/*
 * Gson model whose data field carries a DillyBreakResponseInfo beside the base response fields.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class PostLiveBreakResponseInfo extends BaseResponseInfo{
    @SerializedName("data")
    public DillyBreakResponseInfo data;
}
