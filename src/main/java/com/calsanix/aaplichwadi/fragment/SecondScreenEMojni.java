/*
 * Screen for choosing a district, taluka and village from three cascading spinners, then taking a
 * captcha and opening SearchResultMojni with the chosen codes and names. onCreate reads the zone
 * and the district list from the launching intent and fills the district spinner. Choosing a
 * district or taluka asks MaharashtraAsyncTasks for the next level. That level's list comes in
 * through showTaluka or showVillage, which store it and fill the next spinner. The id and name
 * fields are shared across these steps and read by callNextActivity. A search click, or a return
 * with the incorrect-captcha flag set, opens the captcha dialog.
 */
package com.calsanix.aaplichwadi.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.calsanix.aaplichwadi.model.MHDistrict;
import com.calsanix.aaplichwadi.model.MHTalukaMojni;
import com.calsanix.aaplichwadi.model.MHVillageMojni;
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

public class SecondScreenEMojni extends DashboardActivity implements LabelledSpinner.OnItemChosenListener,View.OnClickListener {
    public CoordinatorLayout coordinatorLayout;
  ArrayList<MHDistrict> districts;
    ArrayList<MHTalukaMojni> talukas;
    ArrayList<MHVillageMojni> villages ;
    LabelledSpinner chooseDistrict, chooseTaluka, chooseVillage;
   /**
    * Codes of the latest district, taluka and village choices, starting empty; callNextActivity
    * sends whatever they hold when the captcha is submitted.
    */
   String districtId="",talukaId="",villageId="",zoneId,zoneName;
    Button search;
    NestedScrollView nestedScrollView;
    AdView adView;
    CookieStore rawCookieStore;
    CookieManager webCookieManager;

    MaharashtraAsyncTasks maharashtraAsyncTasks;
    ProgressBar progressBar;
    AlertDialog alertDialog ;
    String districtName,villageName,talukaName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mh_second_screen_emojni);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        try {
            // Makes WebViews accept cookies and installs a new process-wide java.net
            // CookieManager, keeping its store in rawCookieStore; if anything here throws, the
            // stack trace is printed and rawCookieStore stays null.
            webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            CookieHandler.setDefault(new java.net.CookieManager());
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Forces the private sHasPermanentMenuKey flag to false through reflection so the
            // action bar shows its overflow button even on devices with a hardware menu key; any
            // failure, such as the field not existing, is ignored.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        // The launching intent must carry extras, because getExtras returns null without them and
        // the reads below would then throw.
        Bundle bundle = getIntent().getExtras();
        zoneId = bundle.getString("zoneId");
        zoneName = bundle.getString("zoneName");

        districts = (ArrayList<MHDistrict>) bundle.getSerializable("districts");

        // Without a district list, an error is shown and the screen closes; none of the spinners,
        // the search button or the ad are set up.
        if (districts == null) {
            toast_long(getResources().getString(R.string.sorry_error_occured) + " " + getResources().getString(R.string.retry));
            onBackPressed();
        } else {

            maharashtraAsyncTasks = new MaharashtraAsyncTasks(this, coordinatorLayout, progressBar);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(" " + zoneName + " " + getResources().getString(R.string.department) + " - " + getResources().getString(R.string.mojni));
            // Position 0 holds the prompt, so district i sits at position i + 1, and onItemChosen
            // treats position 0 as no choice.
            List<String> districtList = new ArrayList<String>();
            districtList.add(getResources().getString(R.string.choose_disctrict));
            for (int i = 0; i < districts.size(); i++) {
                districtList.add(districts.get(i).getDistrictName());
            }
            // Set spinner for districts,taluka and villages
            chooseDistrict = findViewById(R.id.district_spinner);
            chooseTaluka = findViewById(R.id.taluka_spinner);
            chooseVillage = findViewById(R.id.area_spinner);
            chooseDistrict.setItemsArray(districtList.toArray(new String[districtList.size()]));
            chooseDistrict.setLabelText(getResources().getString(R.string.district));
            chooseDistrict.setColor(R.color.colorPrimaryDark);
            chooseDistrict.setOnItemChosenListener(this);
            search = findViewById(R.id.search);
            search.setOnClickListener(this);
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            // Clears the static cookie content held by MaharashtraAsyncTasks each time this screen
            // is created.
            MaharashtraAsyncTasks.cookieContent = null;
        }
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
        // The flag is set outside this class; when it is found set, the user is told and asked for
        // a new captcha, and the flag is cleared so this happens once per failure.
        if (CommonData.incorrectCaptchaValue) {
            showSnackBar(getResources().getString(R.string.incorrect_captcha));
            showAlertDialogToTakeCaptcha();
            CommonData.incorrectCaptchaValue = false;
        }
    }

    public void showSnackBar(String info) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, info, Snackbar.LENGTH_LONG);
        View v = snackbar.getView();
        TextView tv = v.findViewById(R.id.snackbar_text);
        // Recolours the snackbar's built-in text view, found by its support-library id, to yellow.
        tv.setTextColor(Color.YELLOW);
        snackbar.show();
    }
    // This code will show icons if menu is build using builder
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only the MenuBuilder implementation has setOptionalIconsVisible, so the class name is
        // checked before the reflective call, and any failure leaves the menu without icons.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method method =menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);
            } catch (Exception ignored) {}
        }
        return super.onMenuOpened(featureId, menu);
    }




    // This function listens for any item clicks on Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_aboutus:
                Intent intent = new Intent(getApplicationContext(), About.class);
                startActivity(intent);
                break;
            case R.id.action_share:
                onClickShareApp();
                break;
            case R.id.action_rateus:
                try {
                    // Tries the store app's market scheme first and falls back to the web page
                    // when no app can handle that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calsanix.aaplichwadi")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi")));
                }
                break;
            // The up arrow acts like back and consumes the event instead of passing it to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the store link as plain text through a chooser; any failure to start it is silently
     * dropped.
     */
    public void onClickShareApp() {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            String link = "http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi";
            intent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {

        }
    }
    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
         // Position 0 is the prompt, so only later positions count as a real choice.
         if(position>0) {
            String selectedItem = adapterView.getItemAtPosition(position).toString();
            switch (labelledSpinner.getId())
            {
                case R.id.district_spinner:
                    districtName=selectedItem;
                    // The district is found by display name, and every match starts a taluka
                    // fetch. Single-digit ids get a leading zero, so id 7 becomes "07" while id 12
                    // stays "12".
                    for (int i = 0; i < districts.size(); i++) {
                        if (districts.get(i).getDistrictName().equals(selectedItem)) {
                            districtId = Integer.toString(districts.get(i).getId());
                            if(districtId.length()==1)
                                districtId = "0"+districtId;
                            maharashtraAsyncTasks.getTalukasForEMojni(districtId);
                        }
                    }
                    break;
                case R.id.taluka_spinner:
                    talukaName=selectedItem;
                    // The taluka is matched by name against the list stored by showTaluka, which
                    // must have run first; its code is used as given, with no padding.
                    for (int i = 0; i < talukas.size(); i++) {
                        if (talukas.get(i).getE_Tahsilname().equals(selectedItem)) {
                            talukaId =          talukas.get(i).getE_Tahsilcode();
                            maharashtraAsyncTasks.getVillagesForEMojni(districtId,talukaId);
                        }
                    }
                    break;
                case R.id.area_spinner:
                    villageName=selectedItem;
                    // Village i sits at position i + 1, so two villages of the same name keep
                    // their own codes.
                    villageId = villages.get(position - 1).getE_Villagecode();
                    // A village choice completes the selection, so the search button appears only
                    // now.
                    search.setVisibility(View.VISIBLE);

                    break;
            }
        }
        else {
            // Picking a prompt hides the spinners below it and always hides the search button
            // through the line after this switch.
            switch (labelledSpinner.getId())
            {case R.id.district_spinner:
                chooseTaluka.setVisibility(View.INVISIBLE);
                chooseVillage.setVisibility(View.INVISIBLE);
                break;
                case R.id.taluka_spinner:
                    chooseVillage.setVisibility(View.INVISIBLE);
                    break;
                case R.id.area_spinner:
                   search.setVisibility(View.INVISIBLE);
                    break;
            }
            search.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the list for name lookups in onItemChosen, so it must run before any taluka can be
     * chosen. The items are rebuilt with the prompt at position 0. Search is hidden because a new
     * taluka list leaves no valid village choice.
     */
    public void showTaluka(ArrayList<MHTalukaMojni> talukas) {
        this.talukas=talukas;
        List<String> talukaNameList = new ArrayList<String>();
        talukaNameList.add(getResources().getString(R.string.choose_taluka));
        for (int i = 0; i < talukas.size(); i++) {
            talukaNameList.add(talukas.get(i).getE_Tahsilname());
        }
        chooseTaluka.setItemsArray(talukaNameList.toArray(new String[talukaNameList.size()]));
        chooseTaluka.setLabelText(getResources().getString(R.string.taluka));
        chooseTaluka.setColor(R.color.colorPrimaryDark);
        chooseTaluka.setOnItemChosenListener(this);
        chooseTaluka.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps the list that onItemChosen indexes by position minus one, rebuilds the items with the
     * prompt at position 0, and hides search until a village is picked.
     */
    public void showVillage(ArrayList<MHVillageMojni> villages) {
        this.villages=villages;
        List<String> villageNameList = new ArrayList<String>();
        villageNameList.add(getResources().getString(R.string.choose_village));
        for (int i = 0; i < villages.size(); i++) {
            villageNameList.add(villages.get(i).getE_Villagename());
        }
        chooseVillage.setItemsArray(villageNameList.toArray(new String[villageNameList.size()]));
        chooseVillage.setLabelText(getResources().getString(R.string.village));
        chooseVillage.setColor(R.color.colorPrimaryDark);
        chooseVillage.setOnItemChosenListener(this);
        chooseVillage.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the search button is registered with this listener, and it opens the captcha
        // dialog.
        if (v.getId() == R.id.search) {
            showAlertDialogToTakeCaptcha();
        }
    }
    /**
     * Logs an analytics event with the zone and chosen names, then passes the codes, names and
     * entered captcha to SearchResultMojni; zoneId is not passed.
     */
    public void callNextActivity(String captcha) {
        logFirebaseEvent("712",zoneName,districtName,talukaName,villageName);
            Intent intent = new Intent(getApplicationContext(), SearchResultMojni.class);
            Bundle bundle = new Bundle();
            bundle.putString("districtId", districtId);
            bundle.putString("talukaId", talukaId);
            bundle.putString("villageId", villageId);
            bundle.putString("districtName", districtName);
            bundle.putString("talukaName", talukaName);
            bundle.putString("villageName", villageName);

            bundle.putString("captcha", captcha);
            intent.putExtras(bundle);
            startActivity(intent);
    }
    /**
     * Each call builds a new dialog whose WebView loads the captcha image from CommonData with
     * JavaScript and zoom enabled. The alertDialog field is replaced by this newest dialog, and
     * the button handler cancels it.
     */
    private void showAlertDialogToTakeCaptcha() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondScreenEMojni.this);
        builder.setTitle("Enter Captcha");
        View viewInflated = getLayoutInflater().inflate(R.layout.input_captcha, null);
        // Set up the input
        builder.setView(viewInflated);
        WebView webView = viewInflated.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Enable java  script
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        final EditText input = viewInflated.findViewById(R.id.input);
        Button button = viewInflated.findViewById(R.id.seeResult);
        button.setText(getString(R.string.mojni_see));
        //This line will ask focus to catpcha text field
        input.requestFocus();

        //Load the raw captcha  in webview
        webView.loadUrl(CommonData.Maharashtra.captchaImage);
        showSnackBar(getResources().getString(R.string.loading_captcha));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input keeps the dialog open and asks for the captcha;
                // otherwise the trimmed text goes to the next screen and the dialog is cancelled.
                if (input.getText().toString().trim().length() == 0) {
                    showSnackBar(getApplicationContext().getResources().getString(R.string.enter_captcha));
                } else {
                    callNextActivity(input.getText().toString().trim());
                    alertDialog.cancel();
                }
            }
        });
         // The dialog is stored before it is shown, so alertDialog is already set by the time the
         // button can be clicked.
         alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Nothing happens when no item is chosen; clearing a selection is handled by position 0 in
     * onItemChosen.
     */
    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }
}
