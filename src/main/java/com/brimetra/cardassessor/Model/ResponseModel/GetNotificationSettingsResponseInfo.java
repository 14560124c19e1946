/*
 * Maps the reply's data object straight onto the Settings type nested in
 * GettUserDetailsResponseInfo.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class GetNotificationSettingsResponseInfo extends BaseResponseInfo {
    @SerializedName("data")
    public GettUserDetailsResponseInfo.Settings data;
}
