package com.brimetra.cardassessor.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brimetra.cardassessor.CustomUIViews.CarouselConstraintLayout;
import com.brimetra.cardassessor.Fragments.CardDetailsFragment;
import com.brimetra.cardassessor.Model.ResponseModel.Card;
import com.brimetra.cardassessor.R;

/**
 * Pages are fixed at two: front image at 0 and back image at 1. As the pager scrolls, it also
 * scales the two card views toward each other.
 */
public class CarouselPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String FRONT_IMAGE_TITLE = "Front";
    private static final String BACK_IMAGE_TITLE = "Back";

    public static final int FRAGMENT_SIZE = 2;
    public static final float BIG_SCALE = 1.0f;
    /**
     * Equals BIG_SCALE minus SMALL_SCALE (1.0 - 0.7 = 0.3). Because of this, a full scroll swaps
     * the two scales exactly.
     */
    public static final float DIFF_SCALE = 0.3F;

    private static final float SMALL_SCALE = 0.7f;

    private FragmentManager mFragmentManager;

    private Card mCardDetails;

    /**
     * Must be the id of the ViewPager this adapter is attached to, or the fragment tag lookup
     * finds nothing.
     */
    private int mViewPagerId;

    public CarouselPageAdapter(FragmentManager fragmentManager, int behavior, Card cardDetails, int viewPagerId) {
        super(fragmentManager, behavior);
        mFragmentManager = fragmentManager;
        mCardDetails = cardDetails;
        mViewPagerId = viewPagerId;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            // The front page starts at full size because it is shown first. The back page starts
            // shrunk.
            return CardDetailsFragment.newInstance("https://media.cardstore.example/public/" + mCardDetails.front, FRONT_IMAGE_TITLE, position, BIG_SCALE);
        } else {
            return CardDetailsFragment.newInstance("https://media.cardstore.example/public/" + mCardDetails.back, BACK_IMAGE_TITLE, position, SMALL_SCALE);
        }
    }

    @Override
    public int getCount() {
        return FRAGMENT_SIZE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset >= 0f && positionOffset <= 1f) {
            // The lookup can find no fragment or view, for instance page position + 1 = 2 while settled
            // on the last page. The resulting exception is caught and logged.
            try {
                CarouselConstraintLayout leftCard = getRootView(position);
                CarouselConstraintLayout rightCard = getRootView(position + 1);

                // At offset 0.5 both cards are at 0.85. At offset 1 the left card is 0.7 and the
                // right card is 1.0.
                float bigScale = BIG_SCALE - (positionOffset * DIFF_SCALE);
                float smallScale = SMALL_SCALE + (positionOffset * DIFF_SCALE);

                leftCard.setScaleBoth(bigScale);
                rightCard.setScaleBoth(smallScale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws if the fragment is not added yet or its view is not created. onPageScrolled relies on
     * catching that.
     */
    private CarouselConstraintLayout getRootView(int position) {
        return (CarouselConstraintLayout) mFragmentManager.findFragmentByTag(this.getFragmentTag(position))
                .getView()
                .findViewById(R.id.card_details_constraintlayout_parent);
    }

    // Tag that FragmentPagerAdapter gives to the fragments it adds
    private String getFragmentTag(int position) {
        return "android:switcher:" + mViewPagerId + ":" + position;
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
