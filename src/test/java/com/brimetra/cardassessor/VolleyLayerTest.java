package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;

import com.brimetra.cardassessor.Model.RequestModel.ForgotPasswordRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VolleyLayerTest extends AppTestCase {

    private final Object[] result = new Object[2];

    @Test
    public void controllerCallReachesSuccessAndError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.cardservice.example/user/generate-otp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
            assertEquals("No such user", result[0]);
            assertEquals(404, result[1]);
        } finally {
            System.clearProperty("api.base");
            server.stop(0);
        }
    }

    private void generateOtp(String email) {
        result[0] = null;
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.email = email;
        UserController.getInstance().executeGenerateOTPTask("test", request, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                result[0] = responseInfo;
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                result[0] = errorMessage;
                result[1] = errorCode;
            }
        });
        waitFor(() -> result[0] != null);
    }
}
