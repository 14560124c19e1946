/*
 * Card record as the server returns it: identity, owner reference, descriptive fields, media
 * references and progress flags. The dates and the year arrive as plain strings and are not parsed
 * here, so any ordering or formatting must be done by the code that reads them.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Card implements Serializable {

    @SerializedName("id") public String id                  ;
    @SerializedName("status") public String status              ;
    @SerializedName("cardType") public String cardType            ;
    @SerializedName("brand") public String brand                 ;
    @SerializedName("modelNo") public String modelNo               ;
    @SerializedName("serialNo") public String serialNo ;
    @SerializedName("user") public String user                  ;
    @SerializedName("cardNumber") public String cardNumber            ;
    @SerializedName("playerNames") public List<String> playerNames          ;
    /**
     * Text here, unlike the int year sent in the submit request, so compare it as a string or
     * parse it first.
     */
    @SerializedName("year") public String year              ;
    @SerializedName("updatedAt") public String updatedAt             ;
    @SerializedName("createdAt") public String createdAt             ;
    @SerializedName("front") public String front                 ;
    @SerializedName("back") public String back                  ;
    /**
     * Primitive boolean, so a reply without isCompleted leaves it false rather than null.
     */
    @SerializedName("isCompleted") public boolean isCompleted    ;
    @SerializedName("video") public String video              ;
    @SerializedName("thumbnail") public String thumbnail            ;
    @SerializedName("gradedImage") public String gradedImage  ;
}
