/*
 * Fills the property card result screen from the Intent extras and loads the site's notice page in
 * its WebView, at propertyCardDetails followed by the aavak number.
 */
package com.calsanix.aaplichwadi;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanix.aaplichwadi.util.CommonData;

/**
 * Shows one property card entry and the site's notice for its aavak (inward) number.
 */
public class ResultDisplayForPC extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_display_for_pc);
        // No extra is checked: TextView shows a null string as empty, but a missing extras bundle
        // makes getString fail.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.aavak_number)).setText(extras.getString("aavakNumber"));
        ((TextView) findViewById(R.id.district)).setText(extras.getString("districtName"));
        ((TextView) findViewById(R.id.office)).setText(extras.getString("officeName"));
        ((TextView) findViewById(R.id.village)).setText(extras.getString("villageName"));
        ((TextView) findViewById(R.id.farfar_survey)).setText(extras.getString("surveyNo"));
        ((TextView) findViewById(R.id.ferfar_number)).setText(extras.getString("ferfarNo"));

        WebView webView = findViewById(R.id.webview);
        // The aavak number is appended as it stands, and a null value would add the text "null" to
        // the address.
        webView.loadUrl(CommonData.Maharashtra.propertyCardDetails + extras.getString("aavakNumber"));
    }
}
