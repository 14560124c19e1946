/*
 * Sign-out body holding only the device token, sent under key deviceToken.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class SignOutRequestInfo {
    //region Variables

    @SerializedName("deviceToken") public String deviceToken        ;

    //endregion
}
