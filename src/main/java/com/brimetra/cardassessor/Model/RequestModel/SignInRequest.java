/*
 * Carries the email and password sign-in body; Gson writes each public field under the key in its
 * annotation, so renaming a field leaves the JSON unchanged.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignInRequest implements Serializable {
    //region Variables

    @SerializedName("email")
    public  String email     ;
    @SerializedName("password") public  String password  ;
    @SerializedName("deviceToken") public  String deviceToken;
    @SerializedName("osType") public  String osType;

    //endregion
}
