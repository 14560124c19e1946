/*
 * Body pairing an email with an otp code; the code is kept as a String, so leading zeros survive.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VerifyOtpRequest implements Serializable {
    //region Variables

    @SerializedName("email") public String email;
    @SerializedName("otp") public String otp;

    //endregion
}
