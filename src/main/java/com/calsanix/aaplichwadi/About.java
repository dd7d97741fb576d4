/*
 * Shows the About screen and sets its version text to the version string resource, a space, and
 * the version CommonData.getAppVersion reports for this context.
 */
package com.calsanix.aaplichwadi;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanix.aaplichwadi.util.CommonData;

/**
 * Shows the app's name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.version) + " " + CommonData.getAppVersion(this));
    }
}
