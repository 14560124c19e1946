/*
 * Adds the message text and the target liveBreakId to the inherited action field.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class SendChatMessageRequestInfo extends BaseDillyLiveRequestInfo {

    @SerializedName("chatMessage")
    public String chatMessage;

    @SerializedName("liveBreakId")
    public String liveBreakId;

}
