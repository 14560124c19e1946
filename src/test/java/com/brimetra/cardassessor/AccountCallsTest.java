/*
 * Calls UserController's sign-in and user-details tasks directly against the backend replacement.
 * Each test signs an account up, signs in with a chosen password, and then checks the view
 * callback and the user and tokens left in PrefStore.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brimetra.cardassessor.Model.RequestModel.SignInRequest;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Presenter.Views.IGetUserDetailsView;
import com.brimetra.cardassessor.Utils.CommonUtils;

import org.junit.Test;

import backend.BackendServer;

public class AccountCallsTest extends AppTestCase {

    /**
     * result[0] holds the sign-in outcome: the response, or the error message. result[1] holds the
     * error code or the user-details outcome. JUnit creates a new instance for each test, so both
     * start null.
     */
    private final Object[] result = new Object[2];

    private IAutheticationView authView() {
        return new IAutheticationView() {
            @Override
            public void onAuthenticationSuccess(GettUserDetailsResponseInfo responseInfo) {
                result[0] = responseInfo;
            }

            @Override
            public void onAutheticationError(String errorMessage, int errorCode) {
                result[0] = errorMessage;
                result[1] = errorCode;
            }
        };
    }

    /**
     * signUp registers with PASSWORD "secret1", so passing "secret1" signs in and any other value
     * fails.
     */
    private Object signUpThenSignIn(String password) {
        signUp(EMAIL, PASSWORD);
        SignInRequest signIn = new SignInRequest();
        signIn.email = EMAIL;
        signIn.password = password;
        signIn.osType = "android";
        UserController.getInstance().executeSignInTask("test", signIn, authView());
        // waitFor runs the main looper until a callback has filled result[0].
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void signUpThenSignInStoresUserAndTokens() {
        Object signedIn = signUpThenSignIn("secret1");
        // "Ann Lee" is the full name that signUp sends.
        assertEquals("Ann Lee", ((GettUserDetailsResponseInfo) signedIn).data.user.fullName);
        assertEquals("ann@example.com", CommonUtils.getUserInfo().email);
        assertNotEquals("", prefStore().getStringData("AUTH_TOKEN_KEY"));
        assertNotEquals("", prefStore().getStringData("REFRESH_TOKEN_KEY"));
    }

    @Test
    public void wrongPasswordReachesError() {
        // A wrong password reaches onAutheticationError with the message in result[0] and 401 in
        // result[1].
        assertTrue(signUpThenSignIn("wrong") instanceof String);
        assertEquals(401, result[1]);
    }

    @Test
    public void expiredTokenIsRenewedAndCallRerun() {
        // A 1 ms lifetime makes the auth token issued at sign-in expire before the next call. The
        // finally block restores one hour, so a failing sign-in cannot leave it short.
        BackendServer.authTokenLifetimeMillis = 1;
        try {
            signUpThenSignIn("secret1");
        } finally {
            BackendServer.authTokenLifetimeMillis = 3_600_000L;
        }
        String expiredToken = prefStore().getStringData("AUTH_TOKEN_KEY");
        // The call is made with the expired token. A successful answer, together with a changed
        // stored token, shows the controller renewed the token and repeated the call.
        UserController.getInstance().executeGetUserDetails("test", new IGetUserDetailsView() {
            @Override
            public void onGetUserDetailsSuccess(GettUserDetailsResponseInfo responseInfo) {
                result[1] = responseInfo;
            }

            @Override
            public void onGetUserDetailsError(String errorMessage, int errorCode) {
                result[1] = errorCode;
            }
        });
        waitFor(() -> result[1] != null);
        assertEquals("ann@example.com", ((GettUserDetailsResponseInfo) result[1]).data.user.email);
        assertNotEquals(expiredToken, prefStore().getStringData("AUTH_TOKEN_KEY"));
    }
}
