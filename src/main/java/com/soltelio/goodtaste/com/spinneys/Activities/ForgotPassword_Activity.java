package com.soltelio.goodtaste.com.spinneys.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltelio.spinneys.R;

/** The password reset screen that login opens. Its form is not part of this code. */
public class ForgotPassword_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is the whole screen; this class reads and sends nothing.
        setContentView(R.layout.activity_forgot_password);
    }
}
