package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdero.client.android.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-button confirm dialog that reports the choice to its host activity.
 */
public class ConfirmationDialog extends DialogFragment {
    static Logger log = LoggerFactory.getLogger(ConfirmationDialog.class);

    /* The activity that creates an instance of this dialog fragment must
    * implement this interface in order to receive event callbacks.
    * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmationDialogListener {
        public void onDialogAffClick(DialogFragment dialog);
        public void onDialogNegClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    ConfirmationDialogListener mListener;

    public static ConfirmationDialog newInstance(String title, String message) {
        ConfirmationDialog f = new ConfirmationDialog();

        // Supply title and message as arguments.
        Bundle args = new Bundle();
        // A null or empty title is left out of the arguments, so the dialog is shown without a
        // title.
        if (title != null && !title.isEmpty())
            args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        f.setArguments(args);

        return f;
    }
    // Override the Fragment.onAttach() method to instantiate the ConfirmationDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmationDialogListener so we can send events to the host
            mListener = (ConfirmationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            log.error(activity.toString() + "must implement ConfirmationDialogListener.", e);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments always exist here because newInstance sets them; a dialog built another way
        // would fail on getArguments.
        String title = getArguments().getString("TITLE");
        String message = getArguments().getString("MESSAGE");
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message).setPositiveButton(R.string.dialogAff, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the affirm action back to the Activity
                        mListener.onDialogAffClick(ConfirmationDialog.this);
                    }
                })
                .setNegativeButton(R.string.dialogNeg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegClick(ConfirmationDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
