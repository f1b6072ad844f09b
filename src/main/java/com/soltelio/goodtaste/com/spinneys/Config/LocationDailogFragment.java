package com.soltelio.goodtaste.com.spinneys.Config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.soltelio.goodtaste.com.spinneys.fragments.NewAddressAddFromDelivery_Fragment;
import com.soltelio.spinneys.R;

/**
 * Pins the delivery point of an address: starts from the editlat/editlon arguments and writes
 * the chosen point back to the address screen (its pinid text, lat_ and lon_).
 */
public class LocationDailogFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_dialog, container, false);
        final EditText latitude = view.findViewById(R.id.latitude);
        final EditText longitude = view.findViewById(R.id.longitude);
        // Without arguments, requireArguments throws IllegalStateException. A missing editlat or
        // editlon leaves that field empty.
        latitude.setText(requireArguments().getString("editlat"));
        longitude.setText(requireArguments().getString("editlon"));
        view.findViewById(R.id.save).setOnClickListener(v -> {
            // The texts are kept as typed, with no number check. pinid shows them as "lat, lon",
            // such as "25.2, 55.3".
            NewAddressAddFromDelivery_Fragment.lat_ = latitude.getText().toString();
            NewAddressAddFromDelivery_Fragment.lon_ = longitude.getText().toString();
            NewAddressAddFromDelivery_Fragment.pinid.setText(NewAddressAddFromDelivery_Fragment.lat_ + ", " + NewAddressAddFromDelivery_Fragment.lon_);
            dismiss();
        });
        return view;
    }
}
