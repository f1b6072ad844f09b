package com.soltelio.goodtaste.com.spinneys.javaClasses;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.soltelio.spinneys.R;

/** A progress dialog that the user can't cancel; the request that showed it dismisses it. */
public class CustomProgressBar {
    private Dialog dialog;

    /**
     * Each call makes a new dialog and drops the reference to the previous one. Dismiss the shown
     * dialog through getDialog before showing another.
     */
    public void show(Context context, String title) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        // Neither back nor a tap outside closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
