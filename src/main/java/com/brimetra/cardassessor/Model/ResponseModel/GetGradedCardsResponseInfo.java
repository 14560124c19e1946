/*
 * Envelope with data.cards read as a GradedCard list.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetGradedCardsResponseInfo extends BaseResponseInfo {
    @SerializedName("data") public Data data;

    public static class Data implements Serializable {
        /**
         * Unannotated, so under Gson's default naming it reads the key cards.
         */
        public List<GradedCard> cards;
    }
}
