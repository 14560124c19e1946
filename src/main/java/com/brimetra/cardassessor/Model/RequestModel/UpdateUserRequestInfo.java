/*
 * Profile update body with fullName, profilePicture and username keys; any field not assigned
 * stays null.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateUserRequestInfo implements Serializable {
    @SerializedName("fullName") public String fullName;
    @SerializedName("profilePicture") public String profilePicture;
    @SerializedName("username") public String username;
}
