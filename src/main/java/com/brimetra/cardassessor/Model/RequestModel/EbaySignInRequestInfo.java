/*
 * Sign-in request body carrying the user's email, full name and account type, plus the device
 * token and OS type, each under its own field name.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EbaySignInRequestInfo implements Serializable {

    @SerializedName("email")
    public String email;

    @SerializedName("fullName")
    public String fullName;

    @SerializedName("accountType")
    public String accountType;

    @SerializedName("deviceToken")
    public String deviceToken;

    @SerializedName("osType")
    public String osType;
}
