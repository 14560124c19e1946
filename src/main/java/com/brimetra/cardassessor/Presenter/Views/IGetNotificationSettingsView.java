/*
 * Receives GetNotificationSettingsResponseInfo on success; failures pass the numeric code first,
 * then the message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetNotificationSettingsResponseInfo;

public interface IGetNotificationSettingsView {
    void onGetNotificationSettingsSuccess(GetNotificationSettingsResponseInfo responseInfo);
    void onGetNotificationSettingsError(int errorCode, String errorMessage);
}
