/*
 * Envelope whose data array becomes DillyBreakResponseInfo entries; the preset empty list stays
 * when data is missing, but an explicit null replaces it.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetLiveBreaksResponseInfo extends BaseResponseInfo {
    //region Variables

    @SerializedName("data") public List<DillyBreakResponseInfo> dillyBreaks = new ArrayList<>();

    //endregion
}
