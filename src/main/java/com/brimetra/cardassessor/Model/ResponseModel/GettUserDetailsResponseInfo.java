/*
 * Gson model for a user details response: data wraps one UserResponseInfo, and the nested Settings
 * type is what that user's settings field holds.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GettUserDetailsResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public Data data;

    public static class Data implements Serializable{
        @SerializedName("user")
        public UserResponseInfo user;
    }

    public static class Settings implements Serializable{
        @SerializedName("notifications")
        public boolean notifications;
    }
}
