/*
 * Drives the mojni search: the mojni radio on the home screen, zone 1, then the form's district,
 * taluka and village, the captcha, and the result list with its notice and download PDFs. The form
 * helper leaves the captcha dialog showing, and each test answers it with the site's captcha or a
 * wrong one. PDFs are checked through shownPdf, which reads the file named in DisplayPDF's
 * filePath extra as text, so the mojni number written into the PDF can be matched directly.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calsanix.aaplichwadi.DisplayPDF;
import com.calsanix.aaplichwadi.HomeActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.Screens;
import com.calsanix.aaplichwadi.util.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class MojniSearchTest extends Screens {

    /** From the start: the mojni radio, Pune's zone, district, taluka and village, and Search. */
    private SecondScreenEMojni form(String village) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.radio_mojni).performClick();
        ListView zones = home.findViewById(R.id.zone_list);
        zones.getAdapter().getView(1, null, zones).performClick();
        SecondScreenEMojni form = follow(home, SecondScreenEMojni.class).get();
        choose(form, R.id.district_spinner, "पुणे", R.id.taluka_spinner);
        choose(form, R.id.taluka_spinner, "हवेली", R.id.area_spinner);
        choose(form, R.id.area_spinner, village, R.id.search);
        form.findViewById(R.id.search).performClick();
        return form;
    }

    /** The PDF that DisplayPDF was opened with, after checking that it shows its page. */
    private static String shownPdf(DisplayPDF display) throws Exception {
        LinearLayout pages = display.findViewById(R.id.pdf_pages);
        assertEquals(1, pages.getChildCount());
        File file = new File(display.getIntent().getStringExtra("filePath"));
        // ISO-8859-1 maps each byte to one char, so the ASCII text inside the PDF survives the
        // read whatever other bytes the file holds.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void formPadsTheDistrictAndTakesItsListsFromTheSite() {
        SecondScreenEMojni form = form("वाघोली");
        // The district id is padded to two digits here, "08", while the property card form keeps
        // "8" for the same district.
        assertEquals("08", form.districtId);
        assertEquals("101", form.villageId);
        // In this form the captcha dialog's button carries the mojni_see label.
        assertEquals(form.getString(R.string.mojni_see), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.seeResult));
    }

    @Test
    public void rightCaptchaShowsTheRowsAndEachRowsNoticePdf() throws Exception {
        SecondScreenEMojni form = form("वाघोली");
        enterCaptcha(captcha(site));
        SearchResultMojni result = follow(form, SearchResultMojni.class).get();
        List<View> rows = rows(result);
        // Two records for this village; the names are shown in views that reuse the ferfar ids, so
        // ferfar_number holds the first name and ferfar_type the second.
        assertEquals(2, rows.size());
        assertEquals("MJ-2023-0412", text(rows.get(0), R.id.mojni_number));
        assertEquals("रामचंद्र पाटील", text(rows.get(0), R.id.ferfar_number));
        assertEquals("सुनील पाटील", text(rows.get(0), R.id.ferfar_type));
        assertEquals("10/01/2023", text(rows.get(0), R.id.ferfar_date));
        assertEquals("14/02/2023", text(rows.get(0), R.id.ferfar_end_date));
        // 31 April is no date.
        assertEquals("-", text(rows.get(1), R.id.ferfar_end_date));

        // The second row's notice must open the PDF for that row's own number, MJ-2023-0587, not
        // the first row's MJ-2023-0412.
        rows.get(1).findViewById(R.id.see_notice).performClick();
        assertTrue(shownPdf(follow(result, DisplayPDF.class).get()).contains("(Mojni number: MJ-2023-0587)"));
    }

    @Test
    public void downloadMojniOpensThatPdf() throws Exception {
        SecondScreenEMojni form = form("वाघोली");
        enterCaptcha(captcha(site));
        SearchResultMojni result = follow(form, SearchResultMojni.class).get();
        rows(result);
        // Called directly with a number that neither row's notice opened, and the PDF shown must
        // carry that number.
        result.downloadMojni("MJ-2022-0091");
        // DisplayPDF is started only some time after the call, so the test waits for the start
        // before following it.
        waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertTrue(shownPdf(follow(result, DisplayPDF.class).get()).contains("(Mojni number: MJ-2022-0091)"));
    }

    @Test
    public void villageWithoutRecordsSaysNoMojni() {
        SecondScreenEMojni form = form("लोणी काळभोर");
        enterCaptcha(captcha(site));
        SearchResultMojni result = follow(form, SearchResultMojni.class).get();
        // No records here: the result screen must toast no_mojni and finish.
        waitFor(() -> result.getString(R.string.no_mojni).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(result.isFinishing());
    }

    @Test
    public void wrongCaptchaGoesBackToTheForm() {
        SecondScreenEMojni form = form("वाघोली");
        enterCaptcha(captcha(site) + "1");
        SearchResultMojni result = follow(form, SearchResultMojni.class).get();
        waitFor(result::isFinishing);
        // As in the ferfar search, a wrong captcha finishes the result screen and raises
        // incorrectCaptchaValue.
        assertTrue(CommonData.incorrectCaptchaValue);
    }
}
