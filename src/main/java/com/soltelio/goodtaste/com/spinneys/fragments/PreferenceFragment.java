package com.soltelio.goodtaste.com.spinneys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.spinneys.R;

/** The account screen: links to the profile and to the default substitution choice. */
public class PreferenceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preference, container, false);
        // Only works inside ViewPager_Activity; any other host makes this cast throw
        // ClassCastException.
        ViewPager_Activity activity = (ViewPager_Activity) requireActivity();
        // Each tap opens a new screen on the back stack, so back returns here.
        view.findViewById(R.id.profile).setOnClickListener(v -> activity.open(new ProfileDetailFragment()));
        view.findViewById(R.id.substitutions).setOnClickListener(v -> activity.open(new SubstitutionsFragment()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the bar back after a screen that hid it.
        ViewPager_Activity.showNavigation();
    }
}
