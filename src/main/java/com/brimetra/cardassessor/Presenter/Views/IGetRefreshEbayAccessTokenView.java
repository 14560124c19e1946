/*
 * Success hands over the reply holding the new access token string; errors pass code, then
 * message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetEbayAccessTokenResponseInfo;

public interface IGetRefreshEbayAccessTokenView {
    void onGetRefreshAccessToken(GetEbayAccessTokenResponseInfo responseInfo);
    void onGetRefreshTokenError(int errorCode, String errorMessage);
}
