/*
 * Adds a userId to the inherited action, naming whose saved live breaks to fetch.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class GetSavedLiveBreaksRequestInfo extends BaseDillyLiveRequestInfo {

    @SerializedName("userId")
    public String userId;
}
