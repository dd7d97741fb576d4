/*
 * Lets the user pick a district, then a taluka, then a village from three chained spinners, and
 * then asks for a captcha before opening SearchResult with the chosen ids, names and typed
 * captcha. The districts arrive as an intent extra. Each choice starts the next request through
 * MaharashtraAsyncTasks, and showTaluka and showVillage fill the next spinner when a list is
 * handed to them. The selected ids and names are kept in fields until callNextActivity sends them
 * on. onCreate also turns on WebView cookies and installs a fresh java.net.CookieManager as the
 * process-wide default, so the captcha WebView and later requests run with cookie handling.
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
import com.calsanix.aaplichwadi.model.MHTaluka;
import com.calsanix.aaplichwadi.model.MHVillage;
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

public class SecondScreen extends DashboardActivity implements LabelledSpinner.OnItemChosenListener, View.OnClickListener {

    /**
     * Public, and passed to MaharashtraAsyncTasks, so snackbars from this class and from the async
     * tasks anchor to the same layout.
     */
    public CoordinatorLayout coordinatorLayout;
    LabelledSpinner chooseDistrict, chooseTaluka, chooseVillage;
    ProgressBar progressBar;
    NestedScrollView nestedScrollView;
    String zoneId, zoneName, districtName, talukaName, villageName;
    /**
     * Ids start empty and are filled with the text of the chosen item's numeric id or code;
     * callNextActivity forwards whatever they hold.
     */
    String districtId = "", talukaId = "", villageId = "";
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    /**
     * The three lists match their spinners with an offset of one: entry i shows at spinner
     * position i + 1, because position 0 is the prompt string.
     */
    ArrayList<MHDistrict> districts;
    ArrayList<MHTaluka> talukas;
    ArrayList<MHVillage> villages;
    Button search;
    /**
     * Held as a field so the button listener inside the dialog can cancel it; each call to
     * showAlertDialogToTakeCaptcha replaces it.
     */
    AlertDialog alertDialog;
    AdView adView;
    CookieManager webCookieManager;
    CookieStore rawCookieStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mh_second_screen);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        try {
            // WebView cookies are accepted here, while a new java.net.CookieManager becomes the
            // JVM default CookieHandler. Each creation of this screen installs a new store, so
            // cookies held by an earlier default are no longer used.
            webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            CookieHandler.setDefault(new java.net.CookieManager());
            rawCookieStore = ((java.net.CookieManager) CookieHandler.getDefault())
                    .getCookieStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Reflection forces the private sHasPermanentMenuKey flag to false, so the overflow
            // menu shows on the toolbar even on devices with a hardware menu key. If the field is
            // absent, the exception is ignored and the default stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }

        // The district list is required. Without it, the screen shows an error with a retry hint
        // and leaves before any code that reads districts runs.
        Bundle bundle = getIntent().getExtras();
        zoneId = bundle.getString("zoneId");
        zoneName = bundle.getString("zoneName");
        districts = (ArrayList<MHDistrict>) bundle.getSerializable("districts");
        if (districts == null) {
            toast_long(getResources().getString(R.string.sorry_error_occured) + " " +
                    getResources().getString(R.string.retry));
            onBackPressed();
            return;
        }

        maharashtraAsyncTasks = new MaharashtraAsyncTasks(this, coordinatorLayout, progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With zoneName "Pune", the title becomes " Pune <department> - <ferfar>", where each
        // angle-bracket part is the text of that string resource.
        getSupportActionBar().setTitle(" " + zoneName + " " + getResources().getString(R.string.department) + " - "
                + getResources().getString(R.string.ferfar));

        // The prompt is added first so it sits at position 0, which onItemChosen treats as
        // "nothing chosen".
        List<String> district_list = new ArrayList<>();
        district_list.add(getResources().getString(R.string.choose_disctrict));

        for (int i = 0; i < districts.size(); i++) {
            district_list.add(districts.get(i).getDistrictName());
        }

        chooseDistrict = findViewById(R.id.district_spinner);
        chooseTaluka = findViewById(R.id.taluka_spinner);
        chooseVillage = findViewById(R.id.area_spinner);

        chooseDistrict.setItemsArray(district_list.toArray(new String[district_list.size()]));
        chooseDistrict.setLabelText(getResources().getString(R.string.district));
        chooseDistrict.setColor(R.color.colorPrimaryDark);
        chooseDistrict.setOnItemChosenListener(this);

        search = findViewById(R.id.search);
        search.setOnClickListener(this);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Resets the static cookieContent of MaharashtraAsyncTasks on every creation of this
        // screen.
        MaharashtraAsyncTasks.cookieContent = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set outside this class. When it is true, the user sees the incorrect-captcha
        // message and a new captcha dialog. Clearing it afterwards keeps the dialog from reopening
        // on the next resume.
        if (CommonData.incorrectCaptchaValue) {
            showSnackBar(getResources().getString(R.string.incorrect_captcha));
            showAlertDialogToTakeCaptcha();
            CommonData.incorrectCaptchaValue = false;
        }
    }

    public void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        // Changing message text color
        View sbView = snackbar.getView();
        // snackbar_text is the message view inside the Material snackbar layout.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // For the support MenuBuilder only, reflection calls setOptionalIconsVisible(true) so
            // the overflow items show their icons. Any reflection failure is swallowed and the
            // menu shows without icons.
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

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation returns true at once. The other items fall through to the superclass
            // call at the end.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                onClickShareApp();
                break;
            case R.id.action_aboutus:
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
            case R.id.action_rateus:
                // The market scheme needs an app store to handle it. If none does,
                // ActivityNotFoundException switches to a web URL built from CommonData.appName.
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.calsanix.aaplichwadi")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + CommonData.appName)));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickShareApp() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // A chooser lets the user pick the sharing app. Any failure to start it is ignored.
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
        // Position 0 is the prompt string, so only positive positions are real choices.
        if (position > 0) {
            String selItem = adapterView.getItemAtPosition(position).toString();
            switch (labelledSpinner.getId()) {
                case R.id.district_spinner:
                    districtName = selItem;
                    // The district is found by display name to get its numeric id, and the taluka
                    // request is then started with that id.
                    for (int j = 0; j < districts.size(); j++) {
                        if (districts.get(j).getDistrictName().equals(selItem)) {
                            districtId = Integer.toString(districts.get(j).getId());
                            maharashtraAsyncTasks.getTalukas(districtId);
                        }
                    }
                    break;
                case R.id.taluka_spinner:
                    talukaName = selItem;
                    for (int j = 0; j < talukas.size(); j++) {
                        // The taluka request needs both the districtId saved from the earlier
                        // district choice and the new talukaId.
                        if (talukas.get(j).getTahsilname().equals(selItem)) {
                            talukaId = Integer.toString(talukas.get(j).getTahsilCodeInt());
                            maharashtraAsyncTasks.getVillages(districtId, talukaId);
                        }
                    }
                    break;
                case R.id.area_spinner:
                    villageName = selItem;
                    // Village i sits at position i + 1, so two villages of the same name keep
                    // their own ids.
                    villageId = villages.get(position - 1).getVillagecode();
                    // The search button appears only here, once a village has been chosen.
                    search.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // Choosing a prompt hides the spinners below it. For example, resetting the district
            // hides both the taluka and village spinners. The search button is hidden in every
            // case.
            switch (labelledSpinner.getId()) {
                case R.id.district_spinner:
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

    @Override
    public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

    }

    /**
     * Stores the list so onItemChosen can map a chosen name back to its tahsil code, then rebuilds
     * the spinner with the prompt at position 0.
     */
    public void showTaluka(ArrayList<MHTaluka> talukas) {
        this.talukas = talukas;
        List<String> taluka_list = new ArrayList<>();
        taluka_list.add(getResources().getString(R.string.choose_taluka));

        for (int i = 0; i < talukas.size(); i++) {
            taluka_list.add(talukas.get(i).getTahsilname());
        }

        chooseTaluka.setItemsArray(taluka_list.toArray(new String[taluka_list.size()]));
        chooseTaluka.setLabelText(getResources().getString(R.string.taluka));
        chooseTaluka.setColor(R.color.colorPrimaryDark);
        chooseTaluka.setOnItemChosenListener(this);

        chooseTaluka.setVisibility(View.VISIBLE);
        // Search stays hidden until a village is chosen from the new lists.
        search.setVisibility(View.INVISIBLE);
    }

    public void showVillage(ArrayList<MHVillage> villages) {
        // Kept so onItemChosen can read the village code by spinner position.
        this.villages = villages;
        List<String> village_list = new ArrayList<>();
        village_list.add(getResources().getString(R.string.choose_village));

        for (int i = 0; i < villages.size(); i++) {
            village_list.add(villages.get(i).getVillagename());
        }

        chooseVillage.setItemsArray(village_list.toArray(new String[village_list.size()]));
        chooseVillage.setLabelText(getResources().getString(R.string.village));
        chooseVillage.setColor(R.color.colorPrimaryDark);
        chooseVillage.setOnItemChosenListener(this);

        chooseVillage.setVisibility(View.VISIBLE);
        search.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The search button is the only view registered with this listener.
        switch (view.getId()) {
            case R.id.search:
                showAlertDialogToTakeCaptcha();
                break;
        }
    }

    public void callNextActivity(String captcha) {
        // The chosen names are passed to logFirebaseEvent before SearchResult starts. The ids,
        // names and captcha travel as string extras under the keys below.
        logFirebaseEvent("712", zoneName, districtName, talukaName, villageName);
        Intent intent = new Intent(getApplicationContext(), SearchResult.class);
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

    private void showAlertDialogToTakeCaptcha() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Enter Captcha");

        // The captcha layout is inflated with no parent, because the dialog attaches it through
        // setView.
        View view = getLayoutInflater().inflate(R.layout.input_captcha, null);
        alertDialogBuilder.setView(view);

        WebView webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and zoom are enabled on the captcha WebView. It loads
        // CommonData.Maharashtra.captchaImage with the WebView cookie settings from onCreate.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        final EditText input = view.findViewById(R.id.input);
        final Button results = view.findViewById(R.id.seeResult);
        input.requestFocus();

        webView.loadUrl(CommonData.Maharashtra.captchaImage);
        showSnackBar(getResources().getString(R.string.loading_captcha));

        results.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Input is trimmed. An empty entry only shows a snackbar and leaves the dialog
                // open. Otherwise the next activity starts and then the dialog closes.
                String captcha = input.getText().toString().trim();
                if (captcha.length() == 0) {
                    SecondScreen.this.showSnackBar(getApplicationContext().getResources().getString(R.string.enter_captcha));
                } else {
                    callNextActivity(captcha);
                    alertDialog.cancel();
                }
            }
        });

        // alertDialog is assigned before show, so the button listener finds this dialog when it
        // cancels it.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
