/*
 * Same payload as authentication success, the user details response; errors give message first,
 * then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;

public interface IGetUserDetailsView {
    void onGetUserDetailsSuccess(GettUserDetailsResponseInfo responseInfo);
    void onGetUserDetailsError(String errorMessage, int errorCode);
}
