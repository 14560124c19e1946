/*
 * Request body naming the card to delete by its cardId.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class DeleteCardRequestInfo {

    @SerializedName("cardId")
    public String cardId;
}
