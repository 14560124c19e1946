/*
 * Body for signing in with a token instead of a password: email, token, device token and OS type,
 * each sent under its annotated key.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignInWithFBRequest implements Serializable {
    //region Variables

    @SerializedName("email" ) public  String email     ;
    @SerializedName("token" )public  String token  ;
    @SerializedName("deviceToken" )public  String deviceToken;
    @SerializedName("osType" )   public  String osType;

    //endregion
}
