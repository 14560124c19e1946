/*
 * Sign-out outcome; success carries nothing, errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface ISignOutView {
    void signOutSucess();
    void signoutError(String errorMessage, int errorCode);
}
