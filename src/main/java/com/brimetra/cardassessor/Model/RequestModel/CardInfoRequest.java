/*
 * Request body that names one card by its id under the key cardId.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardInfoRequest implements Serializable {

    @SerializedName("cardId")
    public String cardId;
}
