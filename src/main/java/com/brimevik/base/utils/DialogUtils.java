/*
 * Builds AlertDialogs, shows them at once and returns them, so the caller can dismiss them later.
 * Each button runs its callback, and the dialog then closes on its own. No cancel listener is set
 * anywhere, so leaving with Back runs no callback. The context must be able to show a window, such
 * as an Activity.
 */
package com.brimevik.base.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's alert dialogs.
 */
public class DialogUtils {

    /**
     * Answers to the question dialog; onNegative only fires when a negative text was given.
     */
    public interface IDialogCallback {
        void onPositive();

        void onNegative();
    }

    public interface TwitterLoginInterface {
        void onLogin();

        void onCancel();
    }

    /** A message with one button that closes it. */
    public static Dialog displayDialog(Context context, String title, String message, String button) {
        // A null listener still lets the button close the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }

    /** A question whose answer goes to the callback; no negative button when its text is null. */
    public static Dialog displayDialog(Context context, final IDialogCallback callback, String title,
            String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositive();
                    }
                });
        // With a null text the dialog has a single button.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onNegative();
                }
            });
        }
        // show() both creates and displays the dialog, so this must run on the UI thread.
        return builder.show();
    }

    /** Asks the visitor to sign in to Twitter. */
    public static Dialog twitterLoginDialog(Context context, String title, String message,
            final TwitterLoginInterface callback) {
        // The button labels are fixed English text, unlike the other dialogs, which take theirs
        // from the caller.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLogin();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                }).show();
    }
}
