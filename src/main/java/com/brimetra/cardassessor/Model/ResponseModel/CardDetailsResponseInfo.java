/*
 * Envelope whose data object is read into a GradedCard.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

public class CardDetailsResponseInfo extends BaseResponseInfo {
    @SerializedName("data") public GradedCard card;
}
