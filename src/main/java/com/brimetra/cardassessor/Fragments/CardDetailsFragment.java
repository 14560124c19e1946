/*
 * Displays one card of a carousel, showing its image and title and scaling its root layout by a
 * given factor. newInstance puts the values in the arguments, onCreate copies them into fields,
 * and onCreateView applies them. A placeholder image stays visible until the card image reports a
 * successful load.
 */
package com.brimetra.cardassessor.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brimetra.cardassessor.CustomUIViews.CarouselConstraintLayout;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

public class CardDetailsFragment extends Fragment {

    private static final String ARG_IMAGE_URL = "imageUrl";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SCALE = "scale";
    private static final String ARG_POSITION = "position";

    private String mImageURL;
    private String mTitle;
    private float mScale;

    public CardDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Values go through the arguments bundle so they survive the fragment being recreated with the
     * empty constructor.
     */
    public static CardDetailsFragment newInstance(
            String imageUrl, String title, int position, float scale) {
        CardDetailsFragment fragment = new CardDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putString(ARG_TITLE, title);
        args.putFloat(ARG_SCALE, scale);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, null for the strings and 0 for the
        // scale.
        if (getArguments() != null) {
            mImageURL = getArguments().getString(ARG_IMAGE_URL);
            mTitle = getArguments().getString(ARG_TITLE);
            mScale = getArguments().getFloat(ARG_SCALE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_details,
                container, false);

        CarouselConstraintLayout rootLayout =
                view.findViewById(R.id.card_details_constraintlayout_parent);
        // Applies the scale read from the arguments to the carousel root layout.
        rootLayout.setScaleBoth(mScale);

        final ImageView placeholderImageView =
                view.findViewById(R.id.card_details_imageview_placeholder);
        // Shown before loading starts; the listener hides it on success and shows it again on
        // error, so a failed load leaves it in view.
        placeholderImageView.setVisibility(View.VISIBLE);
        final ImageView mCardImageView = view.findViewById(R.id.card_details_imageview_card);
        CommonUtils.loadImageWithoutPlaceholder(getActivity(), mCardImageView, mImageURL,
                new ImageScannerFragment.ImageLoadListener() {
                    @Override
                    public void onSuccess() {
                        placeholderImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        placeholderImageView.setVisibility(View.VISIBLE);
                    }
                });

        TextView titleTextView = view.findViewById(R.id.card_details_textview_image_type);
        titleTextView.setText(mTitle);

        return rootLayout;
    }
}
