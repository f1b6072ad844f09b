package com.soltelio.goodtaste.com.spinneys.fragments;

import androidx.fragment.app.Fragment;

/** The payment step; here only its chosen method, which leaving the substitutions screen clears. */
public class PaybyCashorCard_Fragment extends Fragment {
    /**
     * Static, so one choice is shared across the app; null until set.
     */
    public static String PaymentMethod;
}
