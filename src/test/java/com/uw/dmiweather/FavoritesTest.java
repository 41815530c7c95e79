/*
 * Tests the favorites picker reached from AppActivity. They cover choosing a favorite, the
 * one-time alert when none are stored, and toggling favorites in ManageFavoritesActivity. Each
 * test starts from the city database, current city 8000 in DK, and a fresh last-updated time.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  @Before
  public void setUp() throws Exception
  {
    // A last-updated time of now stops AppActivity from refreshing on launch, so the only
    // downloads are the ones a test triggers.
    TestApp.database();
    prefs.edit().putString("app_zipcode", "8000").putString("app_country", "DK")
        .putLong("app_lastupdated", System.currentTimeMillis()).apply();
  }

  /**
   * Asserts that the picker was started with request code 11, then builds SelectFavoritesActivity
   * from that exact intent so it sees the same extras.
   */
  private static Activity favorites(Activity from) throws Exception
  {
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(11, started.requestCode);
    return Robolectric.buildActivity(SelectFavoritesActivity.class, started.intent).setup().get();
  }

  @Test
  public void pickFavoriteStoresTheCityAndRefreshes() throws Exception
  {
    prefs.edit().putStringSet("favorites", new HashSet<>(Arrays.asList("9000", "04250", "1000"))).apply();
    AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
    shadowOf(app).clickMenuItem(R.id.menu_favorites);
    Activity picker = favorites(app);

    List<String> rows = SelectCityTest.rows(picker, null);
    // The current city 8000 comes first, followed by the three stored favorites, even though it is
    // not in the set.
    assertEquals(Arrays.asList("DK/8000|Aarhus C, Danmark", "DK/9000|Aalborg, Danmark", "DK/1000|København K, Danmark",
        "GL/04250|Nuuk, Grønland"), rows);
    ListView list = picker.findViewById(R.id.list);
    // The current-city row and the favorite rows use different view types, 2 and 1.
    assertEquals(2, list.getAdapter().getItemViewType(0));
    assertEquals(1, list.getAdapter().getItemViewType(1));

    // Position 2 is København K, zipcode 1000.
    SelectCityTest.click(picker, 2);
    // Hands the picker's result back to AppActivity by hand, since Robolectric does not deliver
    // results between separately built activities.
    shadowOf(app).receiveResult(shadowOf(app).peekNextStartedActivity(), shadowOf(picker).getResultCode(),
        shadowOf(picker).getResultIntent());
    assertEquals("1000", prefs.getString("app_zipcode", ""));
    WebView webView = app.findViewById(R.id.displayDoc);
    assertTrue(TestApp.page(webView).contains(app.getString(R.string.updating)));
    TestApp.until(() -> TestApp.page(webView).contains(app.getString(R.string.forecast_2day)));
    // The refresh after a pick downloads the forecast for the new city, 1000.
    assertTrue(servlet.requests().contains("mode=long&by=1000"));
  }

  @Test
  public void noFavoritesAlertsOnce() throws Exception
  {
    // With no favorites stored, only the current city is listed and an alert explains why.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFavoritesActivity.class).putExtra("currentcityid", "8000");
    Activity picker = Robolectric.buildActivity(SelectFavoritesActivity.class, intent).setup().get();
    assertEquals(Arrays.asList("DK/8000|Aarhus C, Danmark"), SelectCityTest.rows(picker, null));
    AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(alert.isShowing());
    assertEquals(picker.getString(R.string.no_favorites), shadowOf(alert).getMessage().toString());
    alert.dismiss();

    assertEquals(0, SelectCityTest.search(picker, "xyz").size());
    // The search reloads the list but does not raise a second alert, so exactly one dialog has
    // been shown.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void manageFavoritesTogglesWithATap() throws Exception
  {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFavoritesActivity.class).putExtra("currentcityid", "8000");
    Activity picker = Robolectric.buildActivity(SelectFavoritesActivity.class, intent).setup().get();
    SelectCityTest.rows(picker, null);
    shadowOf(picker).clickMenuItem(R.id.menu_addfavorite);
    ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
    assertEquals(ManageFavoritesActivity.class.getName(), started.intent.getComponent().getClassName());

    Activity manage = Robolectric.buildActivity(ManageFavoritesActivity.class, started.intent).setup().get();
    // In management mode the favorites-only tab is hidden.
    assertEquals(View.GONE, manage.findViewById(R.id.country_favorites).getVisibility());
    List<String> rows = SelectCityTest.rows(manage, null);
    // Rows in management mode show the city name without the country, for example
    // "DK/9000|Aalborg".
    int aalborg = rows.indexOf("DK/9000|Aalborg");
    // Each tap toggles the city in the favorites set: this one adds 9000, the next removes it, and
    // the third adds it again.
    SelectCityTest.click(manage, aalborg);
    assertEquals(new HashSet<>(Arrays.asList("9000")), prefs.getStringSet("favorites", null));
    SelectCityTest.click(manage, aalborg);
    assertFalse(prefs.getStringSet("favorites", null).contains("9000"));
    SelectCityTest.click(manage, aalborg);

    // Even a cancelled result from the manager makes the picker reload, and the reload then lists
    // Aalborg.
    List<String> favorites = SelectCityTest.rows(picker,
        () -> shadowOf(picker).receiveResult(started.intent, Activity.RESULT_CANCELED, null));
    assertEquals(Arrays.asList("DK/8000|Aarhus C, Danmark", "DK/9000|Aalborg, Danmark"), favorites);
  }
}
