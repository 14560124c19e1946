/*
 * Static helpers that build and show an AlertDialog on an Activity, with the launcher icon, a
 * title and a message. Titles come either from string resources or from the caller. The
 * showErrorDialog overloads only pick the error title resource, or take the given title, and then
 * pass it to the matching showAlertDialog overload. Where a listener is supplied, it runs when the
 * positive button is pressed; a null listener makes that button just close the dialog. Most
 * methods return without showing anything when the Activity is null, destroyed or finishing, since
 * a window cannot be added to such an Activity.
 */
package com.brimetra.cardassessor.Utils.Dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brimetra.cardassessor.R;

public class AppAlertDialog {
    /**
     * Shows one OK button with a null listener, so pressing it only closes the dialog and nothing
     * is reported back.
     */
    public static void showAlertDialog(Activity context, String msg) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.alertdialog_default_alert_default_title_text)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Same as the two-argument form, except that the OK press calls clickListener; with a null
     * listener the press just closes the dialog.
     */
    public static void showAlertDialog(Activity context, String msg, final AlertDialogClickListener clickListener) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.alertdialog_default_alert_default_title_text)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (clickListener != null) {
                            clickListener.onClickListener();
                        }
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Yes runs clickListener and No only dismisses. Closing the dialog any other way, such as back
     * or an outside touch, runs nothing, so the listener fires only on an explicit Yes.
     */
    public static void showAlertDialogWithTwoActionsItems(Activity context, String msg, final AlertDialogClickListener clickListener) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.alertdialog_default_alert_default_title_text)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    if (clickListener != null) {
                        clickListener.onClickListener();
                    }
                })
                .setNegativeButton(android.R.string.no, (dialog, whichButton) ->
                        dialog.dismiss())
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Uses the title exactly as given rather than a resource; the three-argument showErrorDialog
     * overloads delegate here after their own Activity check.
     */
    public static void showAlertDialog(Activity context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    public static void showAlertDialog(Activity context, String title, String msg, final AlertDialogClickListener clickListener) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (clickListener != null) {
                            clickListener.onClickListener();
                        }
                        dialog.dismiss();
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    public static void showErrorDialog(Activity context, String msg) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        // Example: showErrorDialog(activity, "Upload failed") shows the error title resource above
        // "Upload failed", with a single OK button.
        String title = context.getString(R.string.alertdialog_default_error_default_title_text);
        showAlertDialog(context, title, msg);
    }

    public static void showErrorDialog(Activity context, String msg, final AlertDialogClickListener clickListener) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        String title = context.getString(R.string.alertdialog_default_error_default_title_text);
        showAlertDialog(context, title, msg, clickListener);
    }


    /**
     * The caller's title replaces the error title resource; otherwise this behaves like
     * showAlertDialog(context, title, msg) once the Activity check passes.
     */
    public static void showErrorDialog(Activity context, String title, String msg) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        showAlertDialog(context, title, msg);
    }

    public static void showErrorDialog(Activity context, String title, String msg, final AlertDialogClickListener clickListener) {
        if (context == null || context.isDestroyed() || context.isFinishing()) {
            return;
        }
        showAlertDialog(context, title, msg, clickListener);
    }
}
