/*
 * Token callback: success hands over the token string, failure only a message.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IFCMView {
    void onTokenReceived(String token);
    void onFCMError(String errorMessage);
}
