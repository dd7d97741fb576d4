/*
 * Shows e-mojni search results for a chosen district, taluka and village. It posts the selection
 * and the captcha from the launching intent into a WebView, then reads each loaded page back
 * through a JavaScript bridge. onCreate sets up the views, cookies and WebView clients, posts the
 * form and starts a 20-second watchdog. Every finished page load hands the page markup to
 * processHTML, which follows on to the list page, ends the screen on error pages, or parses table
 * rows into MojniDetails for the list adapter. Base64 PDF content gathered while parsing is kept
 * per row, and displayMojni later writes it to a file and opens it in DisplayPDF.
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
import android.webkit.WebChromeClient;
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
import com.calsanix.aaplichwadi.adapters.MaharashtraMojniAdapter;
import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.model.MojniDetails;
import com.calsanix.aaplichwadi.util.Appirater;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Uses contentShown, AdDisplayed, the interstitial ad fields, screen freezing and the toast
 * helpers inherited from DashboardActivity.
 */
public class SearchResultMojni extends DashboardActivity {
    Snackbar loadingBar;
    public CoordinatorLayout coordinatorLayout;
    ProgressBar progressBar;
    WebView webView1;
    TextView districtText;
    TextView talukaText;
    TextView villageText;
    /**
     * These ids start empty and are overwritten from the intent extras in onCreate; a missing key
     * leaves them null, and encoding a null value later makes the form post fail.
     */
    String districtId = "";
    String talukaId = "";
    String villageId = "";
    Thread thread;
    /**
     * Cookie store of the java.net default handler that onCreate installs.
     */
    CookieStore rawCookieStore;
    CookieManager webCookieManager;
    /**
     * Captcha text posted with the search; it falls back to the literal "12345" when the intent
     * carries none.
     */
    String captcha;
    ListView lv;
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    private String result;
    FirebaseDatabase rootNode;
    DatabaseReference dbRef;
    String districtName;
    String talukaName;
    String villageName;
    /**
     * Maps a 1-based row number to the Base64 value of the matching hidden input; processHTML
     * fills it and displayMojni reads it by the row's download id.
     */
    Map<Integer, String> base64ContentMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_screen);
        Appirater.significantEvent(getApplicationContext(), this);
        AdDisplayed = false;
        rootNode = FirebaseDatabase.getInstance();
        dbRef = rootNode.getReference("working_count");
        try {
            final ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
            // Sets the private sHasPermanentMenuKey flag to false by reflection, so the toolbar
            // shows an overflow menu even on devices with a hardware menu key; any failure, such
            // as the field not existing, is swallowed.
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfiguration, false);
            }
        } catch (Exception e) {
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

        // Assumes the launching intent has extras, since a missing bundle would throw here; the
        // names are shown on screen and also posted with the form.
        Bundle bundle = getIntent().getExtras();
        districtId = bundle.getString("districtId");
        talukaId = bundle.getString("talukaId");
        villageId = bundle.getString("villageId");
        districtName = bundle.getString("districtName");
        talukaName = bundle.getString("talukaName");
        villageName = bundle.getString("villageName");

        captcha = bundle.getString("captcha", "12345");
        districtText.setText(districtName);
        talukaText.setText(talukaName);
        villageText.setText(villageName);
        try {
            webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            // Installs a fresh java.net.CookieManager as the default handler for the whole
            // process, replacing any earlier default.
            CookieHandler.setDefault(new java.net.CookieManager());
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Indefinite snackbar: onPageFinished dismisses it and onPageStarted shows it again.
        loadingBar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loading_data)
                + getResources().getString(R.string.long_time), Snackbar.LENGTH_INDEFINITE);
        View sbView = loadingBar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        loadingBar.show();

        webView1 = findViewById(R.id.webview1);

        WebSettings webSettings = webView1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        // Exposes MyJavaScriptInterface to page script as window.HTMLOUT, the name the script in
        // onPageFinished calls.
        webView1.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView1.setWebChromeClient(new WebChromeClient());
        webView1.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    unfreezeScreen();
                    loadingBar.dismiss();
                } catch (Exception e) {
                }
                webView1.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    freezeScreen();
                    loadingBar.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                handler.cancel();
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SearchResultMojni.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                final android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // Builds a url-encoded form body: district_code and the region, office and village codes
        // come from string resources, taluka_code is empty, and the E_ fields carry the intent's
        // ids and names. Any failure skips the post and leaves the progress bar hidden.
        try {
            StringBuilder postData = new StringBuilder();

            postData.append("district_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8"));
            postData.append("&taluka_code=" + URLEncoder.encode("", "UTF-8"));
            postData.append("&village_code=" + URLEncoder.encode(getResources().getString(R.string.E_Villagecode), "UTF-8"));
            postData.append("&radio=" + URLEncoder.encode("emojni", "UTF-8"));
            postData.append("&captch=" + URLEncoder.encode(captcha, "UTF-8"));
            postData.append("&pcregion_code=" + URLEncoder.encode(getResources().getString(R.string.ddlRegion), "UTF-8"));
            postData.append("&pcdistrict_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCDist), "UTF-8"));
            postData.append("&pcoffice_code=" + URLEncoder.encode(getResources().getString(R.string.ddlPCOffice), "UTF-8"));
            postData.append("&pcvillage_code=" + URLEncoder.encode(getResources().getString(R.string.ddlVillage), "UTF-8"));
            postData.append("&E_distcode=" + URLEncoder.encode(districtId, "UTF-8"));
            postData.append("&E_Villagecode=" + URLEncoder.encode(villageId, "UTF-8"));
            postData.append("&E_Tahsilcode=" + URLEncoder.encode(talukaId, "UTF-8"));
            postData.append("&E_distname=" + URLEncoder.encode(districtName, "UTF-8"));
            postData.append("&E_Villagename=" + URLEncoder.encode(villageName, "UTF-8"));
            postData.append("&E_Tahsilname=" + URLEncoder.encode(talukaName, "UTF-8"));

            // postUrl sends the body as a form POST; after encoding the body is plain ASCII, so
            // getBytes with the default charset keeps it unchanged.
            webView1.postUrl(CommonData.Maharashtra.homeIndex, postData.toString().getBytes());
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Report the service as not working if no content was shown within 20 seconds
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(20 * 1000);
                    if (!contentShown) {
                        CommonData.setNotWorking(dbRef);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Called on the UI thread from processHTML. Flushes WebView cookies to storage, then swaps in
     * a new adapter so the list shows only the new rows.
     */
    public void updateListView(ArrayList<MojniDetails> mojniDetailsList) {
        webCookieManager.flush();
        lv.setAdapter(null);
        MaharashtraMojniAdapter adapter = new MaharashtraMojniAdapter(this, mojniDetailsList, districtName, talukaName, villageName);
        lv.setAdapter(adapter);
    }

    /**
     * Hands the row's download id to MaharashtraAsyncTasks.
     */
    public void downloadMojni(String downloadID) {
        maharashtraAsyncTasks.downloadMojniPDF(downloadID);
    }

    /**
     * Decodes the stored Base64 for one row into a new, randomly named PDF in internal storage and
     * opens it. Example: downloadID "2" reads key 2, which is the second hidden input found during
     * parsing. A non-numeric id throws NumberFormatException.
     */
    public void displayMojni(String downloadID) throws IOException {
        String fileName = UUID.randomUUID().toString() + ".pdf";
        File myFile = new File(getFilesDir(), fileName);
        if (!myFile.exists()) {
            myFile.createNewFile();
        }

        byte[] decodedBytes = Base64.getDecoder().decode(base64ContentMap.get(Integer.parseInt(downloadID)));
        // false opens the file in overwrite mode, and try-with-resources closes the stream even
        // when the write fails.
        try (FileOutputStream fileOutputStream = new FileOutputStream(myFile, false)) {
            fileOutputStream.write(decodedBytes);
            fileOutputStream.flush();
        }

        openDownloadedPDF(myFile.getAbsolutePath());
    }

    /**
     * Passes the absolute path to DisplayPDF under the filePath extra.
     */
    public void openDownloadedPDF(String path) {
        Intent i = new Intent(this, DisplayPDF.class);
        Bundle b = new Bundle();
        b.putString("filePath", path);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * WebView calls these methods on its bridge thread, not the UI thread, so view changes are
     * posted with runOnUiThread.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            // Checked first: a server error page or the zone-selection prompt clears the shared
            // cookieContent and ends the screen.
            if (html.contains("Server Error") || html.contains(getString(R.string.choose_zone))) {
                MaharashtraAsyncTasks.cookieContent = null;
                toast_long(getResources().getString(R.string.sorry_error_occured) + "; " + getResources().getString(R.string.retry));
                finish();
            } else if (html.contains(">\"C\"<")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView1.loadUrl(CommonData.Maharashtra.eMojniList);
                    }
                });
            } else if (html.contains(">\"W\"<")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        CommonData.incorrectCaptchaValue = true;
                        finish();
                    }
                });
            } else if ((html.contains(villageName) || html.contains("मोजणीची नोटीस")) && !html.contains("माहिती उपलब्ध नाही")) {
                CommonData.setWorking(dbRef);
                contentShown = true;
                try {
                    // Keeps the text from the last notice heading up to the first table end after
                    // it; if either is absent, the index is -1, substring throws, and the catch
                    // below handles it.
                    int lastIndex = html.lastIndexOf("मोजणीची नोटीस");
                    html = html.substring(lastIndex);
                    int lastIndexOfTable = html.indexOf("</table>");
                    html = html.substring(0, lastIndexOfTable);

                    // Hidden inputs carry the Base64 PDF content of each row
                    org.jsoup.nodes.Document document = Jsoup.parse(html);
                    Elements elements = document.select("input");
                    if (elements.size() > 0) {
                        // Hidden inputs are numbered 1, 2, 3 in document order and other inputs
                        // use no number, so key n pairs with row n only when each row has exactly
                        // one hidden input.
                        int counter = 1;
                        for (Element el : elements) {
                            if (el.attr("type").equals("hidden")) {
                                base64ContentMap.put(counter, el.attr("value"));
                                counter++;
                            }
                        }
                    }

                    // Spaces become underscores so each cell's words stay one token after text()
                    // joins the cells with single spaces. Blocks of 24, 20, 16, 12, 8, 4, 3 and 2
                    // underscores are then deleted in turn: runs of two, three, four or six
                    // vanish, while a run of five leaves one. Example: "Ram Patil" stays
                    // "Ram_Patil", but "Ram  Patil" becomes "RamPatil".
                    html = html.replaceAll(" ", "_").replaceAll("________________________", "").replaceAll("____________________", "")
                            .replaceAll("________________", "").replaceAll("____________", "").replaceAll("________", "")
                            .replaceAll("____", "").replaceAll("___", "").replaceAll("__", "");

                    document = Jsoup.parse(html);
                    String body = document.body().text();

                    // Each token is one cell in order; each field turns its underscores back into
                    // spaces.
                    String[] elArray = body.split(" ");
                    int counter = 1;

                    // Each row spans six cells, the first row starts at cell 8
                    ArrayList<MojniDetails> mojniDetailsList = new ArrayList<>();
                    // Example: 20 tokens give rows at 8-13 and 14-19, and i ends at 20. With 19
                    // tokens the second row still runs because five remain; it reads 14-18 and
                    // never reads a sixth token. With four or fewer left, the loop stops.
                    for (int i = 8; i < elArray.length; ) {
                        if (elArray.length - i < 5) {
                            break;
                        }
                        MojniDetails mojniDetails = new MojniDetails();
                        mojniDetails.setMojniNumber(elArray[i++].replaceAll("_", " "));
                        mojniDetails.setLandOwner(elArray[i++].replaceAll("_", " "));
                        mojniDetails.setApplicantName(elArray[i++].replaceAll("_", " "));
                        // Strict dd/MM/yyyy parsing: a token that doesn't parse, such as a shifted
                        // name cell, is shown as "-", and impossible day-month values are rejected
                        // rather than rolled over.
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        df.setLenient(false);
                        try {
                            df.parse(elArray[i]);
                            mojniDetails.setRegistrationDate(elArray[i].replaceAll("_", " "));
                        } catch (Exception e) {
                            mojniDetails.setRegistrationDate("-");
                        }
                        i++;
                        try {
                            df.parse(elArray[i]);
                            mojniDetails.setMojniDate(elArray[i].replaceAll("_", " "));
                        } catch (Exception e) {
                            mojniDetails.setMojniDate("-");
                        }
                        i++;
                        // Download ids count 1, 2, 3 in row order to match the base64ContentMap
                        // keys; the i++ after this skips the sixth token.
                        mojniDetails.setDownloadId(Integer.toString(counter++));
                        i++;
                        mojniDetailsList.add(mojniDetails);
                    }

                    // No rows: shows the no-mojni message and finishes the screen.
                    if (mojniDetailsList.isEmpty()) {
                        toast_long(getResources().getString(R.string.no_mojni));
                        finish();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            updateListView(mojniDetailsList);
                        }
                    });

                } catch (Exception e) {
                    // Any parse failure, including a missing heading or table end, reports
                    // not-working but leaves the screen open.
                    e.printStackTrace();
                    CommonData.setNotWorking(dbRef);
                    toast_long("Error while parsing content.; " + getResources().getString(R.string.retry));
                }
            } else if (html.contains("माहिती उपलब्ध नाही")) {
                CommonData.setNotWorking(dbRef);
                toast_long(getResources().getString(R.string.no_mojni));
                finish();
            } else {
                // Any other page is treated as an error.
                CommonData.setNotWorking(dbRef);
                toast_long(getResources().getString(R.string.sorry_error_occured) + "; " + getResources().getString(R.string.retry));
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused while the screen is frozen, which lasts from onPageStarted to
        // onPageFinished. After leaving, the interstitial shows only if content was listed and no
        // ad has been shown yet, and each showing is counted in noOfTimes.
        if (!isScreenFreezed()) {
            super.onBackPressed();
            if (mInterstitialAd != null && contentShown && !AdDisplayed) {
                mInterstitialAd.show(this);
                noOfTimes++;
            }
        } else {
            toast_short(getResources().getString(R.string.working_on_request));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks Appirater to offer an in-app review each time the screen resumes.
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
