// Stand-in for the Stripe billing SDK: confirms through <api.base>/api.stripe.com/v1/..., declined without api.base.
// The result comes back through the host's onActivityResult, as the SDK's own screens return it.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class Stripe {
    private static final int SETUP_REQUEST_CODE = 50000;
    private static final int PAYMENT_REQUEST_CODE = 50001;

    /**
     * Both arguments are ignored here, while the real SDK uses the publishable key to authenticate
     * its API requests.
     */
    public Stripe(Context context, String publishableKey) {
    }

    public void confirmSetupIntent(Activity activity, ConfirmSetupIntentParams params) {
        confirm(activity, SETUP_REQUEST_CODE, "setup_intents", params);
    }

    public void confirmSetupIntent(Fragment fragment, ConfirmSetupIntentParams params) {
        confirm(fragment, SETUP_REQUEST_CODE, "setup_intents", params);
    }

    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams params) {
        confirm(fragment, PAYMENT_REQUEST_CODE, "payment_intents", params);
    }

    public boolean onSetupResult(int requestCode, Intent data, ApiResultCallback<SetupIntentResult> callback) {
        if (requestCode != SETUP_REQUEST_CODE || data == null) return false;
        if (data.hasExtra("exception")) {
            callback.onError(new Exception(data.getStringExtra("exception")));
        } else {
            // Any status other than succeeded becomes RequiresPaymentMethod here, whereas the real
            // SDK reports the intent's own status, such as Canceled or RequiresAction.
            boolean ok = "succeeded".equals(data.getStringExtra("status"));
            callback.onSuccess(new SetupIntentResult(new SetupIntent(
                    ok ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod,
                    data.getStringExtra("paymentMethodId"))));
        }
        return true;
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false;
        if (data.hasExtra("exception")) {
            callback.onError(new Exception(data.getStringExtra("exception")));
        } else {
            // Only outcomes 1 and 2 can occur here, while the real SDK can also report a cancelled
            // or timed-out outcome.
            callback.onSuccess(new PaymentIntentResult("succeeded".equals(data.getStringExtra("status")) ? 1 : 2));
        }
        return true;
    }

    private static void confirm(Object host, int requestCode, String intents, Object params) {
        new Thread(() -> {
            Intent data = new Intent();
            try {
                JSONObject body = params instanceof ConfirmSetupIntentParams
                        ? ((ConfirmSetupIntentParams) params).toJson() : ((ConfirmPaymentIntentParams) params).toJson();
                JSONObject result = post(intents, body);
                data.putExtra("status", result.optString("status"));
                data.putExtra("paymentMethodId", result.optString("paymentMethodId"));
            } catch (Exception e) {
                Log.e("Stripe", "confirm failed", e);
                data.putExtra("exception", String.valueOf(e.getMessage()));
            }
            new Handler(Looper.getMainLooper()).post(() -> deliver(host, requestCode, data));
        }).start();
    }

    private static JSONObject post(String intents, JSONObject body) throws Exception {
        String base = System.getProperty("api.base");
        if (base == null) return new JSONObject().put("status", "failed").put("error", "Your card was declined.");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api.stripe.com/v1/" + intents + "/confirm").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    private static void deliver(Object host, int requestCode, Intent data) {
        if (host instanceof Fragment) {
            ((Fragment) host).onActivityResult(requestCode, Activity.RESULT_OK, data);
            return;
        }
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(host, requestCode, Activity.RESULT_OK, data);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
