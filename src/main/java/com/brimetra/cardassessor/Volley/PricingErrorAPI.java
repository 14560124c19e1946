/*
 * Gson model of an error body whose error object carries only a message string.
 */
package com.brimetra.cardassessor.Volley;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PricingErrorAPI implements Serializable {
    @SerializedName("error")
    public Error error;

    public static class Error implements Serializable {

        @SerializedName("message")
        public String message;
    }
}
