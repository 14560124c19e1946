/*
 * Reuses GetPendingCardsResponseInfo for its success result, so both pending lists share one
 * shape; errors pass code first.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetPendingCardsResponseInfo;

public interface IGetPendingGradedCardsView {
    void onGetPendingGradedCardsSuccess(GetPendingCardsResponseInfo responseInfo);
    void onGetPendingGradedCardsError(int errorCode, String errorMessage);
}
