package com.brimetra.cardassessor.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brimetra.cardassessor.R;

/**
 * This class represents the dialog displayed when deleting a card
 */
public class DeleteCardDialog extends BaseDeleteDialog {

    /**
     * May be null. The dialog then closes as soon as it is created.
     */
    public DeleteDialogListener mCallback;

    /**
     * The framework rebuilds a shown dialog with this after a rotation or a restore. The listener
     * is gone then, so onCreate closes the dialog.
     */
    public DeleteCardDialog() {
        this(null);
    }

    @SuppressLint("ValidFragment")
    public DeleteCardDialog(DeleteDialogListener callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because builder.setView attaches the view to the dialog.
        View view = inflater.inflate(R.layout.dialog_delete_card, null);

        TextView textViewDeleteTitle = view.findViewById(R.id.delete_card_view_delete_title);
        // Delete notifies the listener before dismissing. Cancel only dismisses.
        textViewDeleteTitle.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onDeleteCardOptionClick();
            }
            dismiss();
        });

        TextView textViewCancelTitle = view.findViewById(R.id.delete_card_view_cancel_title);
        textViewCancelTitle.setOnClickListener(v -> dismiss());

        builder.setView(view);
        return builder.create();
    }

    public interface DeleteDialogListener {
        void onDeleteCardOptionClick();
    }

}
