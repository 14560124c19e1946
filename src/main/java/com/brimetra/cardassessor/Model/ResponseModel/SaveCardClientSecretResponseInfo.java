/*
 * Gson model for a response whose data object holds a single clientSecret string, next to the base
 * response fields.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class SaveCardClientSecretResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;
    public class Data{
        @SerializedName("clientSecret")
        public String clientSecret;
    }
}
