/*
 * Adds a title, a numeric startDate and a liveBreakId to the inherited action when posting a live
 * break.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class PostLiveBreakRequestInfo extends BaseDillyLiveRequestInfo {
    @SerializedName("title")
    public String title;

    @SerializedName("startDate")
    public long startDate;

    @SerializedName("liveBreakId")
    public String liveBreakId;

}
