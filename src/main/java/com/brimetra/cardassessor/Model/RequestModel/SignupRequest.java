/*
 * Registration body made of the sign-in fields plus fullName; fields left unset stay null, and
 * whether they are then omitted depends on how Gson is set up.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignupRequest  implements Serializable {
    //region Variables

    @SerializedName("email")     public  String email     ;
    @SerializedName("password")   public  String password  ;
    @SerializedName("deviceToken")public  String deviceToken;
    @SerializedName("osType")public  String osType;
    @SerializedName("fullName")public  String fullName;

    //endregion
}
