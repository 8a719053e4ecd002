/*
 * Checks location handling in MainActivity using a Geocoder shadow that places every point in
 * Tajikistan. Once the fine-location permission is granted, a simulated GPS fix must store the
 * country and its code in preferences. A logged-in user's page starts must then carry them as
 * cookies, for the first three starts only. The other tests switch providers off and on through
 * the shadow location manager, check the dialogs that are shown, and check that the activity is
 * registered for GPS updates again.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Locale;

import tj.formula55.global.pref.SharedPref;

/**
 * Registering the shadow for the whole class means every Geocoder lookup, including the one in
 * GPSTrack.getAddress, gets this address.
 */
@Config(shadows = LocationTest.DushanbeGeocoder.class)
public class LocationTest extends AppCase {

    /** Every place is in Tajikistan. */
    @Implements(Geocoder.class)
    public static class DushanbeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Tajikistan");
            address.setCountryCode("TJ");
            return List.of(address);
        }
    }

    /**
     * Taken from the same system service that GPSTrack uses, so providers switched here are the
     * ones the app sees.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

    private MainActivity launchWithLocationAllowed() {
        MainActivity main = launch();
        // Launch must first have asked for fine location. The test then grants it and reports the
        // grant with request code 1, as the system would.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    @Test
    public void aFixSetsTheCountryCookiesOfALoggedInUserOnThreePageStarts() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = launchWithLocationAllowed();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.56);
        fix.setLongitude(68.77);
        // simulateLocation hands the fix to the registered listeners; settle then lets the
        // geocoding and the preference writes finish.
        locations.simulateLocation(fix);
        settle();
        assertEquals("Tajikistan", SharedPref.read("GPS_COUNTRY", null));
        assertEquals("TJ", SharedPref.read("GPS_COUNTRY_CODE", null));

        // 1 is the value registerUserId writes for a logged-in user.
        SharedPref.write("USER_LOGGED", 1);
        CookieSyncManager.createInstance(app); // a real WebView allows getInstance() once it exists
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();
        // Cookies are cleared before every start, so each assertion sees only what that start set.
        // Starts 1 to 3 must carry the country and code, and the fourth must carry the text null
        // for both.
        for (int start = 1; start <= 4; start++) {
            cookies.removeAllCookies(null);
            client.onPageStarted(webView(main), MIRROR_0, null);
            String expected = start <= 3 ? "country=Tajikistan; code=TJ" : "country=null; code=null";
            assertEquals(expected, cookies.getCookie(MIRROR_0));
        }
    }

    @Test
    public void gpsSwitchedOffAsksForSettingsAndSwitchedOnTracksAgain() {
        MainActivity main = launchWithLocationAllowed();
        // GPS switched off after launch must bring up a dialog whose positive button opens the
        // system location settings.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Локация отключена", shadowOf(alert).getTitle().toString());
        assertEquals("Позже", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settle();
        // The activity itself must be the LocationListener registered again for GPS.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(main));
    }

    @Test
    public void everyProviderOffWarnsUntilGpsIsOnAndTracks() {
        // Both providers are off before launch, so a warning must be showing that cannot be
        // cancelled, and it must close once GPS is switched on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = launchWithLocationAllowed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Для дальнейшего использования рекомендуется включить локацию.",
                shadowOf(warning).getMessage().toString());
        assertTrue(warning.isShowing());
        assertFalse(shadowOf(warning).isCancelable());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settle();
        assertFalse(warning.isShowing());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(main));
    }
}
