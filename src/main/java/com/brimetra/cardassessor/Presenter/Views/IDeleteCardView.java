/*
 * Card deletion outcome; success carries nothing, errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IDeleteCardView {
    void onDeleteCardSuccess();
    void onDeleteCardError(String errorMessage, int errorCode);
}
