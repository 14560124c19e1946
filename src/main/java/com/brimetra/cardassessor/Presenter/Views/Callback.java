/*
 * Generic callback: success passes the parsed response; errors pass message, then code.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;

public interface Callback {
    void onSuccess(BaseResponseInfo responseInfo);
    void onError(String errorMessage, int errorCode);
}
