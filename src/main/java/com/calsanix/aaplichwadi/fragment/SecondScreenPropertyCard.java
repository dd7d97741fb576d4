/*
 * Drives a step-by-step lookup in which the user picks a district, then an office, then a village,
 * and then enters a captcha before the chosen ids and names are handed to
 * SearchResultPropertyCard. Choosing a district or office asks MaharashtraAsyncTasks for the next
 * level's data. The office and village lists come in through the public showOffices and
 * showVillage, which fill the next spinner and store the list in fields. The later spinner
 * handlers read those fields, so each level must be filled before its spinner can be used. The
 * captcha dialog opens from the search button, and it opens again from onResume when
 * CommonData.incorrectCaptchaValue is set.
 */
package com.calsanix.aaplichwadi.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.calsanix.aaplichwadi.About;
import com.calsanix.aaplichwadi.DashboardActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.model.PropertyCard;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.satsuware.usefulviews.LabelledSpinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.List;

public class SecondScreenPropertyCard extends DashboardActivity implements LabelledSpinner.OnItemChosenListener, View.OnClickListener {

    /**
     * districts comes from the launching intent, while office and villages stay null until
     * showOffices and showVillage store them.
     */
    ArrayList<PropertyCard> districts, office, villages;
    LabelledSpinner chooseDistrict, chooseOffice, chooseVillage;
    Button search;
    /**
     * Ids start as empty strings and names as null, and callNextActivity sends whatever values
     * they hold at that moment.
     */
    String zoneId, zoneName, districtId = "", districtName, officeId = "", officeName, villageId = "", villageName;
    AdView adView;
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    NestedScrollView nestedScrollView;
    ProgressBar progressBar;
    public CoordinatorLayout coordinatorLayout;
    CookieStore rawCookieStore;
    CookieManager webCookieManager;
    /**
     * Holds the most recently built captcha dialog so that the dialog's own button handler can
     * cancel it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mh_second_screen_property_card);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Setting a new java.net.CookieManager as the default CookieHandler gives java.net HTTP
        // connections in the process a single store for cookies, and rawCookieStore points at that
        // store. Any failure is only printed, which leaves the fields as they were.
        try {
            webCookieManager = CookieManager.getInstance(); //android
            webCookieManager.setAcceptCookie(true);                                        //android
            CookieHandler.setDefault(new java.net.CookieManager());  //android & java
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();           //java
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting the private ViewConfiguration flag sHasPermanentMenuKey to false makes the
        // device report no hardware menu key, so the overflow menu shows in the action bar. If the
        // reflection fails, the default behaviour is kept.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // The launching intent must carry extras holding zoneId, zoneName and a serializable list
        // under "districts". Without extras, getExtras returns null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        zoneId = bundle.getString("zoneId");
        zoneName = bundle.getString("zoneName");
        districts = (ArrayList<PropertyCard>) bundle.getSerializable("districts");

        // With no district list the screen closes at once, and the return skips all remaining
        // setup, including the toolbar and spinners.
        if (districts == null) {
            toast_long(getResources().getString(R.string.sorry_error_occured) + " " + getResources().getString(R.string.retry));
            onBackPressed();
            return;
        }

        maharashtraAsyncTasks = new MaharashtraAsyncTasks(SecondScreenPropertyCard.this, coordinatorLayout, progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" " + zoneName + " " + getResources().getString(R.string.department) + " - " + getResources().getString(R.string.property_card));

        // Position 0 holds a prompt, so district i sits at spinner position i + 1, and
        // onItemChosen treats position 0 as no choice made.
        List<CharSequence> listDistrict = new ArrayList<CharSequence>();
        listDistrict.add(getResources().getString(R.string.choose_disctrict));
        for (int i = 0; i < districts.size(); i++)
            listDistrict.add(districts.get(i).getDistname());

        chooseDistrict = findViewById(R.id.district_spinner);
        chooseOffice = findViewById(R.id.office_spinner);
        chooseVillage = findViewById(R.id.area_spinner);

        chooseDistrict.setItemsArray(listDistrict.toArray(new String[listDistrict.size()]));
        chooseDistrict.setLabelText(getResources().getString(R.string.district));
        chooseDistrict.setColor(R.color.colorPrimaryDark);
        chooseDistrict.setOnItemChosenListener(this);

        search = findViewById(R.id.search);
        search.setOnClickListener(this);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //To clear the cached cookie content when this screen launches.
        MaharashtraAsyncTasks.cookieContent = null;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set outside this class. Clearing it after reopening the dialog stops a later
        // resume from reopening it again.
        if (CommonData.incorrectCaptchaValue) {

            showSnackBar(getResources().getString(R.string.incorrect_captcha));
            showAlertDialogToTakeCaptcha();
            CommonData.incorrectCaptchaValue = false;
        }
    }

    /**
     * Shows a long snackbar on the coordinator layout with the message text coloured yellow.
     */
    public void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Calls the hidden setOptionalIconsVisible through reflection so that menu item icons appear
     * in the overflow list. This only runs when the menu's class is named MenuBuilder, and any
     * failure is ignored.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Tries the store app through the market scheme first and falls back to the web page
            // when no activity can handle it.
            case R.id.action_rateus:

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.calsanix.aaplichwadi")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi")));
                }
                break;

            case R.id.action_share:

                onClickShareApp();
                break;

            case R.id.action_aboutus:

                startActivity(new Intent(getApplicationContext(), About.class));
                break;

            // Home returns true straight away. The other cases fall through to the superclass call
            // after their work is done.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the store link as plain text through a chooser, and any exception is swallowed.
     */
    public void onClickShareApp() {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
        }
    }

    /**
     * Handles all three spinners. A real item, position above 0, resolves its code and moves the
     * lookup on, while the prompt row hides the levels below it.
     */
    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {

        //If user has selected the default option which is to choose particular item, then hide the spinners
        //below particular spinner.
        if (position > 0) {
            //Get the selected text from spinner
            String selectedItemFromSpinner = adapterView.getItemAtPosition(position).toString();

            switch (labelledSpinner.getId()) {
                case R.id.district_spinner:

                    districtName = selectedItemFromSpinner;

                    // Matching is by display name, and the loop does not break. Every district
                    // with that name starts an office request, and the last match sets districtId.
                    for (int i = 0; i < districts.size(); i++) {
                        if (districts.get(i).getDistname().equals(selectedItemFromSpinner)) {

                            districtId = districts.get(i).getDistcode();
                            maharashtraAsyncTasks.getOfficesForPropertyCard(zoneId, districtId);
                        }
                    }
                    break;

                case R.id.office_spinner:

                    officeName = selectedItemFromSpinner;

                    // Same name-based lookup as for districts: each matching office starts a
                    // village request.
                    for (int i = 0; i < office.size(); i++) {
                        if (office.get(i).getOfficename().equals(selectedItemFromSpinner)) {

                            officeId = office.get(i).getOfficecode();
                            maharashtraAsyncTasks.getVillagesForPropertyCard(officeId);
                        }
                    }
                    break;

                case R.id.area_spinner:

                    villageName = selectedItemFromSpinner;

                    // Only resolves the code; the last step needs no network request. Village i
                    // sits at position i + 1, so two villages of the same name keep their own codes.
                    villageId = villages.get(position - 1).getVillagecode();

                    // The search button becomes visible only after a village is chosen.
                    search.setVisibility(View.VISIBLE);

                    break;
            }
        } else {

            // Choosing the prompt only hides views. The stored ids, names and lists keep their old
            // values; for example, setting the district back to the prompt hides the office and
            // village spinners, but officeId still holds the last office picked.
            switch (labelledSpinner.getId()) {
                case R.id.district_spinner:
                    chooseOffice.setVisibility(View.INVISIBLE);
                    chooseVillage.setVisibility(View.INVISIBLE);
                    break;

                case R.id.office_spinner:
                    chooseVillage.setVisibility(View.INVISIBLE);

                    break;

                case R.id.area_spinner:
                    search.setVisibility(View.INVISIBLE);
                    break;
            }
            // Every prompt selection hides search, whichever spinner it came from.
            search.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }

    /**
     * Replaces the stored office list and rebuilds the office spinner with the prompt at position
     * 0. Search is hidden because any earlier village choice no longer matches the new office
     * list. The village spinner's visibility is left unchanged here.
     */
    public void showOffices(ArrayList<PropertyCard> office) {

        this.office = office;

        List<CharSequence> listOffice = new ArrayList<CharSequence>();
        listOffice.add(getResources().getString(R.string.choose_office));
        for (int i = 0; i < office.size(); i++) {
            listOffice.add(office.get(i).getOfficename());
        }

        chooseOffice.setItemsArray(listOffice.toArray(new String[listOffice.size()]));
        chooseOffice.setLabelText(getResources().getString(R.string.office));
        chooseOffice.setColor(R.color.colorPrimaryDark);
        chooseOffice.setOnItemChosenListener(this);
        chooseOffice.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the stored village list and rebuilds its spinner. With three villages the spinner
     * holds four rows, and choosing row 2 makes onItemChosen read villages.get(1).
     */
    public void showVillage(ArrayList<PropertyCard> villages) {

        this.villages = villages;

        List<CharSequence> listVillage = new ArrayList<CharSequence>();
        listVillage.add(getResources().getString(R.string.choose_village));

        for (int i = 0; i < villages.size(); i++) {
            listVillage.add(villages.get(i).getVillagename());
        }

        chooseVillage.setItemsArray(listVillage.toArray(new String[listVillage.size()]));
        chooseVillage.setLabelText(getResources().getString(R.string.village));
        chooseVillage.setColor(R.color.colorPrimaryDark);
        chooseVillage.setOnItemChosenListener(this);
        chooseVillage.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                showAlertDialogToTakeCaptcha();
                break;
        }
    }

    /**
     * Logs an event with the four chosen names, then starts the result screen. The zone values
     * travel under the "region" keys, and the other values keep their own names.
     */
    public void callNextActivity(String captcha) {

        logFirebaseEvent("712", zoneName, districtName, officeName, villageName);

        Intent intent = new Intent(getApplicationContext(), SearchResultPropertyCard.class);

        Bundle bundle = new Bundle();
        bundle.putString("regionId", zoneId);
        bundle.putString("districtId", districtId);
        bundle.putString("officeId", officeId);
        bundle.putString("villageId", villageId);

        bundle.putString("regionName", zoneName);
        bundle.putString("districtName", districtName);
        bundle.putString("officeName", officeName);
        bundle.putString("villageName", villageName);
        bundle.putString("captcha", captcha);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds a new dialog on every call and overwrites alertDialog. The WebView, with JavaScript
     * and zoom enabled, loads the captcha image so the user can read it and type it in.
     */
    private void showAlertDialogToTakeCaptcha() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Captcha");
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.input_captcha, null);
        builder.setView(alertLayout);

        WebView webview = alertLayout.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        final EditText input = alertLayout.findViewById(R.id.input);
        Button seeResult = alertLayout.findViewById(R.id.seeResult);
        seeResult.setText(getString(R.string.property_card_notice_see));
        input.requestFocus();

        // The snackbar tells the user the image is still loading, since the WebView load runs
        // asynchronously.
        webview.loadUrl(CommonData.Maharashtra.captchaImage);
        showSnackBar(getResources().getString(R.string.loading_captcha));

        seeResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input that is empty or only whitespace shows a prompt and leaves the dialog
                // open. Otherwise the trimmed text is passed on and the dialog is cancelled.
                if (input.getText().toString().trim().length() == 0) {
                    showSnackBar(getApplicationContext().getResources().getString(R.string.enter_captcha));
                } else {
                    callNextActivity(input.getText().toString().trim());
                    alertDialog.cancel();
                }
            }
        });
        // The field is assigned before show, so alertDialog is already set by the time the button
        // can be pressed.
        alertDialog = builder.create();
        alertDialog.show();
    }
}
