/*
 * Request body for a password change, carrying the current password as oldPassword and the
 * replacement as newPassword.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChangePasswordRequestInfo implements Serializable {

    @SerializedName("oldPassword")
    public String oldPassword;

    @SerializedName("newPassword")
    public String newPassword;
}
