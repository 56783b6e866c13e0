/*
 * Wraps an indeterminate ProgressDialog in a support-library DialogFragment that takes its message
 * as a string resource id. The id is kept in the arguments bundle, which the framework restores
 * when it recreates the fragment, so onCreateDialog can rebuild the same message.
 */
package com.tordefen.application.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message, shown while a request runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE = "message";

    public static ProgressDialogFragment newInstance(int messageId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(MESSAGE, messageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // getString throws Resources.NotFoundException if the stored id isn't a string resource.
        dialog.setMessage(getString(getArguments().getInt(MESSAGE)));
        return dialog;
    }
}
