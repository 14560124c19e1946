/*
 * Success delivers GetPendingCardsResponseInfo, the same type IGetPendingGradedCardsView receives;
 * errors pass code, then message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetPendingCardsResponseInfo;

public interface IGetPendingCardsView {
    void onGetPendingCardsSuccess(GetPendingCardsResponseInfo responseInfo);
    void onGetPendingCardsError(int errorCode, String errorMessage);
}
