/*
 * Password change outcome; success has no payload, errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IChangePasswordView {
    void onChangePasswordSuccess();
    void onChangePasswordError(String errorMessage, int errorCode);
}
