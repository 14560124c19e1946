/*
 * Sharing outcome: success carries ShareViaEbayResponseInfo, and errors give the numeric code
 * before the message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.ShareViaEbayResponseInfo;

public interface IShareViaEbayView {
    void onShareViaEbaySuccess(ShareViaEbayResponseInfo responseInfo);
    void onShareViaEbayError(int errorCode, String errorMessage);
}
