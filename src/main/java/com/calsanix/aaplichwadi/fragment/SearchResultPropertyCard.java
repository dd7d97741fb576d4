/*
 * Shows property card (ferfar) records for a region, district, office and village passed in the
 * intent. It POSTs a form built from those values and a captcha to a Maharashtra page inside a
 * WebView. After every page load it injects JavaScript that hands the page HTML to the HTMLOUT
 * bridge. The bridge either follows a "C" marker to the list page, closes on a "W" (wrong captcha)
 * marker, or flattens the last table with Jsoup into PropertyCardDetails for the ListView. A
 * 20-second watchdog thread and the parse outcome report site status to Firebase, and the shared
 * contentShown flag links the parser, the watchdog and the back-press ad.
 */
package com.calsanix.aaplichwadi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.calsanix.aaplichwadi.DashboardActivity;
import com.calsanix.aaplichwadi.DisplayPDF;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.adapters.MaharashtraPCAdapter;
import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.model.PropertyCardDetails;
import com.calsanix.aaplichwadi.util.Appirater;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SearchResultPropertyCard extends DashboardActivity {

    WebView webView1;
    Thread thread;
    DatabaseReference dbRef;
    FirebaseDatabase rootNode;
    ProgressBar progressBar;
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    Snackbar loadingBar;
    public CoordinatorLayout coordinatorLayout;
    String regionId = "", districtId = "", officeId = "", villageId = "";
    String regionName, districtName, officeName, villageName, captcha;
    ListView lv;
    TextView districtText, officeText, villageText;
    CookieManager webCookieManager;
    CookieStore rawCookieStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_screen_for_pc);

        Appirater.significantEvent(getApplicationContext(), this);
        // Reset so the interstitial in onBackPressed can be shown once for this screen.
        AdDisplayed = false;
        rootNode = FirebaseDatabase.getInstance();
        // The "working_count" node is the one CommonData.setWorking and setNotWorking update from
        // the parser and the watchdog.
        dbRef = rootNode.getReference("working_count");

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces ViewConfiguration's cached hardware-menu-key flag to false through
            // reflection; any failure, such as the field being absent, is swallowed so the screen
            // still opens.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
            // Ignore
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressBar = findViewById(R.id.progressbar);
        districtText = findViewById(R.id.district);
        officeText = findViewById(R.id.office);
        villageText = findViewById(R.id.village);

        lv = findViewById(R.id.ferfar_list);
        maharashtraAsyncTasks = new MaharashtraAsyncTasks(this, coordinatorLayout, progressBar);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every id and name comes from the launching intent; only captcha has a fallback when the
        // extra is absent.
        Bundle bundle = getIntent().getExtras();
        regionId = bundle.getString("regionId");
        regionName = bundle.getString("regionName");
        districtId = bundle.getString("districtId");
        officeId = bundle.getString("officeId");
        villageId = bundle.getString("villageId");

        districtName = bundle.getString("districtName");
        officeName = bundle.getString("officeName");
        villageName = bundle.getString("villageName");
        captcha = bundle.getString("captcha", "12345");

        districtText.setText(districtName);
        officeText.setText(officeName);
        villageText.setText(villageName);

        try {
            webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            // Installs a fresh java.net.CookieManager as the process-wide default handler and
            // keeps its store in rawCookieStore; the WebView's own cookies stay in
            // webCookieManager.
            CookieHandler.setDefault(new java.net.CookieManager());
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Indefinite, so it stays until onPageFinished dismisses it; onPageStarted shows it again
        // for every later load.
        loadingBar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loading_data) + getResources().getString(R.string.long_time), Snackbar.LENGTH_INDEFINITE);
        loadingBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        loadingBar.show();

        webView1 = findViewById(R.id.webview1);

        WebSettings webSettings = webView1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        /* Register a new JavaScript interface called HTMLOUT */
        webView1.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        webView1.setWebViewClient(new WebViewClient() {

            // Runs for every finished page, including the list page loaded after the "C" marker,
            // so processHTML is called once per page and each call must decide for itself what
            // that page is.
            public void onPageFinished(WebView view, String url) {
                try {
                    unfreezeScreen();
                    loadingBar.dismiss();
                } catch (Exception ignored) {
                    // Ignore
                }

                /* This call inject JavaScript into the page which just finished loading. */
                webView1.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            // Freezing the screen here makes onBackPressed refuse to leave until onPageFinished
            // unfreezes it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                try {
                    freezeScreen();
                    loadingBar.show();
                } catch (Exception ignored) {
                    // Ignore
                }
            }

            // The dialog only offers Cancel, which aborts the load through the handler and then
            // leaves the screen through onBackPressed.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultPropertyCard.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        onBackPressed();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });
        //Initial load
        try {
            // URL-encoded form body: the district, village and tahsil fields come from string
            // resources and taluka is "0", while the pc* fields carry the intent values. A null
            // name or id makes URLEncoder.encode throw, and the catch below then skips the request
            // silently.
            String postData = "district_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8")
                    + "&taluka_code=" + URLEncoder.encode("0", "UTF-8") + "&village_code=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode), "UTF-8") + "&radio=" + URLEncoder.encode("PC", "UTF-8") + "&captch=" + URLEncoder.encode(captcha, "UTF-8")
                    + "&pcregion_code=" + URLEncoder.encode(regionId, "UTF-8") + "&pcdistrict_code=" + URLEncoder.encode(districtId, "UTF-8") + "&pcoffice_code=" + URLEncoder.encode(officeId, "UTF-8") + "&pcvillage_code=" + URLEncoder.encode(villageId, "UTF-8")
                    + "&pcregion_name=" + URLEncoder.encode(regionName, "UTF-8") + "&pcdistrict_name=" + URLEncoder.encode(districtName, "UTF-8") + "&pcoffice_name=" + URLEncoder.encode(officeName, "UTF-8") + "&pcvillage_name=" + URLEncoder.encode(villageName, "UTF-8")
                    + "&E_distcode=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8") + "&E_Villagecode=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode), "UTF-8") + "&E_Tahsilcode=" + URLEncoder.encode("0", "UTF-8")
                    + "&E_distname=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8") + "&E_Villagename=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode), "UTF-8") + "&E_Tahsilname=" + URLEncoder.encode(getResources().getString(R.string.E_Tahsilcode), "UTF-8");

            // postUrl sends the body as raw bytes; the encoded string is plain ASCII, so the
            // default charset does not change it.
            webView1.postUrl(CommonData.Maharashtra.homeIndex, postData.getBytes());
            // Shown when the request is sent and hidden again only once parsed results reach the
            // list.
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
            // Ignore
        }

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Watchdog: if the parser has not set contentShown within 20 seconds, the site is reported
        // as not working.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000); // Report as not working if no content was shown within 20 seconds

                    if (!contentShown) {
                        CommonData.setNotWorking(dbRef);
                    }

                } catch (InterruptedException e) {
                    // onDestroy interrupts the sleep and ends up here, so a screen closed before
                    // 20 seconds reports nothing.
                    e.printStackTrace();
                }
            }
        };

        thread.start(); //Kick off the thread
    }

    public void updateListView(ArrayList<PropertyCardDetails> list) {
        // Persists the WebView's cookies before the results are shown.
        webCookieManager.flush();

        // Clearing the adapter first makes the list drop any earlier rows before the new adapter
        // is set.
        lv.setAdapter(null);
        MaharashtraPCAdapter adapter = new MaharashtraPCAdapter(SearchResultPropertyCard.this, list, districtName, officeName, villageName);
        lv.setAdapter(adapter);
    }

    /**
     * Delegates to MaharashtraAsyncTasks, which was built with this screen's layout and progress
     * bar.
     */
    public void downloadMojni(String downloadID) {
        maharashtraAsyncTasks.downloadMojniPDF(downloadID);
    }

    /***
     * Opens the downloaded PDF
     * @param filePath : File path of downloaded PDF
     */
    public void openDownloadedPDF(String filePath) {
        // The viewer receives the path under the "filePath" key.
        Intent intent = new Intent(this, DisplayPDF.class);
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /****
     * JSoup solution to parse data
     */
    class MyJavaScriptInterface {

        /**
         * Called from JavaScript on the WebView's bridge thread, not the UI thread, so view
         * changes and finish calls below are posted through runOnUiThread.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(final String html) {
            // A page containing "Server Error" or the choose_zone prompt goes to the failure
            // branch at the end.
            if (!html.contains("Server Error") && !html.contains(getString(R.string.choose_zone))) {
                // The quoted "C" marker means the form was accepted, so the list page is loaded
                // and its HTML comes back through this method again.
                if (html.contains(">\"C\"<")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView1.loadUrl(CommonData.Maharashtra.propertyCardList);
                        }
                    });
                } else if (html.contains(">\"W\"<")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag tells the previous screen the captcha was rejected.
                            CommonData.incorrectCaptchaValue = true;
                            finish(); //Go back to previous screen
                        }
                    });
                } else {
                    // This fixed notice means the village has no records: the site still counts as
                    // working, but there is nothing to list, so the screen closes.
                    if (html.contains("सदर तालुक्याचे प्रख्यापनाचे काम झाल्या नंतर या गावामध्ये फेरफार घेण्यात आलेला नाही.")) {
                        CommonData.setWorking(dbRef);
                        toast_long(getResources().getString(R.string.no_chawadi));
                        finish();
                    } else {
                        CommonData.setWorking(dbRef);
                        contentShown = true;
                        try {
                            int length = html.length();
                            // The records sit after the last centred cell and before the last
                            // rowspan cell of that slice. If either is missing, lastIndexOf
                            // returns -1 and substring throws, so the catch below reports the site
                            // as not working.
                            int tableStartindex = html.lastIndexOf("<td align=\"center\">");
                            String mainTableText = html.substring(tableStartindex, length);
                            int tableEndIndex = mainTableText.lastIndexOf("<td rowspan=\"2\"");
                            mainTableText = mainTableText.substring(0, tableEndIndex);

                            // Spaces inside cell text become underscores so each cell stays one
                            // word when the flattened text is split on spaces; the setters turn
                            // them back into spaces.
                            mainTableText = mainTableText.replaceAll(" ", "_"); //Replace all space with _
                            // Remove runs of underscores
                            mainTableText = mainTableText.replaceAll("________________________", "");
                            mainTableText = mainTableText.replaceAll("____________________", "");
                            mainTableText = mainTableText.replaceAll("________________", "");
                            mainTableText = mainTableText.replaceAll("____________", "");
                            mainTableText = mainTableText.replaceAll("________", "");
                            mainTableText = mainTableText.replaceAll("____", "");
                            mainTableText = mainTableText.replaceAll("___", "");
                            mainTableText = mainTableText.replaceAll("__", "");
                            // The tag reads td_style because of the replacement above; an empty
                            // date cell gets "-" so it still yields one word and the word count
                            // per record stays aligned.
                            mainTableText = mainTableText.replaceAll("<td_style=\"padding-left:4px\">\n\n</td>", "<td_style=\"padding-left:4px\">\n-\n</td>"); //Replace all empty date cells
                            Document document = Jsoup.parse(mainTableText);
                            String allData = document.body().text();

                            // Separators here come from whitespace that Jsoup keeps between cells,
                            // since spaces within cells are underscores by now.
                            String[] words = allData.split(" ");
                            // Each record: department, application number, aavak number, ferfar number,
                            // ferfar type, optional dates, bhu number, then one cell to skip
                            ArrayList<PropertyCardDetails> list = new ArrayList<>();

                            // Parsing begins at word 8; the words before it are not read.
                            int startIndex = 8;
                            for (int i = startIndex; i < words.length; ) {
                                // A record uses 5 fixed words, 0 to 2 dates, a bhu number and one
                                // trailing cell, so 7 to 9 words. Fewer than 7 remaining ends
                                // parsing. Example: dept, app, aavak, ferfar, type, date, date,
                                // bhu, "पहा" means the next record starts 9 words later.
                                if (words.length - i >= 7) {
                                    PropertyCardDetails propertyCardDetails = new PropertyCardDetails();
                                    propertyCardDetails.setApplicationDepartment(words[i++].replaceAll("_", " "));
                                    propertyCardDetails.setApplicationNumber(words[i++].replaceAll("_", " "));
                                    propertyCardDetails.setAavakNumber(words[i++].replaceAll("_", " "));
                                    propertyCardDetails.setFerfarNumber(words[i++].replaceAll("_", " "));

                                    propertyCardDetails.setFerfarType(words[i++].replaceAll("_", " "));

                                    // Non-lenient, so a day beyond the month's end is rejected
                                    // instead of rolled into the next month, and the cell is
                                    // treated as "-".
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                    dateFormat.setLenient(false);
                                    if (i + 3 < words.length && words[i + 3].equals("पहा")) {
                                        try {
                                            dateFormat.parse(words[i]);
                                            propertyCardDetails.setFerfarDate(words[i++].replaceAll("_", " "));
                                        } catch (Exception ignored) {
                                            // Not a date: mark ferfar date as missing and skip the cell
                                            propertyCardDetails.setFerfarDate("-");
                                            i += 1;
                                        }
                                        // The last date is read on its own, so a "-" in either
                                        // cell leaves the other date in place, and the bhu number
                                        // is still read from the word after both cells.
                                        if (i + 2 < words.length && words[i + 2].equals("पहा")) {
                                            try {
                                                dateFormat.parse(words[i]);
                                                propertyCardDetails.setLastDate(words[i++].replaceAll("_", " "));
                                            } catch (Exception ignored) {
                                                propertyCardDetails.setLastDate("-");
                                                i += 1;
                                            }
                                        }
                                    } else if (i + 2 < words.length && words[i + 2].equals("पहा")) {
                                        try {
                                            dateFormat.parse(words[i]);
                                            propertyCardDetails.setFerfarDate(words[i++].replaceAll("_", " "));
                                        } catch (Exception ignored) {
                                            // Not a date: mark ferfar date as missing and skip the cell
                                            propertyCardDetails.setFerfarDate("-");
                                            i += 1;
                                        }
                                    }
                                    // After the bhu number, i points at the "पहा" cell, which the
                                    // increment below skips to reach the next record.
                                    propertyCardDetails.setBhuNumber(words[i++].replaceAll("_", " ")); //To set Bhu khata
                                    list.add(propertyCardDetails);
                                    i++; //Skip unnecessary cell
                                } else {
                                    break; //Not enough cells left for another record
                                }
                            }

                            // An empty list closes the screen, but the UI update below is still
                            // posted with that empty list.
                            if (list.isEmpty()) {
                                toast_long(getResources().getString(R.string.no_chawadi));
                                finish();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    updateListView(list);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parsing exception, including the substring failures above, marks
                            // the site as not working.
                            CommonData.setNotWorking(dbRef);
                            toast_long("Error while parsing content." + "; " + getResources().getString(R.string.retry));
                            // processHTML runs on the bridge's thread, and leaving the screen
                            // (with its interstitial) must happen on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            });
                        }
                    }
                }
            } else {
                // Clears the shared cookie content held by MaharashtraAsyncTasks before leaving
                // after a failed page.
                MaharashtraAsyncTasks.cookieContent = null;

                // Page could not be loaded: go back so user can try again
                toast_long(getResources().getString(R.string.sorry_error_occured) + "; " + getResources().getString(R.string.retry));
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through the same frozen-screen check as the hardware
                // back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While a page is loading the screen is frozen, and back only shows a "working on request"
        // message.
        if (!isScreenFreezed()) {
            super.onBackPressed();
            // The interstitial appears only after records were shown, when one is loaded and
            // AdDisplayed is still false; noOfTimes counts each showing.
            if (mInterstitialAd != null && contentShown) {
                if (!AdDisplayed) { // To avoid showing more than once
                    mInterstitialAd.show(this);
                    noOfTimes++;
                }
            }
        } else {
            toast_short(getResources().getString(R.string.working_on_request));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returning from the PDF viewer.
        Appirater.showInAppReview(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The watchdog judges this screen's own load only, so it stops with the screen.
        thread.interrupt();
        super.onDestroy();
    }
}
