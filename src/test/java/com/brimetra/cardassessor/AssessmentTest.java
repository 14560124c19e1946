package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.brimetra.cardassessor.Activities.CardFACActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.OnboardingActivity;
import com.brimetra.cardassessor.Activities.SignInActivity;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Utils.PrefStore;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import backend.BackendServer;

public class AssessmentTest extends AppTestCase {

    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void qualityAssessmentFromSignInThroughMyCards() throws Exception {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedCard("2018");
        Context app = RuntimeEnvironment.getApplication();
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        onboarding.findViewById(R.id.onboarding_textview_skip).performClick();
        Activity signIn = open(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.sign_in_edittext_password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button_sign_in).performClick();
        Activity home = open(HomeActivity.class);
        RecyclerView myCards = home.findViewById(R.id.graded_cards_recyclerview_graded_cards);
        waitFor(() -> myCards.getChildCount() == 1);
        myCards.getChildAt(0).findViewById(R.id.graded_cards_imageview_dropdown).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.card_actions_cardview_view_assessment).performClick();

        Activity details = open(GradedCardDetailsActivity.class);
        waitFor(() -> details.findViewById(R.id.quality_assessment_textview_card_name_value) != null);
        TabLayout tabs = details.findViewById(R.id.graded_card_details_tablayout);
        assertEquals("Quality Assessment", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        JsonObject grading = card.getAsJsonObject("grading");
        assertEquals("Topps", text(details, R.id.quality_assessment_textview_card_name_value));
        assertEquals("Mike Trout, Shohei Ohtani", text(details, R.id.quality_asessment_textview_playername_value));
        assertTrue(text(details, R.id.quality_assessment_textview_selected_corner_state).endsWith(grading.getAsJsonObject("corners").get("top_left").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_selected_edge_grade).endsWith(grading.getAsJsonObject("edges").get("left").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_centering_details).contains(grading.getAsJsonObject("centering").get("left/right").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_surface_value).endsWith(grading.getAsJsonObject("surface").get("surface_grade").getAsString()));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.quality_assessment_view_pager)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) details.findViewById(R.id.quality_assessment_viewpager_surface)).getAdapter().getCount());
        details.findViewById(R.id.quality_assessment_textview_cornerfour).performClick();
        assertTrue(text(details, R.id.quality_assessment_textview_selected_corner_state).endsWith(grading.getAsJsonObject("corners").get("bottom_right").getAsString()));
    }

    @Test
    public void fullReportShowsTheGradesPricesAndShareLink() throws Exception {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedCard("2018");
        BackendServer.jobReadyMillis = 0;
        Activity report = openReport(card);
        LineChart chart = report.findViewById(R.id.card_fac_pricing_trend_line_chart);
        waitFor(() -> chart.getData() != null && report.findViewById(R.id.card_fac_constraintlayout_grade1).getVisibility() == View.VISIBLE);
        JsonObject grading = card.getAsJsonObject("grading");
        assertEquals(grading.getAsJsonObject("corners").get("top_left").getAsString(), text(report, R.id.card_fac_textview_top_left_corner_value));
        assertEquals(grading.getAsJsonObject("edges").get("bottom").getAsString(), text(report, R.id.card_fac_textview_bottom_edge_value));
        assertTrue(text(report, R.id.card_fac_textview_centering_overall_grade).endsWith(grading.getAsJsonObject("centering").get("letter_grade").getAsString()));
        assertTrue(text(report, R.id.card_fac_textview_surface_overall_grade).endsWith(grading.getAsJsonObject("surface").get("surface_grade").getAsString()));
        assertTrue(text(report, R.id.card_fac_textview_card_overall_grade).endsWith(grading.get("overallGrade").getAsString()));
        assertEquals("Ann Lee", text(report, R.id.card_fac_textview_seller_firstname));
        float latest = chart.getData().getDataSetByIndex(0).getEntries().get(0).getY();
        assertEquals(String.format("$%s", CommonUtils.roundTwoDecimals(latest)), text(report, R.id.card_fac_textview_current_day_price));
        assertTrue(text(report, R.id.card_fac_textview_grade1_title).matches("Grade (10|[6-9])"));

        report.findViewById(R.id.card_fac_imageview_dropdown).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.card_fac_button_share_report).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://website.example/fac-report/" + card.get("id").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportGradeRowsStaySingleAfterTwoPolls() throws Exception {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedCard("1975");
        BackendServer.jobReadyMillis = 0;
        int[] gradeCalls = new int[1];
        RequestQueue queue = volleyQueue();
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("get-grade-analytics")) gradeCalls[0]++;
        };
        queue.addRequestEventListener(counter);
        try {
            Activity report = openReport(card);
            waitFor(() -> gradeCalls[0] == 1);
            // The poll is a java.util.Timer (real time, every 10 s); leaving and returning to the screen starts the next poll at once.
            OPENED.get(OPENED.size() - 1).pause().stop().restart().start().resume();
            waitFor(() -> gradeCalls[0] == 2);
            Set<String> titles = new HashSet<>();
            int rows = 0;
            int[][] ids = {{R.id.card_fac_constraintlayout_grade1, R.id.card_fac_textview_grade1_title}, {R.id.card_fac_constraintlayout_grade2, R.id.card_fac_textview_grade2_title},
                    {R.id.card_fac_constraintlayout_grade3, R.id.card_fac_textview_grade3_title}, {R.id.card_fac_constraintlayout_grade4, R.id.card_fac_textview_grade4_title},
                    {R.id.card_fac_constraintlayout_grade5, R.id.card_fac_textview_grade5_title}};
            for (int[] row : ids) {
                if (report.findViewById(row[0]).getVisibility() != View.VISIBLE) continue;
                rows++;
                titles.add(text(report, row[1]));
            }
            assertTrue(rows > 0);
            assertEquals(rows, titles.size());
        } finally {
            queue.removeRequestEventListener(counter);
        }
    }

    private static Activity openReport(JsonObject card) {
        openDetails(card).findViewById(R.id.quality_assessment_view_snapscore).performClick();
        return open(CardFACActivity.class);
    }

    /** Opens the card's details as My cards does, once the Quality assessment tab shows. */
    static Activity openDetails(JsonObject card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GradedCardDetailsActivity.class);
        intent.putExtra(GradedCardDetailsActivity.GRADED_CARD_ID_KEY, card.get("id").getAsString());
        intent.putExtra(GradedCardDetailsActivity.OPEN_CARD_DETAILS_FROM_HOME_KEY, true);
        ActivityController<GradedCardDetailsActivity> details = Robolectric.buildActivity(GradedCardDetailsActivity.class, intent).setup();
        OPENED.add(details);
        waitFor(() -> details.get().findViewById(R.id.quality_assessment_view_snapscore) != null);
        return details.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Builds the activity started last, keeping it to be closed after the test (its timers stop with it). */
    static <T extends Activity> T open(Class<T> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    static void closeAll() {
        for (ActivityController<?> c : OPENED) c.pause().stop().destroy();
        OPENED.clear();
        BackendServer.jobReadyMillis = 3000L;
        BackendServer.paymentsPaid = false;
    }

    private static RequestQueue volleyQueue() throws ReflectiveOperationException {
        Field f = VolleyAPI.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        return (RequestQueue) f.get(VolleyAPI.getInstance());
    }

    /**
     * Submits a photographed card (Topps, Trout/Ohtani, the given year) through the backend's own path for the signed-in
     * user: upload, card data, a paid plan, payment. Returns the graded card as the backend holds it.
     */
    static JsonObject gradedCard(String year) throws Exception {
        String id = call("POST", "api.cardgrading.example/sports-card/add-front", "cardFront", null)
                .getAsJsonObject("data").getAsJsonObject("card").get("id").getAsString();
        call("POST", "api.cardgrading.example/sports-card/add-update-back/" + id, "cardBack", null);
        call("POST", "api.cardgrading.example/sports-card/add-card-data/" + id, null, "{\"year\":" + year
                + ",\"brand\":\"Topps\",\"playerNames\":[\"Mike Trout\",\"Shohei Ohtani\"],\"cardType\":\"Base\",\"cardNumber\":\"27\"}");
        BackendServer.paymentsPaid = true;
        String secret = call("GET", "api.gradingapp.example/payment/save-card-client-secret", null, null)
                .getAsJsonObject("data").get("clientSecret").getAsString();
        String method = call("POST", "api.stripe.com/v1/setup_intents/confirm", null, "{\"clientSecret\":\"" + secret
                + "\",\"number\":\"4242424242424242\",\"expMonth\":\"12\",\"expYear\":\"2040\",\"cvc\":\"123\",\"name\":\"Ann Lee\"}")
                .get("paymentMethodId").getAsString();
        call("POST", "api.gradingapp.example/pay/for-subscription", null,
                "{\"subscriptionId\":\"sub_low\",\"paymentMethod\":\"" + method + "\",\"amount\":9.99}");
        JsonObject card = call("POST", "api.cardgrading.example/pay/v1/for-pending-cards", null, "{\"cardId\":\"" + id + "\"}").getAsJsonObject("data");
        assertEquals("graded", card.get("status").getAsString());
        return card;
    }

    private static JsonObject call(String method, String path, String filePart, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base") + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-auth-token", PrefStore.getInstance(RuntimeEnvironment.getApplication()).getStringData("AUTH_TOKEN_KEY"));
        byte[] body = null;
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (filePart != null) {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + filePart + "\"; filename=\"card.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            b.write(cardPhoto());
            b.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            body = b.toByteArray();
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A card on a plain table: white stock, a printed red frame, a picture with a figure. */
    private static byte[] cardPhoto() throws Exception {
        BufferedImage img = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(70, 70, 70));
        g.fillRect(0, 0, 480, 640);
        g.setColor(new Color(245, 243, 236));
        g.fillRect(60, 60, 360, 500);
        g.setColor(new Color(180, 30, 40));
        g.fillRect(82, 86, 312, 452);
        g.setColor(new Color(40, 90, 160));
        g.fillRect(94, 98, 288, 428);
        g.setColor(new Color(230, 190, 140));
        g.fillOval(180, 160, 120, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
