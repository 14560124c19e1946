/*
 * Shared envelope of message and success that subclasses extend with a data field; success reads
 * false when its key is absent.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponseInfo implements Serializable {
    @SerializedName("message") public  String  message  ;
    @SerializedName("success") public boolean success;
}
