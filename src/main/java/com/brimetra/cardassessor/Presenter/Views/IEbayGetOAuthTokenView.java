/*
 * Token request outcome with no success payload; errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IEbayGetOAuthTokenView {
    void onEbayGetOAuthTokenSuccess();
    void onEbayGetOAuthTokenError(String errorMessage, int errorCode);
}
