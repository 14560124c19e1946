/*
 * Implemented by a host for its fragments: it receives card update results, code before message,
 * and supplies the current card's id and details.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;

public interface IFragmentInteractionListener {
    void onUpdateCardSuccess(CardResponseInfo cardResponseInfo);
    void onUpdateCardError(int errorCode, String errorMessage);
    String getCardID();
    Card getCardDetails();
}
