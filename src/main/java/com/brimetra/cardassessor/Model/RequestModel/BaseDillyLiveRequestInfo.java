/*
 * Base request carrying an action name; every subclass adds its own fields alongside it.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseDillyLiveRequestInfo implements Serializable {

    @SerializedName("action")
    public String action;
}
