package com.soltelio.goodtaste.com.spinneys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltelio.goodtaste.com.spinneys.Models.UnverifiedUser;
import com.soltelio.spinneys.R;

/** The second step of a two-factor login: shows where the code goes (user_to_verify argument). */
public class TwoStepAuthenticationFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two_step, container, false);
        // Required: without arguments requireArguments throws. A missing user_to_verify is null
        // and fails at getEmail.
        UnverifiedUser user = requireArguments().getParcelable("user_to_verify");
        ((TextView) view.findViewById(R.id.two_step_email)).setText(user.getEmail());
        ((TextView) view.findViewById(R.id.two_step_phone)).setText(user.getPhone());
        return view;
    }
}
