package com.calsanix.aaplichwadi;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calsanix.aaplichwadi.util.CommonData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the form and result screens: toasts that may be asked for from any thread, the
 * analytics event of a search, the screen freeze held while a page loads, and the interstitial ad
 * that a result screen may show when it is left.
 */
public class DashboardActivity extends AppCompatActivity {

    /** How many interstitials were shown in this process. */
    public static int noOfTimes = 0;
    public InterstitialAd mInterstitialAd;
    /** Set once a result page was shown; read by the result screens' watchdog thread. */
    public volatile boolean contentShown = false;
    public boolean AdDisplayed = false;
    private boolean screenFreezed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InterstitialAd.load(this, CommonData.appInterstitial, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
        });
    }

    public void toast_long(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public void toast_short(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    /** The JavaScript bridge calls in on its own thread, and a toast must be made on the UI thread. */
    private void toast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    /**
     * Logs one search. An event name must start with a letter, so the id (such as "712") goes as a
     * parameter.
     */
    public void logFirebaseEvent(String id, String zone, String district, String taluka, String village) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString("zone", zone);
        bundle.putString("district", district);
        bundle.putString("taluka", taluka);
        bundle.putString("village", village);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /** Takes no touches until unfreezeScreen; the result screens refuse back meanwhile. */
    public void freezeScreen() {
        screenFreezed = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void unfreezeScreen() {
        screenFreezed = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public boolean isScreenFreezed() {
        return screenFreezed;
    }
}
