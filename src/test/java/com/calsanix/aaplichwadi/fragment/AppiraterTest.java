/*
 * Opens the mojni result screen three times, with every extra set to "1", and after each opening
 * reads two values from the app's shared preferences. The significant_events count must equal the
 * number of screens opened so far. The review_asked flag must stay false until the third opening
 * and turn true then.
 */
package com.calsanix.aaplichwadi.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calsanix.aaplichwadi.Screens;
import com.calsanix.aaplichwadi.util.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest extends Screens {

    @Test
    public void resultScreensAskForAReviewOnceEnoughSearchesWereMade() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences(CommonData.AAPLI_CHAWADI_PREF, Context.MODE_PRIVATE);
        for (int search = 1; search <= 3; search++) {
            Intent intent = new Intent(app, SearchResultMojni.class);
            for (String extra : new String[]{"districtId", "talukaId", "villageId", "districtName", "talukaName", "villageName"}) {
                intent.putExtra(extra, "1");
            }
            SearchResultMojni screen = Screens.open(SearchResultMojni.class, intent).get();
            assertEquals(search, preferences.getInt("significant_events", 0));
            assertEquals(search == 3, preferences.getBoolean("review_asked", false));
            // Waits for each screen to finish before opening the next, so each read of the counter
            // belongs to exactly one screen.
            Screens.waitFor(screen::isFinishing);
        }
    }
}
