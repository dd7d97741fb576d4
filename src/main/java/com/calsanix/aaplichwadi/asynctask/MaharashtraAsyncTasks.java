/*
 * Sends the records site's requests on a background thread and hands each answer to the screen
 * that asked. Every public method builds one Call from a URL, a JSON body made by json or null,
 * and a callback. Call shows the progress bar and sends the request with the shared session
 * cookie, then collects the reply as bytes. Back on the UI thread it hides the bar and passes
 * those bytes to the callback, which mostly turns them into model lists with list. A status other
 * than 200, an I/O error or bad JSON shows a retry snackbar instead, and each callback casts
 * activity or fragment to the screen it expects.
 */
package com.calsanix.aaplichwadi.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.fragment.MainFragment;
import com.calsanix.aaplichwadi.fragment.SearchResultMojni;
import com.calsanix.aaplichwadi.fragment.SearchResultPropertyCard;
import com.calsanix.aaplichwadi.fragment.SecondScreen;
import com.calsanix.aaplichwadi.fragment.SecondScreenEMojni;
import com.calsanix.aaplichwadi.fragment.SecondScreenPropertyCard;
import com.calsanix.aaplichwadi.model.MHTaluka;
import com.calsanix.aaplichwadi.model.MHTalukaMojni;
import com.calsanix.aaplichwadi.model.MHVillage;
import com.calsanix.aaplichwadi.model.MHVillageMojni;
import com.calsanix.aaplichwadi.model.MHZone;
import com.calsanix.aaplichwadi.model.PropertyCard;
import com.calsanix.aaplichwadi.util.CommonData;
import com.calsanix.aaplichwadi.util.NullHostNameVerifier;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * The records site's lists and downloads, fetched in the background. Each call shows the progress
 * bar while it runs and hands its answer to the screen that asked; a failure shows a snackbar.
 * The site's session cookie is kept in cookieContent and sent with every call.
 */
public class MaharashtraAsyncTasks {

    /**
     * Static, so it is shared by every instance and screen: it is set from any answer carrying
     * Set-Cookie and sent on each later request, keeping a search in one site session.
     */
    public static String cookieContent;

    private final Activity activity;
    /**
     * Only the four-argument constructor sets it; fetchZones casts it to MainFragment, so zone
     * lists need that constructor.
     */
    private final Fragment fragment;
    private final CoordinatorLayout coordinatorLayout;
    private final ProgressBar progressBar;
    private final Gson gson = new Gson();

    public MaharashtraAsyncTasks(Activity activity, Fragment fragment, CoordinatorLayout coordinatorLayout, ProgressBar progressBar) {
        this.activity = activity;
        this.fragment = fragment;
        this.coordinatorLayout = coordinatorLayout;
        this.progressBar = progressBar;
    }

    /**
     * For screens that are activities themselves. The fragment stays null here, so zone lists must
     * not be fetched through this constructor.
     */
    public MaharashtraAsyncTasks(Activity activity, CoordinatorLayout coordinatorLayout, ProgressBar progressBar) {
        this(activity, null, coordinatorLayout, progressBar);
    }

    /** The zone list of the chosen option: mojni has its own, the others use the ferfar one. */
    public void getZones() {
        if (CommonData.selectedOption == CommonData.OPTION.MOJNI) {
            geteMojniDistrict();
        } else {
            getFerfarDistricts();
        }
    }

    public void getFerfarDistricts() {
        fetchZones(CommonData.Maharashtra.getFerfarDistricts);
    }

    public void geteMojniDistrict() {
        fetchZones(CommonData.Maharashtra.eMojniDistricts);
    }

    /**
     * Zone paths are relative and get origin prepended. The answer, a JSON array of MHZone,
     * reaches MainFragment.updateListView on the UI thread.
     */
    private void fetchZones(String path) {
        new Call(CommonData.Maharashtra.origin + path, json(), answer ->
                ((MainFragment) fragment).updateListView(list(answer, new TypeToken<ArrayList<MHZone>>() {
                }))).execute();
    }

    /** Fetches the region's districts and opens the property card form with them. */
    public void getPropertyCardDistricts(final String regionCode, final String regionName) {
        // Property card addresses are used as they stand, without origin. The list can go into the
        // Intent as Serializable because ArrayList and PropertyCard both are.
        new Call(CommonData.Maharashtra.propertyCardDistricts, json("pcregion_code", regionCode), answer -> {
            Intent intent = new Intent(activity, SecondScreenPropertyCard.class);
            Bundle bundle = new Bundle();
            bundle.putString("zoneId", regionCode);
            bundle.putString("zoneName", regionName);
            bundle.putSerializable("districts", list(answer, new TypeToken<ArrayList<PropertyCard>>() {
            }));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }).execute();
    }

    /**
     * Posts {"district_code": id}, and the cast means the calling activity must be a SecondScreen.
     */
    public void getTalukas(String districtId) {
        new Call(CommonData.Maharashtra.origin + CommonData.Maharashtra.getTalukas, json("district_code", districtId), answer ->
                ((SecondScreen) activity).showTaluka(list(answer, new TypeToken<ArrayList<MHTaluka>>() {
                }))).execute();
    }

    public void getVillages(String districtId, String talukaId) {
        new Call(CommonData.Maharashtra.origin + CommonData.Maharashtra.getVillages,
                json("district_code", districtId, "taluka_code", talukaId), answer ->
                ((SecondScreen) activity).showVillage(list(answer, new TypeToken<ArrayList<MHVillage>>() {
                }))).execute();
    }

    /**
     * E-Mojni uses its own key names, E_distcode here and E_Tahsilcode for villages, and replies
     * are read as the Mojni models.
     */
    public void getTalukasForEMojni(String districtId) {
        new Call(CommonData.Maharashtra.origin + CommonData.Maharashtra.eMojniTalukas, json("E_distcode", districtId), answer ->
                ((SecondScreenEMojni) activity).showTaluka(list(answer, new TypeToken<ArrayList<MHTalukaMojni>>() {
                }))).execute();
    }

    public void getVillagesForEMojni(String districtId, String talukaId) {
        new Call(CommonData.Maharashtra.origin + CommonData.Maharashtra.eMojniVillages,
                json("E_distcode", districtId, "E_Tahsilcode", talukaId), answer ->
                ((SecondScreenEMojni) activity).showVillage(list(answer, new TypeToken<ArrayList<MHVillageMojni>>() {
                }))).execute();
    }

    public void getOfficesForPropertyCard(String regionId, String districtId) {
        new Call(CommonData.Maharashtra.propertyCardOffices, json("pcregion_code", regionId, "pcdistrict_code", districtId), answer ->
                ((SecondScreenPropertyCard) activity).showOffices(list(answer, new TypeToken<ArrayList<PropertyCard>>() {
                }))).execute();
    }

    public void getVillagesForPropertyCard(String officeId) {
        new Call(CommonData.Maharashtra.propertyCardVillages, json("pcoffice_code", officeId), answer ->
                ((SecondScreenPropertyCard) activity).showVillage(list(answer, new TypeToken<ArrayList<PropertyCard>>() {
                }))).execute();
    }

    /** Downloads the mojni PDF with this id to a file and opens it on the result screen. */
    public void downloadMojniPDF(final String id) {
        // A null body makes this a GET of the download address with the id appended, and the
        // answer is the raw PDF, not JSON.
        new Call(CommonData.Maharashtra.mojniDownload + id, null, answer -> {
            // One file per id in app-private storage, so fetching the same id again overwrites it.
            File file = new File(activity.getFilesDir(), "mojni_" + id + ".pdf");
            // A write failure is thrown out of deliver and ends in the same retry snackbar as a
            // network error.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(answer);
            }
            // Any other activity is taken as a SearchResultPropertyCard; a third type would throw
            // ClassCastException.
            if (activity instanceof SearchResultMojni) {
                ((SearchResultMojni) activity).openDownloadedPDF(file.getAbsolutePath());
            } else {
                ((SearchResultPropertyCard) activity).openDownloadedPDF(file.getAbsolutePath());
            }
        }).execute();
    }

    /**
     * Arguments come as name, value pairs. For example, json("pcoffice_code", "X") gives
     * {"pcoffice_code":"X"} and no arguments give {}, while an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static String json(String... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return object.toString();
    }

    /**
     * The TypeToken keeps the element type that erasure drops, so Gson builds MHZone or
     * PropertyCard objects rather than maps. Malformed JSON throws JsonParseException, which
     * onPostExecute catches, and a body of null gives a null list.
     */
    private <T> ArrayList<T> list(byte[] answer, TypeToken<ArrayList<T>> type) {
        return gson.fromJson(new String(answer, StandardCharsets.UTF_8), type.getType());
    }

    private interface Answer {
        void deliver(byte[] answer) throws IOException;
    }

    /** One request: a POST of the JSON body, or a GET where the body is null. */
    private class Call extends AsyncTask<Void, Void, byte[]> {

        private final String url;
        private final String body;
        private final Answer answer;

        Call(String url, String body, Answer answer) {
            this.url = url;
            this.body = body;
            this.answer = answer;
        }

        /**
         * Runs on the UI thread before the background work starts, so the bar shows for the whole
         * request.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new NullHostNameVerifier());
                }
                connection.setRequestProperty("User-Agent", CommonData.USER_AGENT);
                // The first request of a process goes out without a cookie.
                if (cookieContent != null) {
                    connection.setRequestProperty("Cookie", cookieContent);
                }
                // The body is written before getResponseCode, which completes the request; a null
                // body leaves the default GET.
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", CommonData.CONTENT_TYPE);
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Any status other than 200 returns null, and the cookie and body of such a reply
                // are ignored.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // Only one Set-Cookie value is read, and only its part before the first semicolon
                // is kept: "S=abc; Path=/" stores "S=abc". It is stored before the body is read,
                // so it survives a failed read.
                String cookie = connection.getHeaderField("Set-Cookie");
                if (cookie != null) {
                    cookieContent = cookie.split(";")[0];
                }
                // Reads to the end in 8 KB chunks, so the whole answer, a PDF included, is held in
                // memory.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        content.write(buffer, 0, n);
                    }
                }
                return content.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] content) {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE.
            progressBar.setVisibility(View.INVISIBLE);
            try {
                // A null result becomes an IOException so that missing answers and callback
                // failures share one catch.
                if (content == null) {
                    throw new IOException("No answer from " + url);
                }
                answer.deliver(content);
            } catch (IOException | JsonParseException e) {
                Snackbar.make(coordinatorLayout, activity.getString(R.string.sorry_error_occured) + "; "
                        + activity.getString(R.string.retry), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
