/*
 * Gson model for one user's profile: id, email, username, full name, picture, role and signup
 * type, whether this is the first sign-in, and a settings object with the notifications flag.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserResponseInfo implements Serializable {
    /**
     * Reads as false when the key is absent.
     */
    @SerializedName("firstSignin")
    public boolean firstSignin;
    @SerializedName("settings")
    public GettUserDetailsResponseInfo.Settings settings;
    @SerializedName("profilePicture")
    public String profilePicture;
    @SerializedName("fullName")
    public String fullName;
    @SerializedName("username")
    public String username;
    @SerializedName("signupType")
    public String signupType;
    @SerializedName("role")
    public String role;
    @SerializedName("id")
    public String id;
    @SerializedName("email")
    public String email;
}
