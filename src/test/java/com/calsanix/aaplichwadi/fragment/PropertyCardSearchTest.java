/*
 * Drives the property card search. It taps the radio on the home screen and picks a region from
 * six, then picks district, office and village on the form. It then answers the captcha and checks
 * the result rows with their notice and download. Unlike the other searches, the form starts only
 * after the region tap has waited on the site, so region() waits for the start before following
 * it. The tests check the ids that the form keeps and the reset of the office spinner when the
 * district changes. They also check where empty or missing date cells land in a row, and what the
 * notice page and downloaded file name carry.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.calsanix.aaplichwadi.DisplayPDF;
import com.calsanix.aaplichwadi.HomeActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.ResultDisplayForPC;
import com.calsanix.aaplichwadi.Screens;
import com.calsanix.aaplichwadi.util.CommonData;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class PropertyCardSearchTest extends Screens {

    /** From the start: the property card radio and the Pune region, whose districts come from the site. */
    private SecondScreenPropertyCard region() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.radio_property_card).performClick();
        ListView regions = home.findViewById(R.id.zone_list);
        assertEquals(6, regions.getAdapter().getCount());
        regions.getAdapter().getView(1, null, regions).performClick();
        // The form isn't started at the moment of the tap, since its districts come from the site
        // first, hence the wait.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return follow(home, SecondScreenPropertyCard.class).get();
    }

    /** District, office and village, then Search. */
    private SecondScreenPropertyCard form(String village) {
        SecondScreenPropertyCard form = region();
        choose(form, R.id.district_spinner, "पुणे", R.id.office_spinner);
        choose(form, R.id.office_spinner, "नगर भूमापन अधिकारी पुणे", R.id.area_spinner);
        choose(form, R.id.area_spinner, village, R.id.search);
        form.findViewById(R.id.search).performClick();
        return form;
    }

    @Test
    public void regionTapOpensTheFormWithTheRegionsDistricts() {
        SecondScreenPropertyCard form = region();
        // Zone index 1 is kept as zoneId "2", and the region is stored as "पुणे", where the ferfar
        // form stores "Pune".
        assertEquals("2", form.zoneId);
        assertEquals("पुणे", CommonData.Maharashtra.region);
        Spinner districts = (Spinner) ((LabelledSpinner) form.findViewById(R.id.district_spinner)).getChildAt(1);
        assertEquals(6, districts.getCount());
        assertEquals("पुणे", districts.getItemAtPosition(1));
    }

    @Test
    public void formTakesOfficesAndVillagesFromTheSite() {
        SecondScreenPropertyCard form = form("शिवाजीनगर");
        // The site's values for the three picks: district "8" (not padded as in the mojni form),
        // office "801" and village "8011".
        assertEquals("8", form.districtId);
        assertEquals("801", form.officeId);
        assertEquals("8011", form.villageId);
        // Only checks that the site served a captcha; this test never answers it.
        captcha(site);

        // Another district's offices reset the office spinner, which hides the old office's villages.
        choose(form, R.id.district_spinner, "सातारा", R.id.office_spinner);
        // The village spinner must end up INVISIBLE, not GONE, after the office spinner is reset.
        waitFor(() -> form.findViewById(R.id.area_spinner).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void rowsKeepTheirDatesInTheirColumnsAndOpenTheirNotice() {
        SecondScreenPropertyCard form = form("शिवाजीनगर");
        enterCaptcha(captcha(site));
        SearchResultPropertyCard result = follow(form, SearchResultPropertyCard.class).get();
        List<View> rows = rows(result);
        // Five rows, in the site's order; row 0 has both dates, and the following rows show how
        // empty or missing date cells land.
        assertEquals(5, rows.size());
        assertRow("7001", "301", "14/02/2023", "28/02/2023", "1182", rows.get(0));
        // Row 1 expects "" and row 3 expects "-" in the same column, so a change to these
        // assertions must keep which of the two each row shows.
        assertRow("7009", "306", "03/07/2023", "", "1204", rows.get(1));
        // An empty date cell shows "-" and leaves the other date and the bhu number in place.
        assertRow("7010", "307", "-", "21/08/2023", "1211", rows.get(2));
        assertRow("7011", "308", "11/09/2023", "-", "1217", rows.get(3));
        // The last row has no date cells.
        assertRow("7002", "302", "", "", "1190", rows.get(4));

        // The row without date cells still opens its notice, and the page must carry that row's
        // aavak and bhu numbers, 7002 and 1190.
        rows.get(4).findViewById(R.id.see_notice).performClick();
        ResultDisplayForPC notice = follow(result, ResultDisplayForPC.class).get();
        WebViewStandIn page = Shadow.extract((WebView) notice.findViewById(R.id.webview));
        waitFor(() -> page.getPage().contains("आवक क्रमांक: 7002"));
        assertTrue(page.getPage().contains("भू क्रमांक: 1190"));
    }

    private static void assertRow(String aavak, String number, String date, String lastDate, String bhu, View row) {
        assertEquals(aavak, text(row, R.id.aavak_number));
        assertEquals(number, text(row, R.id.ferfar_number));
        assertEquals(date, text(row, R.id.ferfar_date));
        assertEquals(lastDate, text(row, R.id.ferfar_end_date));
        assertEquals(bhu, text(row, R.id.farfar_survey));
    }

    @Test
    public void villageWithoutEntriesSaysNoChawadi() {
        SecondScreenPropertyCard form = form("कसबा पेठ");
        enterCaptcha(captcha(site));
        SearchResultPropertyCard result = follow(form, SearchResultPropertyCard.class).get();
        // No entries: the same no_chawadi toast as in the ferfar search, after which the screen
        // must be finishing.
        waitFor(() -> result.getString(R.string.no_chawadi).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(result.isFinishing());
    }

    @Test
    public void downloadMojniOpensThatPdf() {
        SecondScreenPropertyCard form = form("शिवाजीनगर");
        enterCaptcha(captcha(site));
        SearchResultPropertyCard result = follow(form, SearchResultPropertyCard.class).get();
        rows(result);
        result.downloadMojni("MJ-2023-0412");
        waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        DisplayPDF display = follow(result, DisplayPDF.class).get();
        // Only the downloaded file's name is checked, mojni_MJ-2023-0412.pdf, not its content.
        assertTrue(display.getIntent().getStringExtra("filePath").endsWith("mojni_MJ-2023-0412.pdf"));
    }
}
