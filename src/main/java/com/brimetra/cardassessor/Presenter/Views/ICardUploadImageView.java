/*
 * Upload outcome; success carries the returned card response, errors give code then message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.CardResponseInfo;

public interface ICardUploadImageView {
    void onUploadSuccess(CardResponseInfo responseInfo);
    void onUploadError(int errorCode, String errorMessage);
}
