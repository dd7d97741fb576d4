/*
 * Robolectric tests of the home screen after full setup. They cover the zone list shown at start,
 * the option radios swapping zone lists and then taking the site's answer, and property card
 * regions on a second home. They also cover the maintenance banner and the stored working_count
 * record in the Firebase database. CommonData keeps selectedOption and workingCount as static
 * state, so tests see values left by earlier screens; waitFor, follow and storeCount come from the
 * Screens base.
 */
package com.calsanix.aaplichwadi;

import static com.calsanix.aaplichwadi.Screens.follow;
import static com.calsanix.aaplichwadi.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsanix.aaplichwadi.adapters.PropertyRegionAdapter;
import com.calsanix.aaplichwadi.fragment.SecondScreenPropertyCard;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends Screens {

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }


    @Test
    public void startShowsTheFerfarZonesOfTheResource() {
        HomeActivity home = home();
        ListView zones = home.findViewById(R.id.zone_list);
        // Six zones are listed as soon as setup returns, before anything is awaited, and the first
        // is Konkan with its seven districts as details.
        assertEquals(6, zones.getAdapter().getCount());
        View konkan = zones.getAdapter().getView(0, null, zones);
        assertEquals("कोकण", ((TextView) konkan.findViewById(R.id.zone_title)).getText().toString());
        assertEquals("(मुंबई शहर, मुंबई उपनगर, ठाणे, पालघर, रायगड, रत्नागिरी, सिंधुदुर्ग)",
                ((TextView) konkan.findViewById(R.id.zone_details)).getText().toString());
    }

    @Test
    public void radioShowsTheOptionsZonesAndRefreshesThemFromTheSite() {
        HomeActivity home = home();
        ListView zones = home.findViewById(R.id.zone_list);
        home.findViewById(R.id.radio_mojni).performClick();
        assertEquals(CommonData.OPTION.MOJNI, CommonData.selectedOption);
        // The adapter object itself is kept, and waitFor polls until the list holds a different
        // one, which only a later answer installs; that list also has six zones.
        ListAdapter mojniResource = zones.getAdapter();
        assertEquals(6, mojniResource.getCount());
        waitFor(() -> zones.getAdapter() != mojniResource);
        assertEquals(6, zones.getAdapter().getCount());

        home.findViewById(R.id.radio_ferfar).performClick();
        assertEquals(CommonData.OPTION.FERFAR, CommonData.selectedOption);
        // The same check for ferfar, where the refreshed first row must still carry Konkan's
        // district list.
        ListAdapter ferfarResource = zones.getAdapter();
        waitFor(() -> zones.getAdapter() != ferfarResource);
        View konkan = zones.getAdapter().getView(0, null, zones);
        assertEquals("(मुंबई शहर, मुंबई उपनगर, ठाणे, पालघर, रायगड, रत्नागिरी, सिंधुदुर्ग)",
                ((TextView) konkan.findViewById(R.id.zone_details)).getText().toString());
    }

    @Test
    public void aSecondHomeStillOpensPropertyCardRegions() {
        HomeActivity first = home();
        first.findViewById(R.id.radio_property_card).performClick();
        // Finishing the first home leaves behind the static option it set. The second home,
        // choosing the same radio, must still list regions and start the property card form from
        // one.
        first.finish();

        HomeActivity second = home();
        second.findViewById(R.id.radio_property_card).performClick();
        ListView regions = second.findViewById(R.id.zone_list);
        assertTrue(regions.getAdapter() instanceof PropertyRegionAdapter);
        regions.getAdapter().getView(0, null, regions).performClick();
        // The region click sends a request and the activity starts only in its callback, so the
        // test polls for it before calling follow.
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        follow(second, SecondScreenPropertyCard.class);
    }

    @Test
    public void aCountOf25ShowsTheMaintenanceBanner() {
        Screens.storeCount(25);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TextView banner = home.findViewById(R.id.not_working_text);
        waitFor(() -> banner.getText().toString().equals(home.getString(R.string.maintainance)));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Reading the stored 25 at start also sets CommonData.workingCount.
        assertEquals(25, CommonData.workingCount);

        // Each resume sweeps the banner anew with one animator, and none outlives the screen.
        int running = ValueAnimator.getCurrentAnimationsCount();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(running, ValueAnimator.getCurrentAnimationsCount());
        controller.pause().stop().destroy();
        // Destroying the screen must stop exactly one animator, so the count falls by one from its
        // value while the screen ran.
        assertEquals(running - 1, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void belowItTheBannerStaysHidden() {
        // With one below 25, the banner stays GONE once the count has been read, which waitFor
        // ensures before the check.
        Screens.storeCount(24);
        HomeActivity home = home();
        waitFor(() -> CommonData.workingCount == 24);
        assertEquals(View.GONE, home.findViewById(R.id.not_working_text).getVisibility());
    }

    /**
     * Trace: 23 plus one failure gives 24, and success at 24 leaves 24. Another failure gives 25,
     * and a further failure stays at 25. Success at 25 then resets both the stored and the
     * in-memory count to 1.
     */
    @Test
    public void failuresRaiseTheStoredCountAndSuccessResetsItOnlyAt25() {
        DatabaseReference counts = FirebaseDatabase.getInstance().getReference("working_count");
        Screens.storeCount(23);
        CommonData.setNotWorking(counts);
        waitFor(() -> storedCount() == 24);
        CommonData.setWorking(counts);
        assertEquals(24, storedCount());
        CommonData.setNotWorking(counts);
        waitFor(() -> storedCount() == 25);
        CommonData.setNotWorking(counts);
        // Nothing is awaited here, so idling lets any write of this failure run before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, storedCount());
        CommonData.setWorking(counts);
        // storedCount idles the looper itself, so the reset is read without waitFor.
        assertEquals(1, storedCount());
        assertEquals(1, CommonData.workingCount);
    }

    private static int storedCount() {
        int[] count = new int[1];
        // One read of working_count/1/count. The callback runs when the main looper idles below,
        // so count[0] holds the value on return, or 0 if no callback came.
        FirebaseDatabase.getInstance().getReference("working_count").child("1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                count[0] = dataSnapshot.child("count").getValue(Integer.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return count[0];
    }
}
