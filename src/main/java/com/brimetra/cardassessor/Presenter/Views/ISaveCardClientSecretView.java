/*
 * Success delivers a client secret string; errors give message, then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface ISaveCardClientSecretView {
    void onSavedCardClientSecretSuccess(String clientSecret);
    void onsavedCardClientSecretError(String errorMessage, int errorCode);
}
