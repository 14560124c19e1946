/*
 * Payment outcome: success carries the payment status response, errors give the numeric code
 * before the message.
 */
package com.brimetra.cardassessor.Presenter.Views;

import com.brimetra.cardassessor.Model.ResponseModel.GetPaymentStatusResponseInfo;

public interface IPaymentProcessView {
    void onPaymentSuccess(GetPaymentStatusResponseInfo responseInfo);
    void onPaymentError(int errorCode, String errorMessage);
}
