/*
 * Result callback for APIOperations: parsed JSON, or code and description.
 */
package com.brimetra.cardassessor.Volley;

import org.json.JSONObject;

public interface OnResultListener {

    void onSuccess(JSONObject responseObject);

    void onError(int errorCode, String errorDescription);
}
