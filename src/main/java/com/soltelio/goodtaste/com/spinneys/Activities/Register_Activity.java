package com.soltelio.goodtaste.com.spinneys.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.spinneys.R;

/** The sign-up screen that login opens. Its form is not part of this code. */
public class Register_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; no account is created by this class.
        setContentView(R.layout.activity_register);
    }
}
