/*
 * Envelope for a paged listing search: data holds currentPage, totalPages, totalRecords and the
 * cards on this page as EbayCardResponseInfo entries; the page fields read 0 when absent.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EbayPricingResponseInfo extends BaseResponseInfo {


    @SerializedName("data") public Data data;

    public static class Data implements Serializable{


        @SerializedName("currentPage") public int currentPage;
        @SerializedName("totalRecords") public int totalRecords;
        @SerializedName("totalPages") public int totalPages;
        @SerializedName("cards") public  List<EbayCardResponseInfo>  cards;
    }


}
