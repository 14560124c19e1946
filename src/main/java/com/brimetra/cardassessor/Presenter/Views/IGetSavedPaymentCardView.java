/*
 * Delivers the saved payment cards response on success; on error the message precedes the numeric
 * code.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetSavedPaymentCardsResponseInfo;

public interface IGetSavedPaymentCardView {
    void onGetSavedPaymentCardsSuccess(GetSavedPaymentCardsResponseInfo responseInfo);
    void onGetSavedPaymentCardsError(String errorMessage, int errorCode);
}
