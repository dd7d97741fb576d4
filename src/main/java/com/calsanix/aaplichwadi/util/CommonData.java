/*
 * Keeps app-wide static state and helpers: the chosen lookup option, shared flags, a
 * Firebase-backed working counter, network and version checks, and the URL set for the records
 * site. setNotWorking reads the stored count under child "1" and raises it by one while the local
 * workingCount is below 25. setWorking resets both counts to 1 once the local count reaches 25.
 * Every field is static, so all callers share the same values.
 */
package com.calsanix.aaplichwadi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calsanix.aaplichwadi.model.WorkingCount;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class CommonData {

    public static final String appName = "com.calsanix.aaplichwadi";

    /**
     * Starts at 0; the methods below set it from the database, so it can lag behind the stored
     * count until a read completes.
     */
    public static int workingCount;

    public enum OPTION {
        FERFAR, MOJNI, PROPERTY_CARD
    }

    public static OPTION selectedOption = CommonData.OPTION.FERFAR;
    public static final String appInterstitial = "ca-app-pub-0000000000000000/0000000000";
    public static boolean ferfarShown = false;

    public static boolean incorrectCaptchaValue = false;

    public static void setNotWorking(final DatabaseReference dbRef) {
        // With a local count of 24, the read still runs and a stored 24 becomes 25. After that,
        // further calls do nothing until setWorking resets the count.
        if (workingCount < 25) {
            dbRef.orderByChild("id")
                    .equalTo(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // The query only confirms that a record with id 1 exists, and the
                                // count is then read from the child keyed "1", so that record must
                                // be stored under that key.
                                int count = dataSnapshot.child("1")
                                        .child("count")
                                        .getValue(Integer.class);
                                // Pre-increment gives the stored value plus one to the local
                                // field, and the next line writes the same value to the database,
                                // so a stored 7 becomes 8 in both places.
                                workingCount = ++count;
                                dbRef.child("1").setValue(new WorkingCount(1, workingCount));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    public static void setWorking(DatabaseReference databaseReference) {
        // The database write is not awaited, so workingCount becomes 1 at once, whether or not the
        // write succeeds.
        if (workingCount >= 25) {
            databaseReference.child("1").setValue(new WorkingCount(1, 1));
            workingCount = 1;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network gives false rather than throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static int getAppVersion(Context context) {
        // Stays 0 when the package lookup fails, so callers get 0 instead of an exception.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //Don't break
        }
        return versionCode;
    }

    /**
     * Endpoint strings for the records site. Some are full URLs built from baseURL or referer;
     * others are paths that callers must join to a base themselves.
     */
    public final static class Maharashtra {

        public static final String host = "digitalsatbara.mahabhumi.gov.in";
        /**
         * The site's https origin. The JVM property aaplichwadi.site replaces it, and so moves every
         * URL below to another site, such as the records site's replacement.
         */
        private static final String site = System.getProperty("aaplichwadi.site", "https://" + host);
        public static final String baseURL = site + "/";
        public static final String origin = site;
        public static final String referer = origin + "/aaplichawdi";
        public static final String homeIndex = baseURL + "/aaplichawdi//Home/Index";
        public static final String captchaImage = referer + "/Home/GetCaptchaImage";
        /**
         * Unlike its neighbours, this path is not final, so it can be reassigned at run time.
         */
        public static String getFerfarDistricts = "/aaplichawdi/Home/GetDestrict/";
        public static final String getTalukas = "/aaplichawdi/Home/GetTahsil/";
        public static final String getVillages = "/aaplichawdi/Home/GetVillage/";

        public static final String eMojniDistricts = "/aaplichawdi/Home/eMojniDistrict/";
        public static final String eMojniTalukas = "/aaplichawdi/Home/eMojniTaluka/";
        public static final String eMojniVillages = "/aaplichawdi/Home/eMojniVillage/";
        public static final String eMojniList = baseURL + "/aaplichawdi//eMojni/MojniInfo/";
        public static final String mojniDownload = referer + "/eMojni/Download/";

        public static final String satbaraFerfar = baseURL + "/aaplichawdi//SatBara/SatBarainfo/";
        public static final String ferfarNotice = referer + "/VillageHome";
        /**
         * mno is the last parameter, so callers append its value directly, e.g.
         * ferfarStatusDetails + "123".
         */
        public static final String ferfarStatusDetails = referer + "/SatBara/showStatus?dcode=0&tcode=0&mno=";
        public static final String ferfarNoticeDetails = referer + "/SatBara/shownotice?dcode=0&tcode=0&mno=";

        public static final String propertyCardDistricts = baseURL + "/aaplichawdi/Home/GetPCDistrict/";
        public static final String propertyCardOffices = baseURL + "/aaplichawdi/Home/GetPCOffice/";
        public static final String propertyCardRegion = baseURL + "/aaplichawdi/Home/Getregion/";
        public static final String propertyCardVillages = baseURL + "/aaplichawdi/Home/GetPCVillage/";
        public static final String propertyCardList = baseURL + "/aaplichawdi//PropertyCard/PropertyCardinfo/";
        public static final String propertyCardDetails = referer + "/PropertyCard/shownotice?inwardno=";

        public static String region = "";
    }

    public final static String CONTENT_TYPE = "application/json;charset=UTF-8";
    public final static String USER_AGENT = "Mozilla/4.0";

    public static String AAPLI_CHAWADI_PREF = "AAPLI_CHAWADI_PREF";
}
