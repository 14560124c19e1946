/*
 * Outcome of adding card data; errors pass the code before the message.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IAddCardDataView {
    void onAddCardDataSuccess();
    void onAddCardDataError(int errorCode, String errorMessage);
}
