/*
 * Envelope whose data object nests two keys, card and user, each read into its own type; either
 * stays null if the reply omits it.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardFACResponseInfo extends BaseResponseInfo {

    @SerializedName("data")
    public Data data;

    public static class Data implements Serializable {
        @SerializedName("card")
        public GradedCard card;
        @SerializedName("user")
        public UserResponseInfo user;
    }
}
