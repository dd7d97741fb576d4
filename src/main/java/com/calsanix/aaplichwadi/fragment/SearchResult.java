/*
 * Shows the record list for a district, taluka and village chosen on an earlier screen. It posts
 * their codes, names and a captcha to a remote form inside a WebView, then reads each loaded
 * page's HTML back through a JavaScript bridge. onCreate reads the selection from the Intent
 * extras, sets up the WebView client, sends the POST and starts a 20-second watchdog thread.
 * MyJavaScriptInterface.processHTML sorts each page by marker strings: error pages close the
 * screen, one marker loads a follow-up page, another reports a wrong captcha, and a result page is
 * parsed into FerfarDetails rows for updateListView. The inherited contentShown flag is shared:
 * the bridge sets it, and the watchdog and onBackPressed read it to decide on status reporting and
 * the interstitial ad.
 */
package com.calsanix.aaplichwadi.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.adapters.MaharashtraFerfarAdapter;
import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.model.FerfarDetails;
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

public class SearchResult extends DashboardActivity {
    private String result;
    ListView lv;
    public CoordinatorLayout coordinatorLayout;
    ProgressBar progressBar;
    WebView webView1, webView2;
    Snackbar loadingBar;
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    Thread thread;
    FirebaseDatabase rootNode;
    DatabaseReference dbRef;
    String districtId = "", talukaId = "", villageId = "";
    String districtName, talukaName, villageName;
    String captcha;
    TextView districtText, talukaText, villageText;
    CookieManager webCookieManager;
    CookieStore rawCookieStore;

    /**
     * Order matters here: views and the async-task helper are bound before the extras fill them,
     * and the WebView client and bridge are installed before postUrl, so the first page already
     * goes through processHTML.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_screen);
        Appirater.significantEvent(getApplicationContext(), this);
        rootNode = FirebaseDatabase.getInstance();
        dbRef = rootNode.getReference("working_count");
        // Reset for each new screen, so onBackPressed can offer the interstitial once content has
        // been shown.
        AdDisplayed = false;
        //Show options button
        try {
            // Sets the private ViewConfiguration flag to false by reflection, so the toolbar shows
            // its overflow button even on devices with a hardware menu key; any failure is ignored
            // and the default stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        progressBar = findViewById(R.id.progressbar);
        districtText = findViewById(R.id.district);
        talukaText = findViewById(R.id.taluka);
        villageText = findViewById(R.id.village);
        lv = findViewById(R.id.ferfar_list);
        maharashtraAsyncTasks = new MaharashtraAsyncTasks(this, coordinatorLayout, progressBar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        districtId = extras.getString("districtId");
        talukaId = extras.getString("talukaId");
        villageId = extras.getString("villageId");
        districtName = extras.getString("districtName");
        talukaName = extras.getString("talukaName");
        villageName = extras.getString("villageName");
        // Falls back to the literal default only when the extra is absent; the other extras have
        // no default and are null if missing.
        captcha = extras.getString("captcha", "12345");

        districtText.setText(districtName);
        talukaText.setText(talukaName);
        villageText.setText(villageName);

        try {
            // Turns on cookie acceptance for the WebView and installs a fresh
            // java.net.CookieManager as the process-wide default handler, keeping a reference to
            // its store in rawCookieStore.
            webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            CookieHandler.setDefault(new java.net.CookieManager());
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The indefinite snackbar stays up until a page finishes; onPageStarted shows it again for
        // each later load.
        loadingBar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loading_data) + getResources().getString(R.string.long_time), Snackbar.LENGTH_INDEFINITE);
        loadingBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        loadingBar.show();

        webView1 = findViewById(R.id.webview1);
        WebSettings webSettings = webView1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webView1.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView1.setWebViewClient(new WebViewClient() {
            // Runs after every page load, including the follow-up page loaded from processHTML, so
            // each page is handed to the bridge. The screen is unfrozen before the script is
            // injected, and errors from the unfreeze or dismiss calls are swallowed so injection
            // still happens.
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    unfreezeScreen();
                    loadingBar.dismiss();
                } catch (Exception e) {
                }
                // Wraps the document's inner HTML in a head tag and passes it to
                // HTMLOUT.processHTML, the name registered with addJavascriptInterface above.
                webView1.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            // Freezes the screen for the length of each load, which makes onBackPressed refuse to
            // leave until onPageFinished unfreezes it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    freezeScreen();
                    loadingBar.show();
                } catch (Exception e) {
                }
            }

            // The dialog offers only a Cancel button and cannot be dismissed otherwise; Cancel
            // cancels the pending load through the handler and then goes back as the user would.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchResult.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setCancelable(false);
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


        try {
            // Every value is URL-encoded as UTF-8, so the body is plain ASCII and getBytes gives
            // the same bytes under any default charset. If any id or name extra is null, encode
            // throws, the catch skips the POST and the progress bar stays hidden.
            String postParams = "district_code=" + URLEncoder.encode(districtId, "UTF-8") +
                    "&taluka_code=" + URLEncoder.encode(talukaId, "UTF-8") +
                    "&village_code=" + URLEncoder.encode(villageId, "UTF-8") +
                    "&radio=" +  URLEncoder.encode("satbara", "UTF-8") +
                    "&captch=" + URLEncoder.encode(captcha, "UTF-8") +
                    "&pcregion_code=" + URLEncoder.encode(getResources().getString(R.string.ddlRegion), "UTF-8") +
                    "&pcdistrict_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8") +
                    "&pcoffice_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCOffice), "UTF-8") +
                    "&pcvillage_code=" + URLEncoder.encode(getResources().getString(R.string.ddlVillage), "UTF-8") +
                    "&E_distcode=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8") +
                    "&E_Villagecode=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode) , "UTF-8") +
                    "&E_Tahsilcode=" + URLEncoder.encode("0", "UTF-8") +
                    "&E_distname=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8") +
                    "&E_Villagename=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode) , "UTF-8") +
                    "&E_Tahsilname=" + URLEncoder.encode(getResources().getString(R.string.E_Tahsilcode) , "UTF-8") +
                    "&district_name=" + URLEncoder.encode(districtName, "UTF-8") +
                    "&taluka_name=" + URLEncoder.encode(talukaName, "UTF-8") +
                    "&village_name=" + URLEncoder.encode(villageName, "UTF-8");
            // Sends the form body as an HTTP POST to the home index URL; the reply arrives through
            // the client callbacks above.
            webView1.postUrl(CommonData.Maharashtra.homeIndex, postParams.getBytes());
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // skip
        }

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Report the service as not working if no content was shown within 20 seconds
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    // 1000 * 20 = 20000 ms. onDestroy interrupts the thread, so the check does
                    // not run after the screen has finished.
                    Thread.sleep(1000 * 20);  // 20 seconds
                    // contentShown is written by the bridge thread, so this check sees whatever
                    // state that thread has reached when the 20 seconds end.
                    if(contentShown == false) {
                        CommonData.setNotWorking(dbRef);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // start thread
        thread.start();
    }

    /**
     * Must run on the UI thread; processHTML calls it through runOnUiThread. Clearing the adapter
     * first drops the old one before the new adapter is built from the freshly parsed rows and the
     * place names.
     */
    public void updateListView(ArrayList<FerfarDetails> ferfar_lst) {
        lv.setAdapter(null);
        MaharashtraFerfarAdapter adapter = new MaharashtraFerfarAdapter(this, ferfar_lst, districtName, talukaName, villageName);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the toolbar's up arrow is handled here; it follows the same path as the back key,
        // including the freeze check.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // Back navigation is blocked while a page load has the screen frozen; the user gets a
        // short toast instead.
        if(isScreenFreezed() == false) {
            super.onBackPressed();
            // The interstitial appears only after the screen has begun finishing, and only if an
            // ad is loaded, a result was shown and no ad has been shown yet; noOfTimes counts each
            // display.
            if (mInterstitialAd != null && contentShown == true && AdDisplayed == false) {
                mInterstitialAd.show(this);
                noOfTimes += 1;
            }
        }
        else {
            toast_short(getResources().getString(R.string.working_on_request));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set elsewhere when records have been viewed; clearing it right after the
        // check means the review prompt fires once for each time it is set.
        if(CommonData.ferfarShown) {
            Appirater.showInAppReview(getApplicationContext(), this);
        }
        CommonData.ferfarShown = false;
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

    /**
     * Its methods are called by the WebView on a background thread, not the UI thread, which is
     * why the WebView and list updates below go through runOnUiThread.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // A server error page, or a page containing the zone-selection prompt, clears the
            // shared cookie content and closes the screen, so the next attempt starts from
            // scratch.
            if(html.contains("Server Error") || html.contains(getString(R.string.choose_zone))) {
                MaharashtraAsyncTasks.cookieContent = null;
                toast_long(getResources().getString(R.string.sorry_error_occured) + "; " + getResources().getString(R.string.retry));
                finish();
                return;
            }

            // This marker is not treated as the result: the satbara record page is loaded next,
            // and its HTML comes back through this same method when it finishes.
            if(html.contains(">\"C\"<")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView1.loadUrl(CommonData.Maharashtra.satbaraFerfar);
                    }
                });
                return;
            }

            if(html.contains(">\"W\"<")) {
                //Captch incorrect
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonData.incorrectCaptchaValue = true;
                        finish();
                    }
                });
                return;
            }

            // A page naming the chosen village or containing the fixed heading text counts as
            // success, and the service is reported as working before parsing starts.
            if(html.contains(villageName) || html.contains("सातबारा विषयी")) {
                //Success
                CommonData.setWorking(dbRef);
                contentShown = true;
                try {
                    // Cuts the HTML from the last center-aligned cell to the next closing table
                    // tag. If either marker is missing, substring throws and the catch reports a
                    // parse error.
                    String tableText = html.substring(html.lastIndexOf("<td align=\"center\">"));
                    tableText = tableText.substring(0, tableText.indexOf("</table>"));
                    // Spaces become underscores so a multi-word cell stays one token when the text
                    // is split on spaces later. The removals from longest to shortest then delete
                    // most runs of two or more underscores (indentation). Traced case by case,
                    // runs of 2, 3, 4 and 6 disappear, while a run of 5 or 7 leaves one
                    // underscore.
                    tableText = tableText.replaceAll(" ", "_");
                    tableText = tableText.replaceAll("________________________", "");
                    tableText = tableText.replaceAll("____________________", "");
                    tableText = tableText.replaceAll("________________", "");
                    tableText = tableText.replaceAll("____________", "");
                    tableText = tableText.replaceAll("________", "");
                    tableText = tableText.replaceAll("____", "");
                    tableText = tableText.replaceAll("___", "");
                    tableText = tableText.replaceAll("__", "");
                    // Because of the space replacement, the attribute spaces now read as
                    // underscores in these patterns. Empty cells get a dash so each cell yields
                    // exactly one token and the columns do not shift.
                    tableText = tableText.replaceAll("<td_style=\"padding-left:4px\">\n" +
                                                    "\n" +
                                                    "</td>", "<td_style=\"padding-left:4px\">\n" +
                                                    "\n" +
                                                    "-</td>");
                    tableText = tableText.replaceAll("<td_style=\"padding-left:4px\"_class=\"end_date\">\n" +
                                                    "\n" +
                                                    "</td>", "<td_style=\"padding-left:4px\"_class=\"end_date\">\n" +
                                                    "\n" +
                                                    "-</td>");
                    tableText = tableText.replaceAll("<td_style=\"padding-left:4px\"_class=\"start_date\">\n" +
                                                    "\n" +
                                                    "</td>", "<td_style=\"padding-left:4px\"_class=\"start_date\">\n" +
                                                    "\n" +
                                                    "-</td>");
                    tableText = tableText.replaceAll("class=\"survey_no\">\n" +
                                                     "\n" +
                                                     "</td>", "class=\"survey_no\">\n" +
                                                     "\n" +
                                                     "-</td>");
                    Document doc = Jsoup.parse(tableText);
                    String text = doc.body().text();
                    String []text_all = text.split(" ");
                    ArrayList<FerfarDetails> ferfar_lst = new ArrayList<FerfarDetails>();
                    int i = 0;
                    // Finds the first occurrence of the marker word, which ends a row, and steps
                    // back 7 to that row's first token. For example, a marker at index 10 gives i
                    // = 3. If the marker is never found, i ends at the array length and no rows
                    // are read. A marker before index 7 gives a negative index, which throws into
                    // the catch.
                    for(i = 0; i < text_all.length; i++) {
                        if(text_all[i].equals("पहा")) {
                            i = i - 7;
                            break;
                        }
                    }
                    // Each pass reads 7 tokens and then skips an 8th. Starting at 3, the row uses
                    // indices 3 to 9, skips 10 (the marker) and the next row starts at 11. A final
                    // partial row shorter than 7 tokens is dropped.
                    while(i < text_all.length && (text_all.length-i) >= 7) {
                        FerfarDetails ferfar = new FerfarDetails();
                        ferfar.setApplicationDepartment(text_all[i++].replaceAll("_", " "));
                        ferfar.setApplicationNumber(text_all[i++].replaceAll("_", " "));
                        ferfar.setFerfarNumber(text_all[i++].replaceAll("_", " "));
                        ferfar.setFerfarType(text_all[i++].replaceAll("_", " "));
                        ferfar.setFerfarDate(text_all[i++].replaceAll("_", " "));
                        boolean valid = true;
                        // Strict parsing rejects anything not shaped dd/MM/yyyy or naming an
                        // impossible day, such as 31/02/2020. A dash or other text stores "-" as
                        // the notice date, but the token is still consumed so the row keeps its
                        // alignment.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        sdf.setLenient(false);
                        try {
                            sdf.parse(text_all[i]);
                        } catch (Exception ex) {
                            valid = false;
                        }
                        if(valid == false) {
                            ferfar.setNoticeDate("-");
                        }
                        else {
                            ferfar.setNoticeDate(text_all[i].replaceAll("_", " "));
                        }
                        i++;
                        ferfar.setSurveyGutNumber(text_all[i++].replaceAll("_", " "));
                        // skip the trailing link cell of the row
                        i++;
                        ferfar_lst.add(ferfar);
                    }
                    // An empty result closes the screen with a no-records message; the list update
                    // posted below is still queued.
                    if(ferfar_lst.isEmpty()) {
                        toast_long(getResources().getString(R.string.no_chawadi));
                        finish();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            updateListView(ferfar_lst);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the parsing above, including index errors from a
                    // misaligned page, counts as the service not working; the screen stays open.
                    CommonData.setNotWorking(dbRef);
                    toast_long("Error while parsing content." + "; " + getResources().getString(R.string.retry));
                }
                return;
            }
            // Reached only when no marker above matched, so any page that is neither an error, a
            // redirect step nor a result counts as a failure.
            toast_long(getResources().getString(R.string.sorry_error_occured) + "; " + getResources().getString(R.string.retry));
            CommonData.setNotWorking(dbRef);
            finish();
        }
    }
}
