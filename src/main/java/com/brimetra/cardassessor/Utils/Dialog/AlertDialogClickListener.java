/*
 * Callback with no arguments, run by AppAlertDialog when a dialog's positive button is pressed.
 */
package com.brimetra.cardassessor.Utils.Dialog;

public interface AlertDialogClickListener {
    void onClickListener();
}
