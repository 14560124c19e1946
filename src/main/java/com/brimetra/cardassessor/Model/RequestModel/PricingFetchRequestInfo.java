/*
 * Extends the jobId request with a period string sent under the key period.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

public class PricingFetchRequestInfo extends GetJobRequestInfo {

    @SerializedName("period")
    public String period;
}
