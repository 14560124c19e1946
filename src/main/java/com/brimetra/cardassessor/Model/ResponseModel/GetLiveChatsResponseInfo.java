/*
 * Envelope whose data array becomes LiveChatInfo entries, a type from the request model package;
 * the preset empty list remains only when the key is absent.
 */
package com.brimetra.cardassessor.Model.ResponseModel;

import com.brimetra.cardassessor.Model.RequestModel.LiveChatInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetLiveChatsResponseInfo extends BaseResponseInfo {
    //region Variables

    @SerializedName("data") public List<LiveChatInfo> mLiveChats = new ArrayList<>();

    //endregion
}
