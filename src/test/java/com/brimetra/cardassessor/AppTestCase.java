package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brimetra.cardassessor.Model.RequestModel.SignupRequest;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend replacement, with the API setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static {
        // Android's HttpURLConnection sends PATCH; the JDK's refuses it unless it is in this list (TRACE goes; a second Robolectric sandbox finds it done).
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] list = (String[]) methods.get(null);
            int trace = Arrays.asList(list).indexOf("TRACE");
            if (trace >= 0) {
                list[trace] = "PATCH";
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startBackend() {
        System.setProperty("api.base", BackendServer.start());
        BackendServer.reset();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    /** Signs an account up through the app's UserController: its user and tokens are then in PrefStore. */
    protected static void signUp(String email, String password) {
        boolean[] done = new boolean[1];
        SignupRequest request = new SignupRequest();
        request.email = email;
        request.password = password;
        request.fullName = "Ann Lee";
        request.osType = "android";
        UserController.getInstance().executeSignupTask("test", request, new IAutheticationView() {
            @Override
            public void onAuthenticationSuccess(GettUserDetailsResponseInfo responseInfo) {
                done[0] = true;
            }

            @Override
            public void onAutheticationError(String errorMessage, int errorCode) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> done[0]);
    }

    /** Builds the activity started last (by any activity or the application), checking its class. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
