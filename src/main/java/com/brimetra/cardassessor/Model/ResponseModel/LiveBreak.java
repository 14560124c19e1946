/*
 * Parse subclass registered under the class name LiveBreak. Its plain Java fields also carry Gson
 * keys, so one type holds a stream's playback and ingest settings, seller details, start and stop
 * times, and live state.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

/**
 * The annotation ties this subclass to the Parse class name LiveBreak.
 */
@ParseClassName("LiveBreak")
public class LiveBreak extends ParseObject implements Serializable {
    @SerializedName("playbackUrl")
    public String playbackUrl;
    @SerializedName("sellerId")
    public String sellerId;
    @SerializedName("objectId")
    public String objectId;
    @SerializedName("stopTime")
    public DillyBreakResponseInfo.Time stopTime;
    /**
     * startDate is a long and reads as 0 when absent, while startTime and stopTime are objects
     * that stay null.
     */
    @SerializedName("startDate")
    public long startDate;
    @SerializedName("streamKey")
    public String streamKey;
    @SerializedName("ingestServer")
    public String ingestServer;
    @SerializedName("title")
    public String title;
    @SerializedName("sellerImageUrl")
    public String sellerImageUrl;
    @SerializedName("startTime")
    public DillyBreakResponseInfo.Time startTime;
    @SerializedName("soldItems")
    public boolean soldItems;
    @SerializedName("isLive")
    public boolean isLive;
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("userId")
    public String userId;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("arn")
    public String arn;

    public static class Time implements Serializable {
        @SerializedName("__type")
        public String __type;
        @SerializedName("iso")
        public String iso;
    }
}
