/*
 * Username update outcome; success carries nothing, errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IUpdateUsernameView {
    void onUpdateUserNameSuccess();
    void onUpdateUserNameError(String errorMessage, int errorCode);
}
