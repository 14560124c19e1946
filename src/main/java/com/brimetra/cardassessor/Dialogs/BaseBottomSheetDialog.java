/*
 * A base class for the app's bottom sheets. onCreate applies CustomBottomSheetDialogTheme, and the
 * dialog created in onCreateDialog carries a show listener. When the dialog appears, that listener
 * stretches the sheet to almost the full screen height and expands it. onPause and
 * onActivityResult only pass through to super.
 */
package com.brimetra.cardassessor.Dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * This is a base class for all bottom sheet dialogs. This contains common code for all dialogs
 */

public class BaseBottomSheetDialog extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits until the dialog is shown, because the design_bottom_sheet frame is looked
        // up from the shown dialog.
        dialog.setOnShowListener(dialogInterface -> {
            // The cast holds because BottomSheetDialogFragment's onCreateDialog creates a
            // BottomSheetDialog.
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            setupLayoutHeight(bottomSheetDialog);
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupLayoutHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        // With no bottom sheet frame, the sheet keeps its default size and state.
        if (bottomSheet == null) {
            return;
        }
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = CommonUtils.getScreenHeightInPxs(getActivity());
        if (layoutParams != null) {
            // For example, a 2000 px screen height gives a sheet 1950 px tall.
            windowHeight = windowHeight - 50;
            layoutParams.height = windowHeight;
        }

        bottomSheet.setLayoutParams(layoutParams);
        // The sheet is expanded so it opens at this full height rather than at its peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

}
