/*
 * Paged request for a job's results, where page picks the page and perPage sets how many entries
 * it holds.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EbayCardsRequestInfo implements Serializable {

    @SerializedName("jobId")
    public String jobId;

    @SerializedName("page")
    public int page;

    @SerializedName("perPage")
    public int perPage;
}
