/*
 * Drives the graded-card screens end to end and checks what they show against the card's "grading"
 * JSON. Each test signs up, grades a card through the shared test helpers, then either opens the
 * Quality Assessment tab from the My cards menu or opens the full report from that tab's score
 * view. The report tests set BackendServer.jobReadyMillis to 0 before opening the report. One test
 * reads the app's Volley queue by reflection and counts grade-analytics requests so it can tell
 * when the report's polling has run twice.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.brimetra.cardassessor.Activities.CardFACActivity;
import com.brimetra.cardassessor.Activities.GradedCardDetailsActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.brimetra.cardassessor.Volley.VolleyAPI;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

public class AssessmentTest extends AppTestCase {

    @Test
    public void qualityAssessmentFromSignInThroughMyCards() {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedToppsCard(2018);
        HomeActivity home = homeFromLauncher();
        RecyclerView myCards = home.findViewById(R.id.graded_cards_recyclerview_graded_cards);
        // The row exists only after the list's request is answered, so the dropdown is not
        // reachable until then.
        waitFor(() -> myCards.getChildCount() == 1);
        myCards.getChildAt(0).findViewById(R.id.graded_cards_imageview_dropdown).performClick();
        // The dropdown opens the card menu as a dialog; its buttons are looked up only once
        // ShadowDialog reports it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.card_actions_cardview_view_assessment).performClick();

        // Takes the details screen that the menu click started; all later checks read views of
        // this activity.
        Activity details = setUpUntilTestEnd(GradedCardDetailsActivity.class, waitForStarted(GradedCardDetailsActivity.class)).get();
        // The assessment values live inside the tab's content, which is inflated after the
        // activity starts, so the checks wait for the first of those views.
        waitFor(() -> details.findViewById(R.id.quality_assessment_textview_card_name_value) != null);
        TabLayout tabs = details.findViewById(R.id.graded_card_details_tablayout);
        // Opening from View assessment must land on this tab, not the first tab by position.
        assertEquals("Quality Assessment", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        JsonObject grading = card.getAsJsonObject("grading");
        assertEquals("Topps", text(details, R.id.quality_assessment_textview_card_name_value));
        assertEquals("Mike Trout, Shohei Ohtani", text(details, R.id.quality_asessment_textview_playername_value));
        // The views prefix the grade with a label, so only the tail or a contained substring is
        // compared with the JSON value.
        assertTrue(text(details, R.id.quality_assessment_textview_selected_corner_state).endsWith(grading.getAsJsonObject("corners").get("top_left").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_selected_edge_grade).endsWith(grading.getAsJsonObject("edges").get("left").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_centering_details).contains(grading.getAsJsonObject("centering").get("left/right").getAsString()));
        assertTrue(text(details, R.id.quality_assessment_textview_surface_value).endsWith(grading.getAsJsonObject("surface").get("surface_grade").getAsString()));
        // Each pager holds two pages, for example the card's two sides.
        assertEquals(2, ((ViewPager) details.findViewById(R.id.quality_assessment_view_pager)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) details.findViewById(R.id.quality_assessment_viewpager_surface)).getAdapter().getCount());
        // Selecting the fourth corner replaces the selected-corner text, which must then end with
        // the bottom_right grade instead of top_left.
        details.findViewById(R.id.quality_assessment_textview_cornerfour).performClick();
        assertTrue(text(details, R.id.quality_assessment_textview_selected_corner_state).endsWith(grading.getAsJsonObject("corners").get("bottom_right").getAsString()));
    }

    @Test
    public void fullReportShowsTheGradesPricesAndShareLink() {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedToppsCard(2018);
        BackendServer.jobReadyMillis = 0;
        Activity report = openReport(card).get();
        LineChart chart = report.findViewById(R.id.card_fac_pricing_trend_line_chart);
        // The chart data and the first grade row are both needed below, so the test waits until
        // both are filled in.
        waitFor(() -> chart.getData() != null && report.findViewById(R.id.card_fac_constraintlayout_grade1).getVisibility() == View.VISIBLE);
        JsonObject grading = card.getAsJsonObject("grading");
        assertEquals(grading.getAsJsonObject("corners").get("top_left").getAsString(), text(report, R.id.card_fac_textview_top_left_corner_value));
        assertEquals(grading.getAsJsonObject("edges").get("bottom").getAsString(), text(report, R.id.card_fac_textview_bottom_edge_value));
        assertTrue(text(report, R.id.card_fac_textview_centering_overall_grade).endsWith(grading.getAsJsonObject("centering").get("letter_grade").getAsString()));
        assertTrue(text(report, R.id.card_fac_textview_surface_overall_grade).endsWith(grading.getAsJsonObject("surface").get("surface_grade").getAsString()));
        assertTrue(text(report, R.id.card_fac_textview_card_overall_grade).endsWith(grading.get("overallGrade").getAsString()));
        assertEquals("Ann Lee", text(report, R.id.card_fac_textview_seller_firstname));
        // The current-day price is the first entry of the first data set, shown as "$" followed by
        // CommonUtils.roundTwoDecimals of that value.
        float latest = chart.getData().getDataSetByIndex(0).getEntries().get(0).getY();
        assertEquals(String.format("$%s", CommonUtils.roundTwoDecimals(latest)), text(report, R.id.card_fac_textview_current_day_price));
        // The regex accepts only "Grade 6" through "Grade 9" and "Grade 10".
        assertTrue(text(report, R.id.card_fac_textview_grade1_title).matches("Grade (10|[6-9])"));

        report.findViewById(R.id.card_fac_imageview_dropdown).performClick();
        // The dropdown shows a popup window; its Share button starts a chooser whose EXTRA_INTENT
        // is the actual share intent.
        shadowOf(application()).getLatestPopupWindow().getContentView().findViewById(R.id.card_fac_button_share_report).performClick();
        Intent chooser = shadowOf(application()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://website.example/fac-report/" + card.get("id").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportGradeRowsStaySingleAfterTwoPolls() throws Exception {
        signUp(EMAIL, PASSWORD);
        JsonObject card = gradedToppsCard(1975);
        BackendServer.jobReadyMillis = 0;
        // A one-element array lets the listener lambda increment the count, since captured locals
        // must be effectively final.
        int[] gradeCalls = new int[1];
        RequestQueue queue = volleyQueue();
        // Counts only finished requests whose URL names the grade analytics endpoint, so other
        // report requests do not move the count.
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("get-grade-analytics")) gradeCalls[0]++;
        };
        queue.addRequestEventListener(counter);
        try {
            ActivityController<CardFACActivity> controller = openReport(card);
            Activity report = controller.get();
            // The first poll answers once as the report opens.
            waitFor(() -> gradeCalls[0] == 1);
            // The poll is a java.util.Timer (real time, every 10 s); leaving and returning to the screen starts the next poll at once.
            controller.pause().stop().restart().start().resume();
            waitFor(() -> gradeCalls[0] == 2);
            Set<String> titles = new HashSet<>();
            int rows = 0;
            // Pairs of grade-row container and its title view, for the five rows the report can
            // show.
            int[][] ids = {{R.id.card_fac_constraintlayout_grade1, R.id.card_fac_textview_grade1_title}, {R.id.card_fac_constraintlayout_grade2, R.id.card_fac_textview_grade2_title},
                    {R.id.card_fac_constraintlayout_grade3, R.id.card_fac_textview_grade3_title}, {R.id.card_fac_constraintlayout_grade4, R.id.card_fac_textview_grade4_title},
                    {R.id.card_fac_constraintlayout_grade5, R.id.card_fac_textview_grade5_title}};
            for (int[] row : ids) {
                // Hidden rows are not counted; only visible rows must have distinct titles.
                if (report.findViewById(row[0]).getVisibility() != View.VISIBLE) continue;
                rows++;
                titles.add(text(report, row[1]));
            }
            assertTrue(rows > 0);
            // A second poll that appended rows rather than replacing them would show a title
            // twice, making the set smaller than the row count.
            assertEquals(rows, titles.size());
        } finally {
            // Runs in finally so the listener is detached from the queue even when an assertion
            // fails.
            queue.removeRequestEventListener(counter);
        }
    }

    @Test
    public void fullReportOfACardWithoutAYearLoadsItsPrices() {
        signUp(EMAIL, PASSWORD);
        // Takes the lower plan here, where the other tests rely on whatever gradedToppsCard sets
        // up.
        subscribe("sub_low", 9.99);
        // The card map has no "year" key; the test passes once the price chart receives data
        // anyway.
        JsonObject card = gradedCard(Map.of("brand", "Topps", "playerNames", List.of("Mike Trout")));
        BackendServer.jobReadyMillis = 0;
        LineChart chart = openReport(card).get().findViewById(R.id.card_fac_pricing_trend_line_chart);
        waitFor(() -> chart.getData() != null);
    }

    /**
     * Opens the graded card's details, taps its score view, and returns the controller of the
     * report screen that tap started.
     */
    private static ActivityController<CardFACActivity> openReport(JsonObject card) {
        gradedCardDetails(card).findViewById(R.id.quality_assessment_view_snapscore).performClick();
        return setUpUntilTestEnd(CardFACActivity.class, waitForStarted(CardFACActivity.class));
    }

    /**
     * Reads VolleyAPI's private mRequestQueue through reflection; a rename of that field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static RequestQueue volleyQueue() throws ReflectiveOperationException {
        Field f = VolleyAPI.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        return (RequestQueue) f.get(VolleyAPI.getInstance());
    }
}
