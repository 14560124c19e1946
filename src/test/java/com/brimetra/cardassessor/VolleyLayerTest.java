package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimetra.cardassessor.Model.RequestModel.ChangePasswordRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.CreateJobRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.ForgotPasswordRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Presenter.PricingAnalyticsController;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IChangePasswordView;
import com.brimetra.cardassessor.Volley.APIErrorHandler;
import com.brimetra.cardassessor.Volley.OnResultListener;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VolleyLayerTest extends AppTestCase {

    /**
     * Slot 0 holds the response object on success or the error message on failure, and slot 1
     * holds the error code. Callbacks write these slots on whatever thread the request layer
     * reports on, and waitFor reads them.
     */
    private final Object[] result = new Object[2];
    /**
     * Request URIs in arrival order, with the raw query string kept, as seen by servers made
     * through answer.
     */
    private final List<String> requested = new ArrayList<>();
    /**
     * Stays null in tests that never call answer, which is why stopAnswering checks it.
     */
    private HttpServer answering;

    /** Points api.base at a server on 127.0.0.1 where each path answers with its status and JSON body; keeps the URLs asked for. */
    private void answer(Object... pathStatusBody) throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back after start.
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < pathStatusBody.length; i += 3) {
            // Fresh locals per iteration, so each context's handler keeps its own status and body.
            int status = (int) pathStatusBody[i + 1];
            byte[] out = ((String) pathStatusBody[i + 2]).getBytes(StandardCharsets.UTF_8);
            answering.createContext("/" + pathStatusBody[i], exchange -> {
                requested.add(exchange.getRequestURI().toString());
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The declared length is the UTF-8 byte count, which matches the bytes written
                // even when the body holds non-ASCII text.
                exchange.sendResponseHeaders(status, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
        }
        answering.start();
        System.setProperty("api.base", "http://127.0.0.1:" + answering.getAddress().getPort());
    }

    @After
    public void stopAnswering() {
        if (answering != null) answering.stop(0);
    }

    @Test
    public void controllerCallReachesSuccessAndError() throws Exception {
        // This test uses its own server because the reply depends on the request body rather than
        // only on the path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.cardservice.example/user/generate-otp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A plain substring check on the raw JSON body is enough to pick the known address.
            boolean known = body.contains("known@example.com");
            byte[] out = (known ? "{\"success\":true,\"message\":\"sent\"}"
                    : "{\"success\":false,\"error\":{\"errorCode\":404,\"errorMessage\":\"No such user\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(known ? 200 : 404, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.setProperty("api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            generateOtp("known@example.com");
            assertEquals("sent", ((BaseResponseInfo) result[0]).message);
            generateOtp("other@example.com");
            // On failure the callback gets the server's errorMessage and errorCode, here "No such
            // user" and 404.
            assertEquals("No such user", result[0]);
            assertEquals(404, result[1]);
        } finally {
            // The property is cleared so that later tests do not send requests to this stopped
            // server's port.
            System.clearProperty("api.base");
            server.stop(0);
        }
    }

    private final Callback callback = new Callback() {
        @Override
        public void onSuccess(BaseResponseInfo responseInfo) {
            // Success writes only slot 0, so slot 1 keeps any earlier error code. Tests read slot
            // 1 only after an error.
            result[0] = responseInfo;
        }

        @Override
        public void onError(String errorMessage, int errorCode) {
            result[0] = errorMessage;
            result[1] = errorCode;
        }
    };

    private void generateOtp(String email) {
        // Without this reset, waitFor would return at once on the previous call's result.
        result[0] = null;
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.email = email;
        UserController.getInstance().executeGenerateOTPTask("test", request, callback);
        waitFor(() -> result[0] != null);
    }

    @Test
    public void failuresOfOtherShapesReachOnError() throws Exception {
        // Two failure shapes are served here: a 404 whose body has no error object, and a 200 with
        // success false and no error. Both are expected to end in the generic server error
        // message.
        answer("api.cardservice.example/user/generate-otp", 404, "{\"message\":\"Cannot POST\"}",
                "api.gradingapp.example/api/v1/job/create", 200, "{\"success\":false}");
        generateOtp("known@example.com");
        assertEquals(APIErrorHandler.SERVER_ERROR_MESSAGE, result[0]);
        // With no errorCode in the body, the reported code is -1 rather than the HTTP status.
        assertEquals(-1, result[1]);

        // Slot 1 is not reset here, so only the message is checked for this second call.
        result[0] = null;
        PricingAnalyticsController.getInstance().executeCreateJobTask("test", new CreateJobRequestInfo(), callback);
        waitFor(() -> result[0] != null);
        assertEquals(APIErrorHandler.SERVER_ERROR_MESSAGE, result[0]);
    }

    @Test
    public void serverErrorReportHoldsNoTokenOrPassword() throws Exception {
        answer("api.cardservice.example/user/change-password", 500, "{\"success\":false,\"error\":{\"errorCode\":500,\"errorMessage\":\"Internal\"}}");
        // A distinctive token value is stored so that the assertions below can tell if it shows up
        // in the logged error report.
        prefStore().setStringData("AUTH_TOKEN_KEY", "token-4711");
        ChangePasswordRequestInfo request = new ChangePasswordRequestInfo();
        // Both passwords contain "secret", so the single check on that word covers each of them.
        request.oldPassword = "old-secret";
        request.newPassword = "new-secret";
        UserController.getInstance().executeChangePasswordTask("test", request, new IChangePasswordView() {
            @Override
            public void onChangePasswordSuccess() {
                result[0] = "changed";
            }

            @Override
            public void onChangePasswordError(String errorMessage, int errorCode) {
                result[0] = errorMessage;
                result[1] = errorCode;
            }
        });
        waitFor(() -> result[0] != null);
        assertEquals(500, result[1]);
        StringBuilder report = new StringBuilder();
        // ShadowLog keeps the messages logged during the test, and the messages under the error
        // handler's tag are joined into one string to search.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(APIErrorHandler.TAG)) report.append(item.msg);
        // The report must name the failing endpoint, while the two checks after it require that
        // the token and the passwords are left out.
        assertTrue(report.toString().contains("change-password"));
        assertFalse(report.toString().contains("token-4711"));
        assertFalse(report.toString().contains("secret"));
    }

    @Test
    public void getWithParametersSendsThemInTheQuery() throws Exception {
        answer("api.cardservice.example/user/user-details", 200, "{\"success\":true}");
        // Map.of gives a single parameter whose value contains a space, which shows how the query
        // is encoded.
        VolleyAPI.getInstance().getAsynTask("test", "https://api.cardservice.example/user/user-details", Map.of("name", "Ann Lee"), new OnResultListener() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                result[0] = responseObject;
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                result[0] = errorDescription;
            }
        });
        waitFor(() -> result[0] != null);
        // Exact list equality proves that only one request was made and that the space went out as
        // %20 rather than +.
        assertEquals(List.of("/api.cardservice.example/user/user-details?name=Ann%20Lee"), requested);
    }
}
