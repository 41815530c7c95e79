/*
 * Robolectric tests of AppActivity's first launch, its location setup, its forecast page and its
 * drawer links. Each test works against the app's default shared preferences and the servlet rule,
 * which answers the forecast downloads.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The same default preferences AppActivity reads, so values written here set up the app's state
   * before launch.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  @Test
  public void firstLaunchWithoutPlayServicesOpensSettingsOnceThenWelcomes() throws Exception
  {
    // With no Play Services package installed, the first launch shows a dialog and starts
    // AppConfigure for a result with request code 10.
    AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ShadowActivity.IntentForResult next = shadowOf(first).getNextStartedActivityForResult();
    assertEquals(AppConfigure.class.getName(), next.intent.getComponent().getClassName());
    assertEquals(10, next.requestCode);

    // A second launch shows the welcome text and starts nothing, so settings are opened
    // automatically only once.
    AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
    assertTrue(TestApp.page((WebView) second.findViewById(R.id.displayDoc)).contains(second.getString(R.string.app_welcome)));
    assertEquals(null, shadowOf(second).getNextStartedActivityForResult());
  }

  @Test
  public void firstLaunchWithPlayServicesAsksForLocation() throws Exception
  {
    // Installs a fake Play Services package and a last known location, so the first launch asks
    // for the coarse-location permission with request code 7.
    LocationTest.installPlayServices();
    LocationTest.locate(57.05, 9.92);
    String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};

    AppActivity granted = Robolectric.buildActivity(AppActivity.class).setup().get();
    WebView webView = granted.findViewById(R.id.displayDoc);
    assertTrue(TestApp.page(webView).contains("auto-setup"));
    assertEquals(7, shadowOf(granted).getLastRequestedPermission().requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    // Delivers the permission result by hand, because Robolectric does not call back after
    // grantPermissions.
    granted.onRequestPermissionsResult(7, permission, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(prefs.getBoolean("app_automaticzipcode", false));
    assertTrue(TestApp.page(webView).contains(granted.getString(R.string.updating)));
    TestApp.until(() -> TestApp.page(webView).contains(granted.getString(R.string.forecast_2day)));
    // The coordinates 57.05, 9.92 resolve to zipcode 9000 once the forecast has loaded.
    assertEquals("9000", prefs.getString("app_zipcode", ""));

    // Clearing the preferences makes the next launch count as a first launch again.
    prefs.edit().clear().apply();
    AppActivity refused = Robolectric.buildActivity(AppActivity.class).setup().get();
    // A denied permission sends the user to AppConfigure as a plain start, not for a result.
    refused.onRequestPermissionsResult(7, permission, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(AppConfigure.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void forecastPageAndDrawerLinks() throws Exception
  {
    // Writes blank 640×255 PNGs under the file names the forecast page reads, so the page renders
    // without any download.
    for (String name : new String[] {"byvejr_dag1.png", "byvejr_dag3_9.png"}) {
      OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
      Bitmap.createBitmap(640, 255, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    }
    TestApp.database();
    // A last-updated time of now keeps the launch from refreshing, so the page shows the stored
    // sunrise and sunset "08:37/15:38".
    prefs.edit().putString("app_zipcode", "8000").putString("app_country", "DK")
        .putLong("app_lastupdated", System.currentTimeMillis()).putString("app_sunrisesunset", "08:37/15:38").apply();
    ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
    AppActivity activity = controller.get();
    String forecast = TestApp.page((WebView) activity.findViewById(R.id.displayDoc));
    assertTrue(forecast.contains(activity.getString(R.string.sunrisesunset) + " 08:37/15:38"));
    assertTrue(forecast.contains(activity.getString(R.string.forecast_3to9day)));
    assertTrue(forecast.contains(activity.getString(R.string.lastupdated)));

    ListView drawer = activity.findViewById(R.id.left_drawer);
    assertEquals(10, drawer.getAdapter().getCount());
    Map<?, ?> settings = (Map<?, ?>) drawer.getAdapter().getItem(0);
    assertEquals(activity.getString(R.string.links_settings), settings.get("link"));
    assertEquals(String.valueOf(R.drawable.ic_settings_black), settings.get("icon"));
    assertEquals(String.valueOf(R.drawable.ic_language_black), ((Map<?, ?>) drawer.getAdapter().getItem(9)).get("icon"));

    // Drawer positions: 0 opens settings (request 10), 1 opens favorites, 3 opens the city page
    // and 7 opens the radar page.
    drawer.performItemClick(null, 0, 0);
    assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    drawer.performItemClick(null, 1, 1);
    ShadowActivity.IntentForResult favorites = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(SelectFavoritesActivity.class.getName(), favorites.intent.getComponent().getClassName());
    // The favorites picker receives the current zipcode as currentcityid.
    assertEquals("8000", favorites.intent.getStringExtra("currentcityid"));

    drawer.performItemClick(null, 3, 3);
    Intent city = shadowOf(activity).getNextStartedActivity();
    assertEquals("http://www.dmi.dk/vejr/til-lands/byvejr/by/vis/DK/8000/", city.getStringExtra("url"));
    // Feeds the drawer's intent to BrowserActivity to check that it loads exactly the url extra.
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, city).setup().get();
    WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(city.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
    shadowOf(browser).clickMenuItem(android.R.id.home);
    assertTrue(browser.isFinishing());
    drawer.performItemClick(null, 7, 7);
    assertEquals("http://www.dmi.dk/vejr/maalinger/radar-nedboer/", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

    // With internalbrowser off, links go out as ACTION_VIEW intents. Greenland's 04250 appears in
    // the URL as 3900, its glid in the city table.
    prefs.edit().putString("app_zipcode", "04250").putString("app_country", "GL").putBoolean("internalbrowser", false).apply();
    // Pausing and resuming makes the activity read the changed preferences before the next drawer
    // click.
    controller.pause().resume();
    drawer.performItemClick(null, 3, 3);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://www.dmi.dk/vejr/til-lands/byvejr/by/vis/GL/3900/", view.getDataString());
  }
}
