package com.brimetra.cardassessor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.ProfileSettingsActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Model.RequestModel.PostLiveBreakRequestInfo;
import com.brimetra.cardassessor.Model.RequestModel.SignupRequest;
import com.brimetra.cardassessor.Model.ResponseModel.BaseResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.Model.ResponseModel.DillyBreakResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GettUserDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.PostLiveBreakResponseInfo;
import com.brimetra.cardassessor.Presenter.DillyLiveController;
import com.brimetra.cardassessor.Presenter.UserController;
import com.brimetra.cardassessor.Presenter.Views.Callback;
import com.brimetra.cardassessor.Presenter.Views.IAutheticationView;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend replacement, with the API setting pointing at it; holds the helpers the tests share.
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

    private static final List<ActivityController<?>> CLOSED_AFTER_TEST = new ArrayList<>();

    @Before
    public void startBackend() {
        System.setProperty("api.base", BackendServer.start());
        BackendServer.reset();
    }

    @After
    public void closeScreensAndUnpay() {
        for (ActivityController<?> controller : CLOSED_AFTER_TEST) controller.pause().stop().destroy();
        CLOSED_AFTER_TEST.clear();
        BackendServer.jobReadyMillis = 3000L;
        BackendServer.paymentsPaid = false;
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

    protected static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PrefStore prefStore() {
        return PrefStore.getInstance(application());
    }

    // ---- screens ----

    /** Builds the activity started last (by any activity or the application), checking its class. */
    protected static <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** As next, once an activity has been started. */
    protected static <T extends Activity> T waitForNext(Class<T> type) {
        waitForActivityStart();
        return next(type);
    }

    /** Takes the intent of the activity started last, checking its class (the activity is not built). */
    protected static Intent started(Class<?> type) {
        Intent intent = shadowOf(application()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** As started, once an activity has been started. */
    protected static Intent waitForStarted(Class<?> type) {
        waitForActivityStart();
        return started(type);
    }

    protected static void waitForActivityStart() {
        waitFor(() -> shadowOf(application()).peekNextStartedActivity() != null);
    }

    /** Sets the activity up and closes it when the test ends (the timers it starts stop with it). */
    protected static <T extends Activity> ActivityController<T> setUpUntilTestEnd(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CLOSED_AFTER_TEST.add(controller);
        return controller;
    }

    /** Starts the app as its launcher icon does: the intro screen. */
    protected static OnboardingActivity launch() {
        Intent launcher = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        return Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
    }

    /** Types EMAIL and the password on the sign-in screen and signs in. */
    protected static void signIn(SignInActivity signIn, String password) {
        type(signIn, R.id.sign_in_edittext_email, EMAIL);
        type(signIn, R.id.sign_in_edittext_password, password);
        click(signIn.findViewById(R.id.sign_in_button_sign_in));
    }

    /** Launcher, skip the intro, sign in (EMAIL, PASSWORD): Home. */
    protected static HomeActivity homeFromLauncher() {
        click(launch().findViewById(R.id.onboarding_textview_skip));
        SignInActivity signIn = next(SignInActivity.class);
        signIn(signIn, PASSWORD);
        HomeActivity home = waitForNext(HomeActivity.class);
        assertTrue(signIn.isFinishing());
        return home;
    }

    /** Signs up, then from the launcher through sign-in to Home, and its avatar to the profile screen. */
    protected static ProfileSettingsActivity profileFromLauncher() {
        signUp(EMAIL, PASSWORD);
        homeFromLauncher().findViewById(R.id.home_imageview_userpic).performClick();
        return next(ProfileSettingsActivity.class);
    }

    /** Opens a graded card's details as My cards does, once its Quality assessment tab shows (closed when the test ends). */
    protected static GradedCardDetailsActivity gradedCardDetails(JsonObject card) {
        Intent intent = new Intent(application(), GradedCardDetailsActivity.class)
                .putExtra(GradedCardDetailsActivity.GRADED_CARD_ID_KEY, card.get("id").getAsString())
                .putExtra(GradedCardDetailsActivity.OPEN_CARD_DETAILS_FROM_HOME_KEY, true);
        GradedCardDetailsActivity details = setUpUntilTestEnd(GradedCardDetailsActivity.class, intent).get();
        waitFor(() -> details.findViewById(R.id.quality_assessment_view_snapscore) != null);
        return details;
    }

    /** The fragment of the given type once it is resumed in the activity. */
    protected static <T extends Fragment> T resumedFragment(FragmentActivity activity, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.isResumed()) found[0] = fragment;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    // ---- views ----

    /** Clicks the view (it must take clicks) and runs what the click posted. */
    protected static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the given view in the list's laid-out rows, top to bottom. */
    protected static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), id));
        return out;
    }

    // ---- pictures ----

    /** Takes Gallery in the open picture dialog and answers the activity's pick with a photo. */
    protected static void pickPhoto(Activity a) {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(application().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(testImage("card.jpg")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Takes Camera in the open picture dialog; the activity is recreated while the camera app is open, which then saves a photo and returns. */
    protected static void photoFromCameraAcrossRecreation(ActivityController<? extends Activity> controller) {
        try { // FileProvider keeps the files folder of the first test that used it; each test has its own
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        controller.recreate();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try { // the camera app saves to the file behind the uri, which the app reads through a stream registered for it
            Files.write(new File(application().getFilesDir(), photo.getLastPathSegment()).toPath(), testImage("card.jpg"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shadowOf(application().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(testImage("card.jpg")));
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
    }

    /** The message of the latest dialog while it shows, else null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    // ---- QR codes ----

    /** Runs the scanner stand-in on the image file, from the intent the activity started, and hands its result back. */
    protected static void scanQrCode(Activity from, String imagePath) {
        System.setProperty("qrcode.image", imagePath);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(QrCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(QrCodeActivity.class, started.intent).create().get();
        shadowOf(from).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** A PNG file of the text's QR code; returns its path. */
    protected static String qrCodeImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = File.createTempFile("scan", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A test image in src/test/resources/scan: card.jpg (a photographed card) or blank.jpg (no card). */
    protected static byte[] testImage(String name) {
        try (InputStream in = AppTestCase.class.getResourceAsStream("/scan/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the backend replacement, as the user whose token PrefStore holds ----

    /** A request to the backend replacement (the path follows api.base/); redirects are not followed. */
    protected static HttpURLConnection request(String method, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.base") + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("x-auth-token", prefStore().getStringData("AUTH_TOKEN_KEY"));
            return connection;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends the body (bytes as an image, anything else as JSON), checks the answer is 200 and returns it. */
    protected static byte[] send(String method, String path, Object body) {
        HttpURLConnection connection = request(method, path);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body instanceof byte[] ? "image/jpeg" : "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body instanceof byte[] ? (byte[]) body : new Gson().toJson(body).getBytes(UTF_8));
                }
            }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] answer = in.readAllBytes();
                assertEquals(path + ": " + new String(answer, UTF_8), 200, status);
                return answer;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** As send, the answer read as JSON. */
    protected static JsonObject backend(String method, String path, Object body) {
        return JsonParser.parseString(new String(send(method, path, body), UTF_8)).getAsJsonObject();
    }

    /** A stored file, as the app loads it from the media host. */
    protected static byte[] mediaFile(String key) {
        return send("GET", "media.cardapp.example/public/" + key, null);
    }

    protected static JsonObject userDetails() {
        return backend("GET", "api.cardservice.example/user/user-details", null).getAsJsonObject("data").getAsJsonObject("user");
    }

    /** Buys the plan with a saved card (payments answer paid until the test ends). */
    protected static void subscribe(String subscriptionId, double price) {
        BackendServer.paymentsPaid = true;
        String secret = backend("GET", "api.gradingapp.example/payment/save-card-client-secret", null).getAsJsonObject("data").get("clientSecret").getAsString();
        String method = backend("POST", "api.stripe.com/v1/setup_intents/confirm", Map.of("clientSecret", secret, "number", "4242424242424242",
                "expMonth", "12", "expYear", "2040", "cvc", "123", "name", "Ann Lee")).get("paymentMethodId").getAsString();
        backend("POST", "api.gradingapp.example/pay/for-subscription", Map.of("subscriptionId", subscriptionId, "paymentMethod", method, "amount", price));
    }

    /** A card whose front and back (the image) are stored and attached as the scanner does. */
    protected static Card scannedCard(byte[] image) {
        String front = "cardFront/test_" + System.nanoTime() + ".jpg", back = "cardBack/test_" + System.nanoTime() + ".jpg";
        send("PUT", "storage/public/" + front, image);
        send("PUT", "storage/public/" + back, image);
        String id = backend("POST", "api.cardapp.example/sports-card/v1/add-front", Map.of("cardFront", front))
                .getAsJsonObject("data").getAsJsonObject("card").get("id").getAsString();
        return new Gson().fromJson(backend("POST", "api.cardapp.example/sports-card/v1/add-update-back/" + id, Map.of("cardBack", back))
                .getAsJsonObject("data").getAsJsonObject("card"), Card.class);
    }

    /** A card scanned from card.jpg, given the data and graded on the plan bought: the card as the backend holds it. */
    protected static JsonObject gradedCard(Map<String, ?> cardData) {
        String id = scannedCard(testImage("card.jpg")).id;
        backend("POST", "api.cardgrading.example/sports-card/add-card-data/" + id, cardData);
        JsonObject card = backend("POST", "api.cardgrading.example/pay/v1/for-pending-cards", Map.of("cardId", id)).getAsJsonObject("data");
        assertEquals("graded", card.get("status").getAsString());
        return card;
    }

    /** On the low plan: a graded Topps #27 (base) of the year with Mike Trout and Shohei Ohtani. */
    protected static JsonObject gradedToppsCard(int year) {
        subscribe("sub_low", 9.99);
        return gradedCard(Map.of("year", year, "brand", "Topps", "playerNames", List.of("Mike Trout", "Shohei Ohtani"), "cardType", "Base", "cardNumber", "27"));
    }

    /** Creates a break through the app's DillyLiveController, as the signed-in user. */
    protected static DillyBreakResponseInfo postBreak(String title, long startDate) {
        DillyBreakResponseInfo[] created = new DillyBreakResponseInfo[1];
        PostLiveBreakRequestInfo request = new PostLiveBreakRequestInfo();
        request.action = "create_live_break";
        request.title = title;
        request.startDate = startDate;
        DillyLiveController.getInstance().executePostLiveBreakTask("test", request, new Callback() {
            @Override
            public void onSuccess(BaseResponseInfo responseInfo) {
                created[0] = ((PostLiveBreakResponseInfo) responseInfo).data;
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> created[0] != null);
        return created[0];
    }
}
