/*
 * Authentication outcome: success delivers the user details response, errors give message then
 * code.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;

public interface IAutheticationView {
    void onAuthenticationSuccess(GettUserDetailsResponseInfo responseInfo);
    void onAutheticationError(String errorMessage, int errorCode);
}
