/*
 * Drives the settings screens of the app and of one widget under Robolectric through their
 * preference lists. It checks what a chosen city, update frequency or automatic location leaves
 * behind in the shared preferences, the list summaries, the job scheduler, the activity result and
 * the files directory. The helpers position, preference and click find a preference by its key in
 * the android.R.id.list adapter. pick chains a click, the city picker's result and the wait on the
 * download's progress dialog. Downloads go to the local image server that the servlet rule runs
 * for each test, so its request log shows which downloads were made.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
  /**
   * The settings screens write to this store, as the later reads of app_zipcode and
   * widget_zipcode_7 show, so the tests can seed values here and read results back.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  /**
   * As a JUnit rule the server starts before each test and stops after it; the first test also
   * stops it partway to make one download fail.
   */
  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  /** The position of the preference with the key in the settings list. */
  private static int position(Activity activity, String key)
  {
    // Walks the adapter in order and returns the first index whose Preference key equals key; a
    // key that is not listed fails the test with the key as message instead of giving -1.
    ListAdapter list = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    for (int i = 0; i < list.getCount(); i++)
      if (key.equals(((Preference) list.getItem(i)).getKey()))
        return i;
    throw new AssertionError(key);
  }

  private static Preference preference(Activity activity, String key)
  {
    // Goes through position, so an unknown key fails the same way here.
    return (Preference) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(position(activity, key));
  }

  private static void click(Activity activity, String key)
  {
    // Taps the row through the ListView as a user would, with the position as both position and id
    // and no view, so the preference's own click handling runs.
    int i = position(activity, key);
    ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, i, i);
  }

  /** Picks the city in the city picker that the zipcode preference opens, and waits for the download. */
  static void pick(ActivityController<? extends Activity> settings, String key, String zipcode, String country)
      throws Exception
  {
    Activity activity = settings.get();
    click(activity, key);
    // getNextStartedActivity pops the oldest started intent, so any activity started earlier in
    // the test must already have been taken off, or this assert sees the wrong one.
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(SelectCityActivity.class.getName(), picker.getComponent().getClassName());
    // The result arrives between pause and resume, the order in which an activity gets a result
    // back from another one.
    settings.pause();
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("zipcode", zipcode).putExtra("country", country));
    settings.resume();
    // Handling the result opens a progress dialog titled waittitle for the download; waiting until
    // it closes covers both a finished and a failed download.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.waittitle), shadowOf(progress).getTitle());
    TestApp.until(() -> !progress.isShowing());
  }

  private static String error()
  {
    // Casts the newest dialog to AlertDialog, so this throws if the newest dialog is of another
    // kind.
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  @Test
  public void appSettingsBuildTheDatabasePickACityAndReportTheDownload() throws Exception
  {
    // setup() runs create, start and resume; the screen first shows the create_database_title
    // dialog while it builds the city database, and cities4.db must exist once that dialog closes.
    ActivityController<AppConfigure> settings = Robolectric.buildActivity(AppConfigure.class).setup();
    AppConfigure activity = settings.get();
    Dialog creating = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.create_database_title), shadowOf(creating).getTitle());
    TestApp.until(() -> !creating.isShowing());
    assertTrue(new File(context.getFilesDir(), "cities4.db").exists());
    // Set before the pick, so the download request carries eps=true and the checkbox reads as
    // checked afterwards.
    prefs.edit().putBoolean("app_rainmodel", true).apply();

    // Picking 8000 in DK stores the zipcode, shows the city name as summary, leaves automatic
    // zipcode unchecked and sets RESULT_OK; the logged query mode=long&by=8000&eps=true shows the
    // download asked for the rain model.
    pick(settings, "app_zipcode", "8000", "DK");
    assertEquals("8000", prefs.getString("app_zipcode", ""));
    assertEquals("Aarhus C, Danmark", preference(activity, "app_zipcode").getSummary());
    assertFalse(((CheckBoxPreference) preference(activity, "app_automaticzipcode")).isChecked());
    assertTrue(((CheckBoxPreference) preference(activity, "app_rainmodel")).isChecked());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(servlet.requests().contains("mode=long&by=8000&eps=true"));

    // With the server stopped the next download cannot connect, so this pick ends in the
    // downloadfailed alert; for this Japanese city the rain model preference also becomes
    // disabled.
    servlet.stop();
    pick(settings, "app_zipcode", "47662", "JP");
    assertEquals("Tokyo, Japan", preference(activity, "app_zipcode").getSummary());
    assertFalse(preference(activity, "app_rainmodel").isEnabled());
    assertEquals(activity.getString(R.string.downloadfailed), error());

    // The nearby menu item starts the picker with findnearby set and the current zipcode 47662
    // passed as currentcityid.
    shadowOf(activity).clickMenuItem(R.id.menu_nearby);
    Intent nearby = shadowOf(activity).getNextStartedActivity();
    assertTrue(nearby.getBooleanExtra("findnearby", false));
    assertEquals("47662", nearby.getStringExtra("currentcityid"));
  }

  @Test
  public void frequencyShowsItsLabelAndSchedulesTheJob() throws Exception
  {
    // With no stored frequency the summary is the label 2 timer.
    AppConfigure activity = Robolectric.buildActivity(AppConfigure.class).setup().get();
    assertEquals("2 timer", preference(activity, "updatefrequency").getSummary());
    click(activity, "updatefrequency");
    AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
    // Picks list entry 1; the main looper is then idled so the change listener and the dismissal
    // have run before the summary is read again.
    choices.getListView().performItemClick(null, 1, 1);
    choices.dismiss();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("1 time", preference(activity, "updatefrequency").getSummary());
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // 60 * 60 * 1000 is 3,600,000 ms, one hour, matching the label 1 time.
    assertEquals(60 * 60 * 1000, scheduler.getPendingJob(1).getIntervalMillis());
  }

  @Test
  public void automaticLocationWithoutAFixIsTurnedOffWithAnError() throws Exception
  {
    // Play services and coarse location are both in place before setup, so checking the box goes
    // on to the location lookup.
    LocationTest.installPlayServices();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    AppConfigure activity = Robolectric.buildActivity(AppConfigure.class).setup().get();
    CheckBoxPreference automatic = (CheckBoxPreference) preference(activity, "app_automaticzipcode");
    click(activity, "app_automaticzipcode");
    // The box is checked and the zipcode preference disabled at once, before the lookup has any
    // answer.
    assertTrue(automatic.isChecked());
    assertFalse(preference(activity, "app_zipcode").isEnabled());
    // No location provider has a last known location in this test, so the lookup fails, unchecks
    // the box again and shows locationfailed.
    TestApp.until(() -> !automatic.isChecked());
    assertEquals(activity.getString(R.string.locationfailed), error());
  }

  @Test
  public void widgetSettingsPickACityAndReturnTheWidgetId() throws Exception
  {
    // Binds widget id 7 to the large provider with an empty zipcode and no update broadcast.
    WidgetTest.place(false, WidgetProviderLarge.class, 7, "");
    Intent intent = new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    ActivityController<WidgetConfigure> settings = Robolectric.buildActivity(WidgetConfigure.class, intent).setup();
    // The wait lets the dialog that the configure screen shows at setup close before the pick.
    TestApp.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    // Widget keys carry the widget id as suffix, _7 here, matching the widget_zipcode_<id> keys
    // that WidgetTest.place writes.
    pick(settings, "widget_zipcode_7", "1000", "DK");
    assertEquals("1000", prefs.getString("widget_zipcode_7", ""));
    assertEquals("København K, Danmark", preference(settings.get(), "widget_zipcode_7").getSummary());
    // Unlike the Japanese city, a Danish one leaves the rain model enabled; the result must carry
    // RESULT_OK and id 7 for the host to add the widget, and the widget's own widget_7_ image file
    // is written.
    assertTrue(preference(settings.get(), "widget_rainmodel_7").isEnabled());
    assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
    assertEquals(7, shadowOf(settings.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(new File(context.getFilesDir(), "widget_7_byvejr_dag3_9.png").exists());
  }
}
