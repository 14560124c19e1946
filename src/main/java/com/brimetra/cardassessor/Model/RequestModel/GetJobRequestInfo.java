/*
 * Request body naming one job by its jobId; PricingFetchRequestInfo builds on it.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetJobRequestInfo implements Serializable {

    @SerializedName("jobId")
    public String jobId;

}
