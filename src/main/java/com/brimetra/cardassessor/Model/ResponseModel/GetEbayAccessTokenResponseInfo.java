/*
 * Gson shape of a reply carrying one access_token string inside its data object, read as
 * data.access_token.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class GetEbayAccessTokenResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("access_token")
        public String access_token;
    }
}
