package com.soltelio.goodtaste.com.spinneys.javaClasses;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Shows the message in its dataKey argument in a dialog at the top of the screen. */
public class TopDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString("dataKey"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // create() has made the window. TOP moves the dialog from the centre to the top edge.
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
