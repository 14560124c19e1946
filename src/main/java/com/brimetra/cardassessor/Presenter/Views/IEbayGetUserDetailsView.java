/*
 * Delivers the fetched user details response on success; on failure the message comes before the
 * numeric code.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.EbayGetUserDetailsResponseInfo;

public interface IEbayGetUserDetailsView {
    void onGetEbayUserDetailsSuccess(EbayGetUserDetailsResponseInfo responseInfo);
    void onGetEbayUserDetailsError(String errorMessage, int errorCode);
}
