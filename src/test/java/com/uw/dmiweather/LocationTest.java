/*
 * Tests automatic city selection from the device location. Setup installs Play Services, grants
 * coarse location, turns automatic zipcode on, and stores city 1000. The two static helpers are
 * also used by AppActivityTest.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  @Before
  public void setUp() throws Exception
  {
    installPlayServices();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // The stored city 1000 is the value that must survive when no location is available.
    prefs.edit().putBoolean("app_automaticzipcode", true).putString("app_zipcode", "1000").putString("app_country", "DK").apply();
  }

  /**
   * Registering a package named com.google.android.gms is enough for the app to treat Play
   * Services as present.
   */
  static void installPlayServices()
  {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
  }

  /**
   * Sets a fresh last known location on the network provider and enables that provider, so a
   * lookup returns it at once.
   */
  static void locate(double latitude, double longitude)
  {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
  }

  @Test
  public void lastKnownLocationMakesTheNearestCityTheAppsCity() throws Exception
  {
    // The coordinates 56.15, 10.21 lie in Aarhus, so the app picks 8000. It then makes two
    // downloads, the long forecast and the 3–9 day table.
    locate(56.15, 10.21);
    AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    TestApp.until(() -> servlet.requests().size() == 2);
    assertEquals("mode=long&by=8000", servlet.requests().get(0));
    assertEquals("8000", prefs.getString("app_zipcode", ""));
    // The country of the located city is stored separately under locationcountry.
    assertEquals("DK", prefs.getString("locationcountry", ""));
  }

  @Test
  public void noLocationReportsLocationFailed() throws Exception
  {
    // With no last known location, the app shows the locationfailed alert, makes no download and
    // leaves the zipcode at 1000.
    AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    TestApp.until(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(activity.getString(R.string.locationfailed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    assertTrue(servlet.requests().isEmpty());
    assertEquals("1000", prefs.getString("app_zipcode", ""));
  }
}
