/*
 * Drives the ferfar search against the records site that Screens starts before each test: from the
 * home screen through the form, then to the result list, the entry pages and the failure paths.
 * Every test builds the form through form(), which leaves the captcha dialog up. The test then
 * answers it with the site's captcha, a wrong one or a blank. Several tests check the static flags
 * in CommonData, which Screens resets before each test, and that resuming a screen clears them
 * again.
 */
package com.calsanix.aaplichwadi.fragment;

import static com.calsanix.aaplichwadi.Screens.captcha;
import static com.calsanix.aaplichwadi.Screens.choose;
import static com.calsanix.aaplichwadi.Screens.enterCaptcha;
import static com.calsanix.aaplichwadi.Screens.follow;
import static com.calsanix.aaplichwadi.Screens.rows;
import static com.calsanix.aaplichwadi.Screens.text;
import static com.calsanix.aaplichwadi.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.calsanix.aaplichwadi.DashboardActivity;
import com.calsanix.aaplichwadi.HomeActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.ResultDisplay;
import com.calsanix.aaplichwadi.Screens;
import com.calsanix.aaplichwadi.util.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class FerfarSearchTest extends Screens {

    /** From the start: Pune's zone, then district, taluka and village from the site, and Search. */
    private ActivityController<SecondScreen> form(String taluka, String village) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView zones = home.findViewById(R.id.zone_list);
        // Taps the zone at index 1; the first test checks that this sets CommonData's region to
        // "Pune".
        zones.getAdapter().getView(1, null, zones).performClick();
        ActivityController<SecondScreen> form = follow(home, SecondScreen.class);
        // choose blocks until the view that the next step needs is visible, so each pick waits for
        // the list that the previous pick loaded.
        choose(form.get(), R.id.district_spinner, "पुणे", R.id.taluka_spinner);
        choose(form.get(), R.id.taluka_spinner, taluka, R.id.area_spinner);
        choose(form.get(), R.id.area_spinner, village, R.id.search);
        // Search brings up the captcha dialog that enterCaptcha later fills and confirms.
        form.get().findViewById(R.id.search).performClick();
        return form;
    }

    @Test
    public void formTakesItsListsFromTheSiteAndAsksForTheCaptcha() {
        SecondScreen form = form("हवेली", "वाघोली").get();
        // The ids the form keeps for the chosen taluka and village are the site's values, "1" and
        // "101".
        assertEquals("1", form.talukaId);
        assertEquals("101", form.villageId);
        assertEquals("Pune", CommonData.Maharashtra.region);
        // Waits until the site has served a captcha for this session before the blank answer is
        // tried.
        captcha(site);
        // A single space counts as no captcha: the form must show the enter_captcha snackbar and
        // start no result screen.
        enterCaptcha(" ");
        waitFor(() -> Screens.snackbars(form).contains(form.getString(R.string.enter_captcha)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void rightCaptchaShowsTheVillagesEntries() {
        SecondScreen form = form("हवेली", "वाघोली").get();
        enterCaptcha(captcha(site));
        SearchResult result = follow(form, SearchResult.class).get();
        List<View> rows = rows(result);
        // The site holds three entries for this village; only row 0 is checked column by column,
        // and rows 1 and 2 are checked for their "-" cells.
        assertEquals(3, rows.size());
        assertRow("1021", "1520", "वारस नोंद", "12/03/2023", "20/03/2023", "45/2", rows.get(0));
        // An impossible notice date and an empty survey cell both show as "-".
        assertEquals("-", text(rows.get(1), R.id.ferfar_end_date));
        assertEquals("-", text(rows.get(2), R.id.farfar_survey));
        assertTrue(result.contentShown);
    }

    private static void assertRow(String application, String number, String type, String date, String noticeDate,
                                  String survey, View row) {
        assertEquals(application, text(row, R.id.registration_number));
        assertEquals(number, text(row, R.id.ferfar_number));
        assertEquals(type, text(row, R.id.ferfar_type));
        assertEquals(date, text(row, R.id.ferfar_date));
        assertEquals(noticeDate, text(row, R.id.ferfar_end_date));
        assertEquals(survey, text(row, R.id.farfar_survey));
    }

    @Test
    public void leavingTheResultsShowsNoInterstitialWhileNoneFills() {
        SecondScreen form = form("हवेली", "वाघोली").get();
        enterCaptcha(captcha(site));
        SearchResult result = follow(form, SearchResult.class).get();
        // rows waits for the adapter, so the back press comes only after the results are on
        // screen.
        rows(result);
        result.onBackPressed();
        assertTrue(result.isFinishing());
        // No interstitial was filled, so leaving must neither hold an ad nor count a showing in
        // DashboardActivity.noOfTimes.
        assertNull(result.mInterstitialAd);
        assertEquals(0, DashboardActivity.noOfTimes);
    }

    @Test
    public void wrongCaptchaBringsBackTheFormWithItsDialog() {
        ActivityController<SecondScreen> form = form("हवेली", "वाघोली");
        // Kept so the test can check that the resumed form shows a new dialog rather than
        // reopening this one.
        Dialog first = ShadowDialog.getLatestDialog();
        enterCaptcha(captcha(site) + "1");
        SearchResult result = follow(form.get(), SearchResult.class).get();
        // On a wrong captcha the result screen finishes by itself and raises
        // incorrectCaptchaValue.
        waitFor(result::isFinishing);
        assertTrue(CommonData.incorrectCaptchaValue);
        // Pause then resume stands for the user coming back to the form; after it the flag is down
        // and a fresh dialog is showing, through which the right captcha still gives the three
        // rows.
        form.pause().resume();
        assertFalse(CommonData.incorrectCaptchaValue);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        enterCaptcha(captcha(site));
        assertEquals(3, rows(follow(form.get(), SearchResult.class).get()).size());
    }

    @Test
    public void villageWithoutEntriesSaysNoChawadi() {
        // This village has no entries on the site, so the result screen must finish and toast
        // no_chawadi.
        SecondScreen form = form("हवेली", "लोणी काळभोर").get();
        enterCaptcha(captcha(site));
        SearchResult result = follow(form, SearchResult.class).get();
        waitFor(result::isFinishing);
        waitFor(() -> result.getString(R.string.no_chawadi).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homePageInPlaceOfResultsSaysAnErrorOccurred() {
        SecondScreen form = form("हवेली", "वाघोली").get();
        String captcha = captcha(site);
        // The session is lost before the search is posted, so the site answers with its home page.
        CookieManager.getInstance().removeAllCookies(null);
        enterCaptcha(captcha);
        SearchResult result = follow(form, SearchResult.class).get();
        waitFor(result::isFinishing);
        // The toast only has to start with sorry_error_occured, so any detail appended after that
        // text doesn't matter.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(result.getString(R.string.sorry_error_occured)));
        // contentShown stays false here, where the successful search in
        // rightCaptchaShowsTheVillagesEntries leaves it true.
        assertFalse(result.contentShown);
    }

    @Test
    public void noticeAndStatusOpenTheSitesPageOfThatEntry() {
        SecondScreen form = form("हवेली", "वाघोली").get();
        enterCaptcha(captcha(site));
        ActivityController<SearchResult> result = follow(form, SearchResult.class);
        View row = rows(result.get()).get(0);

        // The notice button of row 0 starts a ResultDisplay; its WebView's shadow, WebViewStandIn,
        // exposes the loaded page's text.
        row.findViewById(R.id.see_notice).performClick();
        ResultDisplay notice = follow(result.get(), ResultDisplay.class).get();
        WebViewStandIn page = Shadow.extract((WebView) notice.findViewById(R.id.webview));
        // The notice must name the entry and survey of row 0: 1520 and 45/2.
        waitFor(() -> page.getPage().contains("फेरफार नोटीस"));
        assertTrue(page.getPage().contains("फेरफार क्रमांक: 1520"));
        assertTrue(page.getPage().contains("गट क्रमांक: 45/2"));

        row.findViewById(R.id.see_status).performClick();
        ResultDisplay status = follow(result.get(), ResultDisplay.class).get();
        WebViewStandIn statusPage = Shadow.extract((WebView) status.findViewById(R.id.webview));
        waitFor(() -> statusPage.getPage().contains("सद्यस्थिती: प्रमाणित"));

        // Opening the entry pages raises ferfarShown, and resuming the result screen lowers it
        // again.
        assertTrue(CommonData.ferfarShown);
        result.pause().resume();
        assertFalse(CommonData.ferfarShown);
    }
}
