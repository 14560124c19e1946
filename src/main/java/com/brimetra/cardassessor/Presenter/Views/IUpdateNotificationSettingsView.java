/*
 * Update success returns the same response type used when reading the settings; errors give the
 * code before the message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetNotificationSettingsResponseInfo;

public interface IUpdateNotificationSettingsView {
    void onUpdateNotificationSettingsSuccess(GetNotificationSettingsResponseInfo responseInfo);
    void onUpdateNotificationSettingsError(int errorCode, String errorMessage);
}
