/*
 * Describes one live break entry as returned in lists: identifiers, stream settings (ingest
 * server, stream key, playback URL), seller details and live state. Times come in two forms,
 * nested Time objects for start and stop and a numeric startDate, and neither is converted here.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DillyBreakResponseInfo implements Serializable {
    //region Variables

    @SerializedName("createdAt") public String createdAt             ;
    @SerializedName("updatedAt") public String updatedAt             ;
    @SerializedName("objectId") public String objectId              ;
    @SerializedName("arn") public String arn                   ;
    @SerializedName("ingestServer") public String ingestServer          ;
    @SerializedName("streamKey") public String streamKey             ;
    @SerializedName("playbackUrl") public String playbackUrl           ;
    @SerializedName("soldItems") public boolean soldItems              ;
    /**
     * Read from an object with __type and iso keys rather than from a plain string; parse iso to
     * get the instant.
     */
    @SerializedName("startTime") public Time    startTime            ;
    @SerializedName("stopTime") public Time    stopTime            ;
    /**
     * Plain number whose unit is not fixed by this class.
     */
    @SerializedName("startDate") public long startDate ;
    @SerializedName("isLive") public boolean isLive               ;
    @SerializedName("title") public String title                   ;
    @SerializedName("sellerId") public String sellerId              ;
    @SerializedName("sellerImageUrl") public String sellerImageUrl        ;
    @SerializedName("userId") public String userId                  ;
    //endregion

    public static class Time implements Serializable{

        /**
         * Field name keeps the JSON key spelling, leading underscores included.
         */
        @SerializedName("__type") public String __type;
        @SerializedName("iso") public String iso;
    }
}
