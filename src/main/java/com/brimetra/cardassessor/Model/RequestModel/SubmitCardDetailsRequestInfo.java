/*
 * Request body describing a card by brand, year, type, model, number, serial and player names;
 * Gson turns the player list into a JSON array of strings.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SubmitCardDetailsRequestInfo implements Serializable {
    //region Variables

    @SerializedName("brand") public String brand             ;
    /**
     * Sent as a JSON number, while the Card response reads year back as a string; an unset year
     * goes out as 0, not null.
     */
    @SerializedName("year") public int year               ;
    @SerializedName("cardType") public String cardType           ;
    @SerializedName("modelNo") public String modelNo             ;
    @SerializedName("cardNumber") public String cardNumber          ;
    @SerializedName("serialNo") public String serialNo             ;
    @SerializedName("playerNames")  public List<String> playerNames         ;
    //endregion
}
