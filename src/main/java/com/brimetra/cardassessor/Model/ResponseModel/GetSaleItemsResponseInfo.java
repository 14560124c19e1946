/*
 * Envelope whose data array becomes SaleItemRequestInfo entries, defaulting to an empty list when
 * the key is absent.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetSaleItemsResponseInfo extends BaseResponseInfo {
    //region Variables

    @SerializedName("data") public List<SaleItemRequestInfo> mSaleItems = new ArrayList<>();

    //endregion
}
