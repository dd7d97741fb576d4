package com.calsanix.aaplichwadi;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanix.aaplichwadi.util.CommonData;

/**
 * Shows one ferfar entry and the site's notice or status page for it, as the extra "type" says.
 * The page is loaded in the WebView, which holds the session of the search.
 */
public class ResultDisplay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_display);
        Bundle extras = getIntent().getExtras();
        String type = extras.getString("type");
        ((TextView) findViewById(R.id.ferfar_type)).setText(type);
        ((TextView) findViewById(R.id.district)).setText(extras.getString("districtName"));
        ((TextView) findViewById(R.id.taluka)).setText(extras.getString("talukaName"));
        ((TextView) findViewById(R.id.village)).setText(extras.getString("villageName"));
        ((TextView) findViewById(R.id.farfar_survey)).setText(extras.getString("surveyNo"));
        ((TextView) findViewById(R.id.ferfar_number)).setText(extras.getString("ferfarNo"));

        String page = getString(R.string.see_ferfar_status).equals(type)
                ? CommonData.Maharashtra.ferfarStatusDetails : CommonData.Maharashtra.ferfarNoticeDetails;
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(page + extras.getString("ferfarNo"));
        // Back on the results, this asks for a review.
        CommonData.ferfarShown = true;
    }
}
