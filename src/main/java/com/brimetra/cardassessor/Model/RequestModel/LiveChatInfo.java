/*
 * Chat message model that is a Parse object registered under the class name ChatMessage and also a
 * Gson-mapped record with id, timestamps, text, live break id and sender details.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

@ParseClassName("ChatMessage")
public class LiveChatInfo extends ParseObject implements Serializable {

    @SerializedName("objectId")
    public String objectId;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("updatedAt")
    public String updatedAt;

    @SerializedName("chatMessage")
    public String chatMessage;

    /**
     * date is a long number, while createdAt and updatedAt are kept as strings.
     */
    @SerializedName("date")
    public long date;

    @SerializedName("liveBreakId")
    public String liveBreakId;

    @SerializedName("userId")
    public String userId;

    @SerializedName("userName")
    public String userName;

    @SerializedName("userImageUrl")
    public String userImageUrl;
}
