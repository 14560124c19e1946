/*
 * Shows a graded card's quality breakdown: a front/back image carousel with page dots, the card's
 * name, year and players, selectable corner and edge tabs that each show one grade, centering text
 * and grade, and an optional surface carousel. newInstance stores the card details in the
 * arguments; onCreateView inflates the layout, and initUI binds the views, wires the tab and
 * button listeners, then calls updateUI. updateUI sets mGradedCard, which the listeners and grade
 * helpers read, and fires the first corner and edge tabs. Each carousel pairs a
 * CarouselPageAdapter, which rescales pages while scrolling, with a listener that redraws its dots
 * through addDots.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.Activities.CardFACActivity;
import com.brimetra.cardassessor.CustomUIViews.CarouselConstraintLayout;
import com.brimetra.cardassessor.Model.ResponseModel.CardDetailsResponseInfo;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class QualityAssessmentFragment extends Fragment {

    private static final String TAG = "QualityAssessmentFragment";
    /**
     * Bundle key under which newInstance stores the card details and initUI reads them back.
     */
    private static final String PARAM1_KEY = "PARAM1_KEY";
    private ViewPager mViewPager;
    private LinearLayout mDotsLinearLayout;
    private ProgressBar mProgressBar;
    /**
     * Value in dp; updateUI converts it to pixels before deriving how far neighbouring carousel
     * pages overlap.
     */
    private static final int STANDARD_SIDE_MARGIN_SCREEN = 80;

    private ImageView mCornersAssessmentCardImageView, mCenteringAssessmentCardImageView;
    private CardDetailsResponseInfo mCardDetails;
    /**
     * Set only in updateUI from mCardDetails.card; stays null if updateUI returns early, and the
     * tab listeners and grade helpers read it.
     */
    private GradedCard mGradedCard;
    private TextView mCardNameTextView, mCardYearTextView, mPlayerNameTextView, mCornerOneTextView, mCornerTwoTextView, mCornerThreeTextView, mCornerFourTextView,
    mCornerNoTextView, mSelectedCornerNoDetailsTextView, mCardCentringDetailsTextView;

    private ConstraintLayout mSurfaceDetailsConstraintLayout;
    private LinearLayout mSurfaceDotsLinearLayout;
    private ViewPager mSurfaceViewPager;
    private TextView mSurfaceValueTextView;

    private CardView mEdgesCardView;
    private ImageView mEdgesCardImageView;
    private TextView mEdgeLeftCornerTextView, mEdgeTopCornerTextView, mEdgeRightCornerTextView, mEdgeBottomCornerTextView, mSelectedEdgeTitleTextView, mSelectedEdgeGradeTextView,
    mCenteringGradeTextView;

    private Button mViewSnapscoreButton;

    public QualityAssessmentFragment() {

    }

    /**
     * The only place arguments are set; initUI calls getArguments() without a null check, so a
     * fragment made with the bare constructor and no arguments fails there.
     */
    public static QualityAssessmentFragment newInstance(CardDetailsResponseInfo cardDetailsResponseInfo) {
        QualityAssessmentFragment fragment = new QualityAssessmentFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM1_KEY, cardDetailsResponseInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_quality_assessment, container, false);
        initUI(view);
        return view;
    }

    public void initUI(View view) {
        // May be null when newInstance got null; updateUI returns early in that case and leaves
        // the views as inflated.
        mCardDetails = (CardDetailsResponseInfo) getArguments().getSerializable(PARAM1_KEY);
        mDotsLinearLayout = view.findViewById(R.id.quality_assessment_linearlayout_dots);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mViewPager = view.findViewById(R.id.quality_assessment_view_pager);
        mCornersAssessmentCardImageView = view.findViewById(R.id.quality_assessment_imageview_corners_assessment);
        mCenteringAssessmentCardImageView = view.findViewById(R.id.quality_assessment_imageview_centering_assessment);
        mCardNameTextView = view.findViewById(R.id.quality_assessment_textview_card_name_value);
        mCardYearTextView = view.findViewById(R.id.quality_assessment_textview_card_year_value);
        mPlayerNameTextView = view.findViewById(R.id.quality_asessment_textview_playername_value);
        mCornerOneTextView = view.findViewById(R.id.quality_assessment_textview_cornerone);
        mCornerTwoTextView = view.findViewById(R.id.quality_assessment_textview_cornertwo);
        mCornerThreeTextView = view.findViewById(R.id.quality_assessment_textview_cornerthree);
        mCornerFourTextView = view.findViewById(R.id.quality_assessment_textview_cornerfour);
        mCornerNoTextView = view.findViewById(R.id.quality_assessment_textview_selected_corner_no);
        mSelectedCornerNoDetailsTextView = view.findViewById(R.id.quality_assessment_textview_selected_corner_state);
        mCardCentringDetailsTextView = view.findViewById(R.id.quality_assessment_textview_centering_details);

        mSurfaceViewPager = view.findViewById(R.id.quality_assessment_viewpager_surface);
        mSurfaceDotsLinearLayout = view.findViewById(R.id.quality_assessment_linearlayout_surface_dots);
        mSurfaceValueTextView = view.findViewById(R.id.quality_assessment_textview_surface_value);
        mSurfaceDetailsConstraintLayout = view.findViewById(R.id.quality_assessment_constraintlayout_surface_details);

        mEdgesCardView = view.findViewById(R.id.quality_assessment_cardview_edges);
        mEdgesCardImageView = view.findViewById(R.id.quality_assessment_imageview_edges);
        mEdgeLeftCornerTextView = view.findViewById(R.id.quality_assessment_textview_left_corner);
        mEdgeTopCornerTextView = view.findViewById(R.id.quality_assessment_textview_top_corner);
        mEdgeRightCornerTextView = view.findViewById(R.id.quality_assessment_textview_right_corner);
        mEdgeBottomCornerTextView = view.findViewById(R.id.quality_assessment_textview_bottom_corner);
        mSelectedEdgeTitleTextView = view.findViewById(R.id.quality_assessment_textview_selected_edge);
        mSelectedEdgeGradeTextView = view.findViewById(R.id.quality_assessment_textview_selected_edge_grade);
        mCenteringGradeTextView = view.findViewById(R.id.quality_assessment_textview_centering_grade);

        mViewSnapscoreButton = view.findViewById(R.id.quality_assessment_view_snapscore);

        // Corner tabs act as a radio group: the tapped tab is marked selected with white text, the
        // other three are deselected with grey text, then its subtitle and grade are shown. Tabs
        // one to four map to topLeft, topRight, bottomLeft and bottomRight, and the grade is read
        // only when hasCorners passes, so a card without corner grades gets an empty detail line.
        mCornerOneTextView.setOnClickListener((v) -> {
                mCornerOneTextView.setSelected(true);
                mCornerOneTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                mCornerTwoTextView.setSelected(false);
                mCornerTwoTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

                mCornerThreeTextView.setSelected(false);
                mCornerThreeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

                mCornerFourTextView.setSelected(false);
                mCornerFourTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

                mCornerNoTextView.setText(getString(R.string.quality_assessment_corner1_subtitle));
            mSelectedCornerNoDetailsTextView.setText(getGradeValueText(hasCorners() ? mGradedCard.grading.corners.topLeft : null));
        });

        mCornerTwoTextView.setOnClickListener((v) -> {
            mCornerOneTextView.setSelected(false);
            mCornerOneTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerTwoTextView.setSelected(true);
            mCornerTwoTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mCornerThreeTextView.setSelected(false);
            mCornerThreeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerFourTextView.setSelected(false);
            mCornerFourTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerNoTextView.setText(getString(R.string.quality_assessment_corner2_subtitle));
            mSelectedCornerNoDetailsTextView.setText(getGradeValueText(hasCorners() ? mGradedCard.grading.corners.topRight : null));
        });

        mCornerThreeTextView.setOnClickListener((v) -> {
            mCornerOneTextView.setSelected(false);
            mCornerOneTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerTwoTextView.setSelected(false);
            mCornerTwoTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerThreeTextView.setSelected(true);
            mCornerThreeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mCornerFourTextView.setSelected(false);
            mCornerFourTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerNoTextView.setText(getString(R.string.quality_assessment_corner3_subtitle));
            mSelectedCornerNoDetailsTextView.setText(getGradeValueText(hasCorners() ? mGradedCard.grading.corners.bottomLeft : null));
        });

        mCornerFourTextView.setOnClickListener((v) -> {
            mCornerOneTextView.setSelected(false);
            mCornerOneTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerTwoTextView.setSelected(false);
            mCornerTwoTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerThreeTextView.setSelected(false);
            mCornerThreeTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mCornerFourTextView.setSelected(true);
            mCornerFourTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mCornerNoTextView.setText(getString(R.string.quality_assessment_corner4_subtitle));
            mSelectedCornerNoDetailsTextView.setText(getGradeValueText(hasCorners() ? mGradedCard.grading.corners.bottomRight : null));
        });



        // Edge tabs follow the same radio pattern for left, top, right and bottom, but read
        // grading.edges without a guard. updateUI fires the left tab only when edges exist and
        // hides the whole edges card otherwise.
        mEdgeLeftCornerTextView.setOnClickListener((v) -> {
            mEdgeLeftCornerTextView.setSelected(true);
            mEdgeLeftCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mEdgeTopCornerTextView.setSelected(false);
            mEdgeTopCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeRightCornerTextView.setSelected(false);
            mEdgeRightCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeBottomCornerTextView.setSelected(false);
            mEdgeBottomCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mSelectedEdgeTitleTextView.setText(getString(R.string.quality_assessment_left_edge_title));
            mSelectedEdgeGradeTextView.setText(getGradeValueText(mGradedCard.grading.edges.left));
        });

        mEdgeTopCornerTextView.setOnClickListener((v) -> {
            mEdgeTopCornerTextView.setSelected(true);
            mEdgeTopCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mEdgeLeftCornerTextView.setSelected(false);
            mEdgeLeftCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeRightCornerTextView.setSelected(false);
            mEdgeRightCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeBottomCornerTextView.setSelected(false);
            mEdgeBottomCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mSelectedEdgeTitleTextView.setText(getString(R.string.quality_assessment_top_edge_title));
            mSelectedEdgeGradeTextView.setText(getGradeValueText(mGradedCard.grading.edges.top));
        });

        mEdgeRightCornerTextView.setOnClickListener((v) -> {
            mEdgeRightCornerTextView.setSelected(true);
            mEdgeRightCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mEdgeLeftCornerTextView.setSelected(false);
            mEdgeLeftCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeTopCornerTextView.setSelected(false);
            mEdgeTopCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeBottomCornerTextView.setSelected(false);
            mEdgeBottomCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mSelectedEdgeTitleTextView.setText(getString(R.string.quality_assessment_right_edge_title));
            mSelectedEdgeGradeTextView.setText(getGradeValueText(mGradedCard.grading.edges.right));
        });

        mEdgeBottomCornerTextView.setOnClickListener((v) -> {
            mEdgeBottomCornerTextView.setSelected(true);
            mEdgeBottomCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            mEdgeLeftCornerTextView.setSelected(false);
            mEdgeLeftCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeTopCornerTextView.setSelected(false);
            mEdgeTopCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mEdgeRightCornerTextView.setSelected(false);
            mEdgeRightCornerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey5));

            mSelectedEdgeTitleTextView.setText(getString(R.string.quality_assessment_bottom_edge_title));
            mSelectedEdgeGradeTextView.setText(getGradeValueText(mGradedCard.grading.edges.bottom));
        });

        // Starts CardFACActivity for the bound card; a tap does nothing when the fragment got no
        // card details.
        mViewSnapscoreButton.setOnClickListener((v) -> {
            if (mCardDetails == null) {
                return;
            }
            startActivity(CardFACActivity.newStartIntent(getActivity(), mCardDetails.card));
        });

        // Runs last because updateUI triggers the corner and edge listeners through performClick,
        // so they must already be set.
        updateUI(mCardDetails);
    }

    /**
     * Whether the bound card has corner grades; the corner tabs read them only then.
     */
    private boolean hasCorners() {
        return mGradedCard != null && mGradedCard.grading != null && mGradedCard.grading.corners != null;
    }

    /**
     * Returns null for an empty grade, and TextView shows null as empty text, so the detail line
     * clears instead of showing a bare label. A card missing its corner or edge grades passes null.
     */
    private SpannableStringBuilder getGradeValueText(String num) {
        if (TextUtils.isEmpty(num)) {
            return null;
        }

        // Example: if the formatted text were "Grade: 9", the colon sits at index 5, so the
        // coloured bold span covers indices 6 to 8, the value. With no colon, indexOf gives -1 and
        // the span starts at 0, colouring the whole string.
        String text = getString(R.string.quality_assessment_selected_corner_grade_value, num);
        int color = CommonUtils.getColorAsPerGrade(getContext(), num);
        return CommonUtils.constructSpannableMultiColorBoldFontString(text, text.indexOf(':') + 1, text.length(), color);
    }

    private void setSurfaceGradeDetails() {
        // Reads grading.surface without its own null check; updateUI calls this only inside the
        // branch where surface is non-null. An empty grade leaves the text view as the layout set
        // it.
        if (TextUtils.isEmpty(mGradedCard.grading.surface.surfaceGrade)) {
            return;
        }
        String surfaceGrade = mGradedCard.grading.surface.surfaceGrade;
        String text = getString(R.string.quality_assessment_surface_value_label, surfaceGrade);
        int color = CommonUtils.getColorAsPerGrade(getContext(), surfaceGrade);
        SpannableStringBuilder spannableStringBuilderSurfaceValue = CommonUtils.constructSpannableMultiColorBoldFontString(text, text.indexOf(':') + 1, text.length(), color);
        mSurfaceValueTextView.setText(spannableStringBuilderSurfaceValue);
    }

    private void setCenteringGradeValue() {
        // Reads grading.centering unguarded; updateUI calls this only after checking that
        // centering is non-null.
        if (TextUtils.isEmpty(mGradedCard.grading.centering.letterGrade)) {
            return;
        }
        String centeringGrade = mGradedCard.grading.centering.letterGrade;
        String text = getString(R.string.quality_assessment_centering_grade_title, centeringGrade);
        int color = CommonUtils.getColorAsPerGrade(getContext(), centeringGrade);
        SpannableStringBuilder spannableStringBuilderCenteringGrade = CommonUtils.constructSpannableMultiColorBoldFontString(text, text.indexOf(':') + 1, text.length(), color);
        mCenteringGradeTextView.setText(spannableStringBuilderCenteringGrade);
    }

    private void updateUI(CardDetailsResponseInfo cardDetails) {
        if (cardDetails == null || cardDetails.card == null) {
            return;
        }
        GradedCard card = cardDetails.card;
        // Stored before any performClick below, since the tab listeners read this field.
        mGradedCard = cardDetails.card;
        int screenWidth = CommonUtils.getScreenWidthInPxs(getActivity());
        int sideMargin = CommonUtils.dpToPx(STANDARD_SIDE_MARGIN_SCREEN);
        // Integer division happens before doubling. Example: a 1080 px screen with a 220 px side
        // margin gives (1080 - 220) / 4 = 215, so pageMargin is 430.
        int pageMargin = 2 * ((screenWidth - sideMargin) / 4);
        final List<String> gradedImages = new ArrayList<String>();
        // Front image is page 0 and back is page 1; both names are appended to the same base path.
        gradedImages.add("https://images.example/public/" + mGradedCard.front);
        gradedImages.add("https://images.example/public/" + mGradedCard.back);
        // A negative page margin draws neighbouring pages overlapping the current one by that many
        // pixels, so the side pages peek in beside it.
        mViewPager.setPageMargin(-pageMargin);
        // Pages go into the activity's FragmentManager, the same one getRootView searches. Both
        // carousels share it, and their page tags include each ViewPager's id, so lookups from one
        // carousel never find the other's pages.
        CarouselPageAdapter carouselPageAdapter = new CarouselPageAdapter(getActivity().getSupportFragmentManager(), mViewPager, gradedImages, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(carouselPageAdapter);
        carouselPageAdapter.notifyDataSetChanged();
        // The adapter is also a page listener, so it rescales pages while the user drags; the
        // anonymous listener below only handles the dots.
        mViewPager.addOnPageChangeListener(carouselPageAdapter);
        mViewPager.setCurrentItem(0);
        // A limit equal to the page count keeps every page's view alive, so getRootView can find
        // both the current and the next page while scrolling.
        mViewPager.setOffscreenPageLimit(gradedImages.size());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Dots are rebuilt whenever a page becomes selected.
                addDots(position, mDotsLinearLayout, gradedImages.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Page 0 is current before the listener exists, so its dots are drawn here.
        addDots(0, mDotsLinearLayout, gradedImages.size());

        // All three assessment views show the card front.
        CommonUtils.loadImageWithoutPlaceholder(getActivity(), mCornersAssessmentCardImageView, "https://images.example/public/" + card.front);
        CommonUtils.loadImageWithoutPlaceholder(getActivity(), mCenteringAssessmentCardImageView, "https://images.example/public/" + card.front);
        CommonUtils.loadImageWithoutPlaceholder(getActivity(), mEdgesCardImageView, "https://images.example/public/" + card.front);
        mCardNameTextView.setText(card.brand);
        mCardYearTextView.setText(card.year);
        // Joins the names with ", " except after the last. Example: ["A", "B", "C"] becomes "A, B,
        // C"; an empty list leaves an empty string.
        String playerNames = "";
        for (int idx = 0; idx < card.playerNames.size(); idx++) {
            if (card.playerNames.size() - 1 == idx) {
                playerNames = playerNames + card.playerNames.get(idx);
            } else {
                playerNames = playerNames + card.playerNames.get(idx) + ", ";
            }
        }
        mPlayerNameTextView.setText(playerNames);

        // Runs the first corner listener so a tab is selected and its grade is shown when the
        // screen opens.
        mCornerOneTextView.performClick();

        if (card.grading != null && card.grading.centering != null) {
            String heading = getString(R.string.quality_assessment_off_center_title);
            String text = getString(R.string.quality_assessment_centering_headline_text, card.grading.centering.leftRight, card.grading.centering.topBottom);
            int color = ContextCompat.getColor(getContext(), R.color.red3);
            // The red span uses fixed offsets rather than a search. Example: a heading of 10
            // characters colours indices 14 to 24 of the formatted headline, so the headline
            // string must place the heading at offset 14.
            SpannableStringBuilder ssb = CommonUtils.constructSpannableMultiColorBoldFontString(text, 14, heading.length() + 14, color);
            mCardCentringDetailsTextView.setText(ssb);
            setCenteringGradeValue();

        }

        if (card.grading != null && card.grading.surface != null) {
            mSurfaceDetailsConstraintLayout.setVisibility(View.VISIBLE);

            mSurfaceViewPager.setPageMargin(-pageMargin);
            // Built separately from the main carousel so its dot count matches its own pages: one
            // page, or two when a defect image exists.
            final List<String> gradedSurfaceImages = new ArrayList<String>();
            gradedSurfaceImages.add("https://images.example/public/" + mGradedCard.front);

            if (!TextUtils.isEmpty(mGradedCard.grading.surface.surfaceDefectImage)) {
                // The defect image is used as given, without the base path that the front image
                // gets.
                gradedSurfaceImages.add(mGradedCard.grading.surface.surfaceDefectImage);
            }

            CarouselPageAdapter surfaceCarouselPageAdapter = new CarouselPageAdapter(getActivity().getSupportFragmentManager(), mSurfaceViewPager, gradedSurfaceImages, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSurfaceViewPager.setAdapter(surfaceCarouselPageAdapter);
            surfaceCarouselPageAdapter.notifyDataSetChanged();
            mSurfaceViewPager.addOnPageChangeListener(surfaceCarouselPageAdapter);
            mSurfaceViewPager.setCurrentItem(0);
            mSurfaceViewPager.setOffscreenPageLimit(gradedSurfaceImages.size());

            mSurfaceViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    addDots(position, mSurfaceDotsLinearLayout, gradedSurfaceImages.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            addDots(0, mSurfaceDotsLinearLayout, gradedSurfaceImages.size());

            setSurfaceGradeDetails();

        } else {
            // A card without surface grading hides the whole surface section rather than showing
            // an empty carousel.
            mSurfaceDetailsConstraintLayout.setVisibility(View.GONE);
        }



        if (card.grading != null && card.grading.edges != null) {
            // Selects the left edge tab through its listener, which shows that edge's grade.
            mEdgeLeftCornerTextView.performClick();
        } else {
            mEdgesCardView.setVisibility(View.GONE);
        }
    }

    private static class CarouselPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private static final float SMALL_SCALE = 0.7f;
        public static final float BIG_SCALE = 1.0f;
        /**
         * Works out to 0.3, the range a page's scale moves through between its side and centred
         * states.
         */
        public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

        private final List<String> mGradedImages;
        private final FragmentManager mFragmentManager;
        private final ViewPager mViewPager;

        public CarouselPageAdapter(FragmentManager fm, ViewPager viewPager, List<String> gradedImages, int flags) {
            super(fm, flags);
            mFragmentManager = fm;
            mGradedImages = gradedImages;
            mViewPager = viewPager;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Page 0 starts full size because it is the current item when the carousel opens;
                // every other page starts shrunk to 0.7.
                return QualityAssessmentCardDetailsFragment.newInstance(mGradedImages.get(position), BIG_SCALE);
            }

            return QualityAssessmentCardDetailsFragment.newInstance(mGradedImages.get(position), SMALL_SCALE);
        }

        @Override
        public int getCount() {
            return mGradedImages.size();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Linear interpolation between the two pages. Example: at offset 0.5 the step is 0.15,
            // so the current page shrinks to 0.85 and the next grows to 0.85; at 0.2 they become
            // 0.94 and 0.76.
            if (positionOffset >= 0f && positionOffset <= 1f) {
                try {
                    CarouselConstraintLayout cur = getRootView(position);
                    CarouselConstraintLayout next = getRootView(position + 1);

                    float med = DIFF_SCALE * positionOffset;
                    cur.setScaleBoth(BIG_SCALE - med);
                    next.setScaleBoth(SMALL_SCALE + med);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

            private CarouselConstraintLayout getRootView (int position){
                // Needs the fragment at this tag to exist and its view to contain the parent
                // layout id; otherwise this call throws, and onPageScrolled catches it.
                return mFragmentManager.findFragmentByTag(this.getFragmentTag(position))
                        .getView().findViewById(R.id.quality_assessment_card_details_constraintlayout_parent);
            }

            // Tag under which FragmentPagerAdapter adds its page fragments
            private String getFragmentTag (int position){
                return "android:switcher:" + mViewPager.getId() + ":" + position;
            }
        }

    /**
     * Rebuilds the whole dot row each time: it clears the layout and creates length dots that are
     * grey at size 17, with a 15 px left margin each.
     */
    private void addDots(int position, LinearLayout linearLayout, int length) {
        TextView[] dots = new TextView[length];

        linearLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 0, 0, 0);

            dots[i] = new TextView(getContext());
            dots[i].setText(Html.fromHtml("&#9679;"));
            dots[i].setTextSize(17);
            dots[i].setTextColor(getResources().getColor(R.color.dark_grey));
            dots[i].setLayoutParams(params);

            linearLayout.addView(dots[i]);

        }

        // The selected dot is enlarged to 20 and turned white; position must lie between 0 and
        // length - 1, or this indexing throws.
        dots[position].setTextSize(20);
        dots[position].setTextColor(getResources().getColor(R.color.white));

    }
}
