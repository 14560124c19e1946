/*
 * Request body carrying card front and back values under cardFront and cardBack; either may be
 * left null.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardAddUpdateRequestInfo implements Serializable {

    @SerializedName("cardFront")
    public String cardFront;

    @SerializedName("cardBack")
    public String cardBack;
}
