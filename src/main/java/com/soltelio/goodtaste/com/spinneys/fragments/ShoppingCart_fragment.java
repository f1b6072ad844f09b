package com.soltelio.goodtaste.com.spinneys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.spinneys.R;

/** The cart's total (the stored cart amount) and the way to checkout's substitution choice. */
public class ShoppingCart_fragment extends Fragment {
    /**
     * Static, so other code can change the total while the screen shows. It points at the latest
     * view made.
     */
    public static TextView total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        total = view.findViewById(R.id.total);
        // Shows the stored cartamount text as it is, or "0.00" when none is stored.
        total.setText(requireActivity().getSharedPreferences(Login_Activity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("cartamount", "0.00"));
        // Checkout goes onto the back stack, so back returns to the cart.
        view.findViewById(R.id.checkout).setOnClickListener(v ->
                ((ViewPager_Activity) requireActivity()).open(new SubstitutionsFragment()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewPager_Activity.showNavigation();
    }
}
