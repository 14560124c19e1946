/*
 * Gson model of the backend error body: a success flag, a top-level message and a nested error
 * object.
 */
package com.brimetra.cardassessor.Volley;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {
    @SerializedName("success")
    public boolean success;
    @SerializedName("error")
    public Error error;
    @SerializedName("message")
    public String message;

    /**
     * APIErrorHandler reads errorCode and errorMessage from this object; errorSubCode is mapped
     * but not read there.
     */
    public class Error implements Serializable {
        @SerializedName("errorCode")
        public int errorCode;
        @SerializedName("errorMessage")
        public String errorMessage;
        @SerializedName("errorSubCode")
        public String errorSubCode;
    }
}
