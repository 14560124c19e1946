/*
 * Card details update outcome with no success payload; errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IUpdateCardDetailsView {
    void onUpdateCardDetailsSuccess();
    void onUpdateCardDetailsError(String errorMessage, int errorCode);
}
