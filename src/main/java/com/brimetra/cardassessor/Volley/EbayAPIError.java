/*
 * Gson model of an error body holding an errors array; APIErrorHandler uses it when the body has
 * an errors key, and takes the first entry's message.
 */
package com.brimetra.cardassessor.Volley;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EbayAPIError implements Serializable {
    @SerializedName("errors")
    public List<Error> errors;

    /**
     * A static nested class, so Gson can build entries without an outer instance; APIErrorHandler
     * reads only message.
     */
    public static class Error implements Serializable {
        @SerializedName("category")
        public String category;
        @SerializedName("domain")
        public String domain;
        @SerializedName("errorId")
        public int errorId;
        @SerializedName("longMessage")
        public String longMessage;
        @SerializedName("message")
        public String message;
    }
}
