/*
 * Places widgets through the AppWidgetManager shadow and checks what the providers and
 * WidgetActivity make of them: the bitmap in each widget's image1 view, the server's requests, the
 * activity a tap starts, and the file removed on deletion. It also checks that refreshing from the
 * widget screen touches only its own widget. place is shared with the settings and job tests to
 * bind a widget and store its city, and bitmap waits until the widget's view holds a
 * BitmapDrawable.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  /**
   * The shadow keeps the bound widgets and, per id, the view built from the RemoteViews last sent
   * to it.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  /** Widget id bound by the host to the provider, for the Danish city, and updated if asked. */
  static void place(boolean update, Class<? extends WidgetProvider> provider, int id, String zipcode)
  {
    // The provider info holds only the provider component; the id is bound to it in the shadow,
    // not through a real host.
    Context context = RuntimeEnvironment.getApplication();
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(context, provider);
    shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info);
    // The country is always DK, and the zipcode is stored as given, even when empty.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("widget_zipcode_" + id, zipcode).putString("widget_country_" + id, "DK").apply();
    // The update broadcast targets the provider by component and names only this id.
    if (update)
      context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
          .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
  }

  private Bitmap bitmap(int id) throws Exception
  {
    // Both checks are needed: getViewFor is null until the provider has updated that id, and the
    // drawable can only be cast once it is a BitmapDrawable.
    TestApp.until(() -> widgets.getViewFor(id) != null
        && ((ImageView) widgets.getViewFor(id).findViewById(R.id.image1)).getDrawable() instanceof BitmapDrawable);
    return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.image1)).getDrawable()).getBitmap();
  }

  @Test
  public void widgetsDrawTheirForecastOpenTheirScreenAndLoseTheirFilesWhenDeleted() throws Exception
  {
    int normal = 1, large = 2;
    place(true, WidgetProvider.class, normal, "8000");
    place(true, WidgetProviderLarge.class, large, "1000");
    // The normal widget shows a 640 by 360 image, the size the server gives for mode=long.
    assertEquals(640, bitmap(normal).getWidth());
    assertEquals(360, bitmap(normal).getHeight());
    // The large widget's bitmap is 617 high, and it also fetched the days 3 to 9 table, as the
    // tabel=dag3_9&by=1000 request shows.
    assertEquals(617, bitmap(large).getHeight());
    assertTrue(servlet.requests().contains("tabel=dag3_9&by=1000"));

    // Tapping image1 starts WidgetActivity with the tapped widget's id.
    widgets.getViewFor(normal).findViewById(R.id.image1).performClick();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(WidgetActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(normal, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

    // The large widget's file name has the widget_<id>_ prefix, so deleting widget 2 must remove
    // exactly this file.
    File file = new File(context.getFilesDir(), "widget_" + large + "_byvejr_dag3_9.png");
    assertTrue(file.exists());
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .setComponent(new ComponentName(context, WidgetProviderLarge.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, large));
    // Polled, because the deletion broadcast is handled through the looper and may finish in the
    // background.
    TestApp.until(() -> !file.exists());
  }

  @Test
  public void widgetScreenRefreshesOnlyItsWidget() throws Exception
  {
    int mine = 1, other = 2;
    // Both widgets use the same provider and get no update broadcast, so neither is drawn until
    // the screen refreshes one.
    place(false, WidgetProvider.class, mine, "8000");
    place(false, WidgetProvider.class, other, "1000");

    Intent intent = new Intent(context, WidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mine);
    WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
    WebView webView = activity.findViewById(R.id.displayDoc);
    // The page contains the forecast_2day text once the screen has loaded its forecast.
    TestApp.until(() -> TestApp.page(webView).contains(activity.getString(R.string.forecast_2day)));
    assertEquals(360, bitmap(mine).getHeight());
    // The other widget keeps widget_lastupdated_2 at 0, the log holds exactly the two downloads
    // for 8000 in order, and the unprefixed byvejr_dag1.png is not written, so the widget screen
    // leaves the app's files alone.
    assertEquals(0, prefs.getLong("widget_lastupdated_" + other, 0));
    assertEquals("[mode=long&by=8000, tabel=dag3_9&by=8000]", servlet.requests().toString());
    assertFalse(new File(context.getFilesDir(), "byvejr_dag1.png").exists());
  }
}
