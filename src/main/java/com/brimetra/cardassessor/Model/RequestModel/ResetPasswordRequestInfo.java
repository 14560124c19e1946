/*
 * Request body pairing an email with the new password to set for that account.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequestInfo {

    // For Reset Password
    @SerializedName("email")
    public String email;

    @SerializedName("newPassword")
    public String newPassword;
}
