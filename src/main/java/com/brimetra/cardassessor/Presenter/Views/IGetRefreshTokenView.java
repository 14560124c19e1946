/*
 * Token refresh outcome; success carries nothing, and errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IGetRefreshTokenView {
    void onGetRefreshTokenSuccess();
    void onGetRefreshTokenError(String errorMessage, int errorCode);
}
