/*
 * Checks the form screen's options menu, opened from the first zone. Share must send the store
 * page link through a chooser, and about must show the version. Rate must start the market link,
 * and home must finish the form. The second test registers only a browser for the store page and
 * turns on activity checks, so the market link can't be started and rate must fall back to the web
 * address.
 */
package com.calsanix.aaplichwadi.fragment;

import static com.calsanix.aaplichwadi.Screens.follow;
import static com.calsanix.aaplichwadi.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.calsanix.aaplichwadi.About;
import com.calsanix.aaplichwadi.HomeActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormMenuTest extends Screens {

    /**
     * Both the share text and the rate fallback must equal this web address exactly.
     */
    private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.calsanix.aaplichwadi";

    private SecondScreen form;

    @Before
    public void openForm() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView zones = home.findViewById(R.id.zone_list);
        zones.getAdapter().getView(0, null, zones).performClick();
        form = follow(home, SecondScreen.class).get();
    }

    @Test
    public void menuSharesTheStoreLinkShowsAboutAndRates() {
        shadowOf(form).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(form).clickMenuItem(R.id.action_aboutus);
        About about = follow(form, About.class).get();
        assertEquals("आवृत्ती 1", text(about.getWindow().getDecorView(), R.id.version));

        shadowOf(form).clickMenuItem(R.id.action_rateus);
        // With activity checks off, Robolectric records any started intent, so the market link
        // counts as started although nothing handles it.
        assertEquals(Uri.parse("market://details?id=com.calsanix.aaplichwadi"), shadowOf(form).getNextStartedActivity().getData());

        // android.R.id.home is the action bar's up button.
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertTrue(form.isFinishing());
    }

    @Test
    public void rateOpensTheWebPageWhereNoStoreTakesTheMarketLink() {
        // With checkActivities(true), starting an intent that nothing resolves throws
        // ActivityNotFoundException. Only the browser below resolves anything, and only the store
        // page, so the market link fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        shadowOf(form).clickMenuItem(R.id.action_rateus);
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(form).getNextStartedActivity().getData());
    }
}
