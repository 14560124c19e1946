package com.brimetra.cardassessor.Dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the delete confirmation dialogs; each subclass builds its own dialog in onCreateDialog.
 */
public abstract class BaseDeleteDialog extends DialogFragment {
}
