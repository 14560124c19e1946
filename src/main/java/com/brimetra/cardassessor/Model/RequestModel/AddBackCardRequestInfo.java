/*
 * Request body holding a single card back value under the JSON key cardBack.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddBackCardRequestInfo implements Serializable {

    @SerializedName("cardBack")
    public String cardBack;
}
