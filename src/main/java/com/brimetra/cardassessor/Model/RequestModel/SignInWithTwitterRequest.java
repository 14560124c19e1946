/*
 * Social sign-in body like the token variant but with an extra twitterId key; unlike the password
 * sign-in body it does not implement Serializable.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class SignInWithTwitterRequest {

    //region Variables

    @SerializedName("email")        public String email     ;
    @SerializedName("twitterId")     public String twitterId  ;
    @SerializedName("token")         public String token  ;
    @SerializedName("deviceToken")   public String deviceToken;
    @SerializedName("osType")        public String osType;

    //endregion
}
