/*
 * Builds an AlertDialog from the title, message and button labels stored in the fragment
 * arguments, and forwards button taps to listeners set on the instance. The cancel button is added
 * only when a cancel label was given. A button whose listener is null calls nothing and simply
 * closes the dialog.
 */
package com.weldemex.eslive.athena.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * An alert with a message, a confirm button and, when given, a title and a cancel button.
 */
public class ESAlertDialog extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";

    private DialogButtonClickListener mConfirmListener;
    private DialogButtonClickListener mCancelListener;

    public interface DialogButtonClickListener {
        void onClick(DialogFragment dialog);
    }

    public static ESAlertDialog newInstance(String title, String message, String confirm, String cancel) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(CONFIRM, confirm);
        args.putString(CANCEL, cancel);
        ESAlertDialog dialog = new ESAlertDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Listeners are held in fields rather than in arguments, so they belong to this instance only.
     * Set them before the dialog is shown, because onCreateDialog reads them when it builds the
     * buttons.
     */
    public ESAlertDialog setConfirmListener(DialogButtonClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public ESAlertDialog setCancelListener(DialogButtonClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(CONFIRM), listener(mConfirmListener));
        // A null cancel label leaves the dialog with the confirm button alone, and mCancelListener
        // is then never used.
        if (args.getString(CANCEL) != null) {
            builder.setNegativeButton(args.getString(CANCEL), listener(mCancelListener));
        }
        return builder.create();
    }

    /**
     * Wraps a listener so that a tap reports this fragment rather than the DialogInterface. The
     * null check lets a button exist without a listener.
     */
    private DialogInterface.OnClickListener listener(final DialogButtonClickListener buttonListener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (buttonListener != null) {
                    buttonListener.onClick(ESAlertDialog.this);
                }
            }
        };
    }
}
