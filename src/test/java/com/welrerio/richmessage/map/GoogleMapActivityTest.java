package com.welrerio.richmessage.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;

import com.welrerio.host.GeocodeServer;
import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {

    @Test
    public void sendModeReturnsThePlaceUnderTheCamera() throws Exception {
        GeocodeServer geocoder = new GeocodeServer();
        System.setProperty("map.geocode.url", geocoder.url());
        try {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(31.25);
            here.setLongitude(121.5);
            shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(here);

            GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class)
                    .setup().get();
            // The user centres the map on where they are, then sends it
            Menu menu = shadowOf(activity).getOptionsMenu();
            menu.performIdentifierAction(R.id.btn_location, 0);
            for (int i = 0; i < 100 && !menu.performIdentifierAction(R.id.send_location, 0); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
            assertEquals("[Bund, Shanghai, https://maps.google.com/maps?ll=31.25,121.5"
                    + "&spn=0.00716,0.009645&oq=j&t=m&z=15&hl=en]",
                    shadowOf(activity).getResultIntent().getStringExtra("location"));
        } finally {
            System.clearProperty("map.geocode.url");
            geocoder.stop();
        }
    }
}
