/*
 * Tests forecast downloads. Each refresh ends with a local broadcast on
 * com.uw.dmiweather.servicedone carrying a state, which setUp collects into states, so a test
 * waits on the list's size. The tests check the request strings the servlet saw, the saved images,
 * the last-updated time and the sunrise/sunset text.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  /**
   * One entry per finished refresh: 1 after a successful download, 2 after a failed one.
   */
  private final List<Integer> states = new ArrayList<>();

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  @Before
  public void setUp() throws Exception
  {
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        states.add(intent.getIntExtra("state", 0));
      }
    }, new IntentFilter("com.uw.dmiweather.servicedone"));
  }

  private AppActivity launch(String zipcode, String country, long lastUpdated)
  {
    prefs.edit().putString("app_zipcode", zipcode).putString("app_country", country).putLong("app_lastupdated", lastUpdated).apply();
    return Robolectric.buildActivity(AppActivity.class).setup().get();
  }

  /**
   * Turns "HH:MM" into minutes after midnight, for example "08:37" gives 517.
   */
  private static int minutes(String time)
  {
    String[] parts = time.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }

  /**
   * Decodes an image the refresh saved in the app's files directory.
   */
  private static Bitmap image(String name)
  {
    return BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath());
  }

  @Test
  public void refreshFromTheMenuDownloadsBothImagesAndShowsTheForecast() throws Exception
  {
    // With the rain model on, every request carries eps=true.
    prefs.edit().putBoolean("app_rainmodel", true).apply();
    // Updated one minute earlier counts as fresh, so the launch shows the welcome page and does
    // not download.
    long before = System.currentTimeMillis() - 60000;
    AppActivity activity = launch("8000", "DK", before);
    WebView webView = activity.findViewById(R.id.displayDoc);
    assertTrue(TestApp.page(webView).contains(activity.getString(R.string.app_welcome)));

    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    assertTrue(TestApp.page(webView).contains(activity.getString(R.string.updating)));
    TestApp.until(() -> states.size() == 1);
    assertEquals(1, (int) states.get(0));
    assertEquals("[mode=long&by=8000&eps=true, tabel=dag3_9&by=8000&eps=true]", servlet.requests().toString());
    // After the refresh, the 1–2 day image is 640×360 and the 3–9 day image is 255 high.
    assertEquals(640, image("byvejr_dag1.png").getWidth());
    assertEquals(360, image("byvejr_dag1.png").getHeight());
    assertEquals(255, image("byvejr_dag3_9.png").getHeight());
    assertTrue(prefs.getLong("app_lastupdated", 0) > before);
    // Sunrise and sunset in Aarhus (10.2° E) lie either side of its solar noon, about 12:19 CET.
    String sun = prefs.getString("app_sunrisesunset", "");
    int rise = minutes(sun.split("/")[0]), set = minutes(sun.split("/")[1]);
    int summerTime = TimeZone.getTimeZone("Europe/Copenhagen").inDaylightTime(new Date()) ? 60 : 0;
    assertTrue(sun, rise < set);
    // The midpoint must fall within 20 minutes of 12:19, plus 60 in summer time. For example,
    // 08:37/15:38 gives (517 + 938) / 2 = 727, which is 12:07.
    assertEquals(sun, 12 * 60 + 19 + summerTime, (rise + set) / 2, 20);
    String page = TestApp.page(webView);
    assertTrue(page.contains(activity.getString(R.string.sunrisesunset) + " " + sun));
    assertTrue(page.contains(activity.getString(R.string.forecast_3to9day)));
    assertTrue(page.contains("data:image/png;base64,"));
  }

  @Test
  public void greenlandAsksByItsGlidAndOtherCitiesByTheWorldImage() throws Exception
  {
    TestApp.database();
    AppActivity activity = launch("04250", "GL", System.currentTimeMillis());
    ListView drawer = activity.findViewById(R.id.left_drawer);
    // Drawer position 2 triggers a refresh. For a Greenland city the requests use by_gl with the
    // city's glid, 3900.
    drawer.performItemClick(null, 2, 2);
    TestApp.until(() -> states.size() == 1);
    assertEquals("[mode=long&by_gl=3900, tabel=dag3_9&by_gl=3900]", servlet.requests().toString());

    // a 4-character Greenland zipcode is a glid: the city's own id is stored for it
    prefs.edit().putString("app_zipcode", "3900").apply();
    drawer.performItemClick(null, 2, 2);
    TestApp.until(() -> states.size() == 2);
    assertEquals("04250", prefs.getString("app_zipcode", ""));

    // a stale forecast refreshes at launch
    servlet.requests().clear();
    // A last-updated time of 0 is stale, so the launch refreshes by itself. A JP city uses the
    // city= requests, whose 1–2 day image is 257 high.
    launch("47662", "JP", 0);
    TestApp.until(() -> states.size() == 3);
    assertEquals("[mode=dag1_2&city=47662, mode=dag3_9&city=47662]", servlet.requests().toString());
    assertEquals(257, image("byvejr_dag1.png").getHeight());
    assertEquals(255, image("byvejr_dag3_9.png").getHeight());
  }

  @Test
  public void failedDownloadShowsTheError() throws Exception
  {
    // With the servlet down, the refresh ends in state 2 with the downloadfailed alert, and
    // last-updated stays 0.
    servlet.stop();
    AppActivity activity = launch("8000", "DK", 0);
    TestApp.until(() -> states.size() == 1);
    assertEquals(2, (int) states.get(0));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.downloadfailed), shadowOf(dialog).getMessage().toString());
    assertEquals(0, prefs.getLong("app_lastupdated", -1));
  }
}
