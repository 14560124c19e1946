/*
 * Shows one onboarding page: an image, a title, a subtitle and a row of three dots in which the
 * dot for this page is highlighted. newInstance packs the values into the argument Bundle, and
 * onCreate reads them back into fields. onCreateView then inflates the layout and hands it to
 * initUI, which binds the fields and calls addDots. Because the values live in the arguments
 * rather than in constructor parameters, a fragment recreated through the public no-arg
 * constructor still finds them.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.R;

public class OnboardingFragment extends Fragment {

    private static final String ARG_PARAM1 = "ONBOARDING_IMAGE";
    private static final String ARG_PARAM2 = "ONBOARDING_TITLE";
    private static final String ARG_PARAM3 = "ONBOARDING_SUBTITLE";
    private static final String ARG_PARAM4 = "ONBOARDING_INDEX";

    private int mIndex;
    private int mDrawableImage;
    private String mTitle;
    private String mSubtitle;

    private LinearLayout mDotsLinearLayout;

    public OnboardingFragment() {
        // Required empty public constructor
    }
    /**
     * index selects the highlighted dot and must lie in 0..2, since addDots always builds exactly
     * three dots.
     */
    public static OnboardingFragment newInstance(int index, int drawableImage, String title, String subtitle) {

        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, drawableImage);
        args.putString(ARG_PARAM2, title);
        args.putString(ARG_PARAM3, subtitle);
        args.putInt(ARG_PARAM4, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: image resource 0, null title and
        // subtitle, and index 0.
        if(getArguments() != null) {
            mDrawableImage = getArguments().getInt(ARG_PARAM1);
            mTitle = getArguments().getString((ARG_PARAM2));
            mSubtitle = getArguments().getString(ARG_PARAM3);
            mIndex = getArguments().getInt(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        ImageView imageView = view.findViewById(R.id.onboarding_imageview);
        mDotsLinearLayout = view.findViewById(R.id.onboarding_linearlayout_dots);
        TextView titleTextView = view.findViewById(R.id.onboarding_textview_title);
        TextView subtitleTextView = view.findViewById(R.id.onboarding_textview_subtitle);
        imageView.setImageResource(mDrawableImage);
        titleTextView.setText(mTitle);
        subtitleTextView.setText(mSubtitle);
        addDots(mIndex);
    }

    private void addDots(int currentPage) {
        TextView[] dots = new TextView[3];

        // Clearing first keeps the row at three dots if the view is inflated again.
        mDotsLinearLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


            // A left margin of 15 pixels spaces the dots apart; the first dot gets it too.
            layoutParams.setMargins(15, 0, 0, 0);
            dots[i] = new TextView(getContext());
            dots[i].setText(Html.fromHtml("&#9679;"));
            dots[i].setTextSize(25);
            dots[i].setTextColor(getResources().getColor(R.color.green5));
            dots[i].setLayoutParams(layoutParams);

            mDotsLinearLayout.addView(dots[i]);

        }

        // Every dot starts green5 and only the current page's dot is recoloured blue3, so index 1
        // gives green, blue, green. An index outside 0..2 throws ArrayIndexOutOfBoundsException
        // here.
        dots[currentPage].setTextColor(getResources().getColor(R.color.blue3));
    }
}
