// Stand-in for Stripe's result callback.
package com.stripe.android;

public interface ApiResultCallback<R> {
    void onSuccess(R result);

    void onError(Exception e);
}
