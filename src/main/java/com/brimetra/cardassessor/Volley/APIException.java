/*
 * Checked exception carrying the request and response text that APIErrorHandler sends to crash
 * reporting.
 */
package com.brimetra.cardassessor.Volley;

public class APIException extends Exception {
    public APIException(String crashString) {
        super(crashString);
    }
}
