/*
 * Request body carrying only the email address for a forgotten-password request.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ForgotPasswordRequest implements Serializable {

    @SerializedName("email")
    public String email;
}
