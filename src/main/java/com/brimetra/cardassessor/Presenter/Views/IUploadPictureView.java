/*
 * Picture upload outcome; success has no payload, errors give message then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

public interface IUploadPictureView {
    void onUploadPictureSuccess();
    void onUploadPictureError(String errorMessage, int errorCode);
}
