/*
 * Request body carrying the target position, toIndex, for moving a card.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class MoveCardRequestInfo {

    @SerializedName("toIndex")
    public int toIndex;
}
