/*
 * Body for a payment-card update that mixes camelCase keys (cardId, fullName, expMonth, expYear)
 * with snake_case address_* keys; each key is fixed by its annotation.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateCardDetailsRequestInfo implements Serializable {
    //region Variables

    @SerializedName("address_country") public String addressCountry = "US";
    @SerializedName("cardId") public String cardId;
    @SerializedName("fullName")public String fullName;
    /**
     * Int fields default to 0 when not assigned and are still sent as 0.
     */
    @SerializedName("expMonth") public int expMonth;
    @SerializedName("address_state") public String addressState;
    @SerializedName("address_line2") public String addressLine2;
    @SerializedName("expYear")public int expYear;
    @SerializedName("address_zip") public String addressZip;
    @SerializedName("address_line1")public String addressLine1;
    @SerializedName("address_city") public String addressCity;

   //endregion
}
