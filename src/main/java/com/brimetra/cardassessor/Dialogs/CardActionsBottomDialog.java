/*
 * A menu sheet of actions for one graded card. Each option calls the matching GradedCardCallback
 * method and then dismisses the sheet. The card and callback arrive through the constructor and
 * are held only in fields, so a framework rebuild loses them; onCreate dismisses the sheet when
 * the card is null. The card's inCollection and inListing flags hide the add-to-collection and
 * add-to-marketplace options.
 */
package com.brimetra.cardassessor.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brimetra.cardassessor.Fragments.MyCardsFragment;
import com.brimetra.cardassessor.Model.ResponseModel.GradedCard;
import com.brimetra.cardassessor.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CardActionsBottomDialog extends BottomSheetDialogFragment {
    public static final String TAG = CardActionsBottomDialog.class.getSimpleName();

    /**
     * May be null, so each click checks it before calling.
     */
    private final MyCardsFragment.GradedCardCallback mCallback;
    /**
     * Read in initUI for its inCollection and inListing flags.
     */
    private final GradedCard mCard;

    /**
     * The framework rebuilds a shown sheet with this after a rotation or a restore. The card and
     * callback are gone then, so onCreate closes the sheet.
     */
    public CardActionsBottomDialog() {
        this(null, null);
    }

    public CardActionsBottomDialog(GradedCard card, MyCardsFragment.GradedCardCallback callback) {
        mCallback = callback;
        mCard = card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class extends BottomSheetDialogFragment directly rather than the base class, so it
        // sets the same theme itself. It does not get the full-height sizing.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // A rebuilt sheet has no card, so it closes right away.
        if (mCard == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_card_actions, container, false);
        initUI(v);
        return v;
    }

    private void initUI(View rootView) {
        ImageView imageViewDismiss = rootView.findViewById(R.id.card_actions_imageview_dismiss);
        imageViewDismiss.setOnClickListener(v -> dismiss());

        CardView cardViewAddToMarketplace = rootView.findViewById(R.id.card_actions_cardview_add_to_marketplace);
        // The callback runs before the dismiss, so it fires while the sheet is still attached.
        cardViewAddToMarketplace.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onAddToMarketplaceClicked();
            }
            dismiss();
        });

        CardView cardViewAddToCollection = rootView.findViewById(R.id.card_actions_cardview_add_to_collection);
        cardViewAddToCollection.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onAddToCollectionClicked();
            }
            dismiss();
        });

        CardView cardViewViewAssessment = rootView.findViewById(R.id.card_actions_cardview_view_assessment);
        cardViewViewAssessment.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onViewAssessmentClicked();
            }
            dismiss();
        });

        CardView cardViewEditCard = rootView.findViewById(R.id.card_actions_cardview_edit_card);
        cardViewEditCard.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onEditCardClicked();
            }
            dismiss();
        });

        // Delete uses the same pattern as the other options: callback first, then dismiss.
        ConstraintLayout constraintLayoutRemove = rootView.findViewById(R.id.card_actions_constraintlayout_delete_card);
        constraintLayoutRemove.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onDeleteCardClicked();
            }
            dismiss();
        });

        // A card already in the collection does not offer adding it to the collection again.
        if (mCard.inCollection) {
            cardViewAddToCollection.setVisibility(View.GONE);
        } else {
            cardViewAddToCollection.setVisibility(View.VISIBLE);
        }

        // A card that is already listed hides the add-to-marketplace option.
        if (mCard.inListing) {
            cardViewAddToMarketplace.setVisibility(View.GONE);
        } else {
            cardViewAddToMarketplace.setVisibility(View.VISIBLE);
        }
    }
}
