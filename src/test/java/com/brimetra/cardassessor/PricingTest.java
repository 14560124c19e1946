/*
 * Robolectric tests of a graded card's price-trend tab and of the real-time listing screen.
 * priceTrend opens the graded card details, selects the second tab and waits until the line chart
 * has data. rows reads the grade list of one grader's page inside that tab. The tests then check
 * the chart points, the grade rows per grader, the switch between periods and the paging of
 * listings.
 */
package com.brimetra.cardassessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Activities.EbayPricingActivity;
import com.brimetra.cardassessor.Fragments.GradedPricingFragment;
import com.brimetra.cardassessor.Fragments.PricingTrendFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

public class PricingTest extends AppTestCase {

    /** Opens the Price trend tab of a graded 2018 Topps card and waits for its first chart. */
    private static FragmentActivity priceTrend() {
        signUp(EMAIL, PASSWORD);
        return priceTrend(gradedToppsCard(2018));
    }

    private static FragmentActivity priceTrend(JsonObject card) {
        // Set before the details screen is built, so the pricing requests it starts see the zero
        // value.
        BackendServer.jobReadyMillis = 0;
        FragmentActivity details = gradedCardDetails(card);
        TabLayout tabs = details.findViewById(R.id.graded_card_details_tablayout);
        // Tab index 1 must stay the Price Trend tab for the select below to work.
        assertEquals("Price Trend", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // The chart view exists only once the tab's fragment is attached, and its data comes
        // later, so both are polled.
        waitFor(() -> details.findViewById(R.id.pricing_trend_line_chart) != null
                && ((LineChart) details.findViewById(R.id.pricing_trend_line_chart)).getData() != null);
        return details;
    }

    private static List<String> rows(FragmentActivity details, String grader) {
        PricingTrendFragment trend = null;
        // Keeps the last PricingTrendFragment found. If there is none, trend stays null and the
        // next loop throws.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) if (f instanceof PricingTrendFragment) trend = (PricingTrendFragment) f;
        GradedPricingFragment page = null;
        for (Fragment f : trend.getChildFragmentManager().getFragments())
            if (grader.equals(f.getArguments().getString("PARAM1"))) page = (GradedPricingFragment) f;
        RecyclerView list = page.getView().findViewById(R.id.graded_pricing_trend_recyclerview_grades);
        waitFor(() -> list.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each entry joins the row's title and price, for example Grade 10.0 $123, the form
            // the regexes below match.
            out.add(((TextView) row.findViewById(R.id.pricing_grade_item_textview_grade_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.pricing_grade_item_textview_grade_price)).getText());
        }
        return out;
    }

    @Test
    public void priceTrendDrawsPricesByPeriodAndGradesPerGrader() {
        FragmentActivity details = priceTrend();
        LineChart chart = details.findViewById(R.id.pricing_trend_line_chart);
        List<Entry> daily = chart.getData().getDataSetByIndex(0).getEntries();
        assertTrue(daily.size() > 1);
        // More than one distinct price rules out a flat line.
        assertTrue(new HashSet<>(daily.stream().map(Entry::getY).toList()).size() > 1);
        // X values are the point indexes 0, 1, 2 and so on. Dates live only in axis labels such as
        // 05 Jan.
        for (int i = 0; i < daily.size(); i++) assertEquals(i, daily.get(i).getX(), 0);
        assertTrue(chart.getXAxis().getFormattedLabel(0).matches("\\d\\d [A-Z][a-z]{2}"));

        TabLayout graders = details.findViewById(R.id.pricing_trend_tablayout);
        assertEquals("PSA BGS SGC", graders.getTabAt(0).getText() + " " + graders.getTabAt(1).getText() + " " + graders.getTabAt(2).getText());
        // PSA rows hold whole grades from 6 to 10, while the BGS page adds half grades such as
        // 9.5.
        for (String row : rows(details, "PSA")) assertTrue(row, row.matches("Grade (10|[6-9])\\.0 \\$\\d+(\\.\\d+)?"));
        graders.getTabAt(1).select();
        assertTrue(rows(details, "BGS").stream().anyMatch(r -> r.matches("Grade \\d\\.5 .*")));

        details.findViewById(R.id.pricing_trend_textview_selected_view_title).performClick();
        shadowOf(application()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.period_popup_textview_monthly_view).performClick();
        // The comparison is by reference: the wait ends once the chart holds a new entries list.
        waitFor(() -> chart.getData().getDataSetByIndex(0).getEntries() != daily);
        List<Entry> monthly = chart.getData().getDataSetByIndex(0).getEntries();
        // Monthly points number at most 12, and their labels are month names.
        assertTrue(monthly.size() > 1 && monthly.size() <= 12);
        assertNotEquals(daily.size(), monthly.size());
        assertEquals("Monthly View", text(details, R.id.pricing_trend_textview_selected_view_title));
        assertTrue(chart.getXAxis().getFormattedLabel(0).matches("[A-Z][a-z]+"));
    }

    @Test
    public void priceTrendOfACardWithoutAYearDrawsItsPrices() {
        signUp(EMAIL, PASSWORD);
        subscribe("sub_low", 9.99);
        // The card map has no year, and the chart is still expected to get data.
        priceTrend(gradedCard(Map.of("brand", "Topps", "playerNames", List.of("Mike Trout"))));
    }

    @Test
    public void ebayPricesListTheJobsListingsPageByPage() {
        FragmentActivity details = priceTrend();
        details.findViewById(R.id.pricing_trend_button_real_time_pricing).performClick();
        EbayPricingActivity ebay = setUpUntilTestEnd(EbayPricingActivity.class, waitForStarted(EbayPricingActivity.class)).get();
        RecyclerView list = ebay.findViewById(R.id.ebay_pricing_recyclerview_cards);
        // The first page holds 20 listings. Scrolling to index 19, the last of them, must load
        // more.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertTrue(text(first, R.id.ebay_pricing_textview_card_name_value).startsWith("2018 Topps Mike Trout / Shohei Ohtani #27"));
        assertTrue(text(first, R.id.ebay_pricing_textview_current_price_value).matches("\\$\\d+\\.\\d+"));
        assertEquals(View.GONE, ebay.findViewById(R.id.ebay_pricing_constraintlayout_no_data_layout).getVisibility());
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() > 20);
    }
}
