/*
 * Shows one card image in a carousel item, scaled by a factor given at creation, with a progress
 * spinner while the image loads. newInstance stores the URL and scale in the argument Bundle, and
 * onCreate copies them into fields. onCreateView then applies the scale to the
 * CarouselConstraintLayout and starts the image load through CommonUtils.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.CustomUIViews.CarouselConstraintLayout;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

public class QualityAssessmentCardDetailsFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_IMAGE_URL = "imageUrl";
    private static final String ARG_SCALE = "scale";

    private String mImageURL;
    private float mScale;

    private ProgressBar mProgressBar;

    public QualityAssessmentCardDetailsFragment() {
    }


    public static QualityAssessmentCardDetailsFragment newInstance(String cardImageUrl, float scale) {
        QualityAssessmentCardDetailsFragment fragment = new QualityAssessmentCardDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, cardImageUrl);
        args.putFloat(ARG_SCALE, scale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the URL stays null and the scale stays 0.
        if (getArguments() != null) {
            mImageURL = getArguments().getString(ARG_IMAGE_URL);
            mScale = getArguments().getFloat(ARG_SCALE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quality_assessment_card_details, container, false);
        mProgressBar = view.findViewById(R.id.progress_circular);
        CarouselConstraintLayout constraintLayout = view.findViewById(R.id.quality_assessment_card_details_constraintlayout_parent);
        constraintLayout.setScaleBoth(mScale);
        ImageView cardImageView = view.findViewById(R.id.quality_assessment_card_details_imageview_card);
        // The spinner is shown before loading starts and hidden by both callbacks, so it
        // disappears whether the image loads or fails.
        mProgressBar.setVisibility(View.VISIBLE);
        CommonUtils.loadImageWithoutPlaceholder(getActivity(), cardImageView, mImageURL, new ImageScannerFragment.ImageLoadListener() {
            @Override
            public void onSuccess() {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // Returns the carousel layout found inside the inflated view, which is the layout the
        // scale was applied to.
        return constraintLayout;
    }
}
