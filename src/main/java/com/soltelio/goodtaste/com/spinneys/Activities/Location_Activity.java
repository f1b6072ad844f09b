package com.soltelio.goodtaste.com.spinneys.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.spinneys.R;

/**
 * Where a user without a saved address chooses a delivery location after login. Its form is not
 * part of this code.
 */
public class Location_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; no location is read or stored by this class.
        setContentView(R.layout.activity_location);
    }
}
