package com.calsanix.aaplichwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.firebase.database.FirebaseDatabase;
import com.calsanix.aaplichwadi.model.WorkingCount;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.RecordsSite;

/**
 * What the tests share: the records site's replacement, a clean process state before each test,
 * and a user's steps.
 */
public abstract class Screens {

    private static final List<Activity> resultScreens = new ArrayList<>();

    protected RecordsSite site;

    /**
     * Starts the site (once), clears the static state that one test would leave to the next and
     * stores a working count of 1.
     */
    @Before
    public void startSite() throws IOException {
        site = RecordsSite.start();
        CommonData.workingCount = 0;
        CommonData.selectedOption = CommonData.OPTION.FERFAR;
        CommonData.incorrectCaptchaValue = false;
        CommonData.ferfarShown = false;
        MaharashtraAsyncTasks.cookieContent = null;
        storeCount(1);
    }

    public static void storeCount(int count) {
        FirebaseDatabase.getInstance().getReference("working_count").child("1").setValue(new WorkingCount(1, count));
    }

    /**
     * Stops the 20 s watchdogs of the result screens that a test opened, so that none reports the
     * site as not working during a later test.
     */
    @After
    public void stopWatchdogs() {
        for (Activity screen : resultScreens) {
            ((Thread) ReflectionHelpers.getField(screen, "thread")).interrupt();
        }
        resultScreens.clear();
    }

    /** Runs the main looper, frames included, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the screen last asked for, which must be of this class. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (ReflectionHelpers.hasField(type, "thread")) {
            resultScreens.add(controller.get());
        }
        return controller;
    }

    /** Picks the item in the spinner, then waits for the view that the choice brings up. */
    public static void choose(Activity screen, int spinnerId, String item, int shownId) {
        Spinner spinner = (Spinner) ((LabelledSpinner) screen.findViewById(spinnerId)).getChildAt(1);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                waitFor(() -> screen.findViewById(shownId).getVisibility() == View.VISIBLE);
                return;
            }
        }
        fail("no " + item);
    }

    /** Waits for the captcha dialog's image and gives the text that the site put in it. */
    public static String captcha(RecordsSite site) {
        waitFor(() -> site.captcha(CookieManager.getInstance().getCookie(CommonData.Maharashtra.captchaImage)) != null);
        return site.captcha(CookieManager.getInstance().getCookie(CommonData.Maharashtra.captchaImage));
    }

    public static void enterCaptcha(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.findViewById(R.id.seeResult).performClick();
    }

    /** Waits for the result list of the screen and gives its rows. */
    public static List<View> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.ferfar_list);
        waitFor(() -> list.getAdapter() != null);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the snackbars on the screen, the newest last. */
    public static List<String> snackbars(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
