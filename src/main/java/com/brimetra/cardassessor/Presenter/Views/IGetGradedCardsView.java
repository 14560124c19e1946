/*
 * Receives the graded-cards response on success, or an error code followed by its message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetGradedCardsResponseInfo;

public interface IGetGradedCardsView {
    void onGetGradedCardsSuccess(GetGradedCardsResponseInfo responseInfo);
    void onGetGradedCardsError(int errorCode, String errorMessage);
}
