/*
 * Runs WeatherUpdateJob and the receivers for boot and package replacement under Robolectric.
 * Before each test the app is set to zipcode 8000 in DK and a large widget with id 5 is placed for
 * 1000. runJob sets the network the connectivity shadow reports, starts the job and waits until it
 * calls jobFinished. The tests then read the reschedule flag, the files written and the server's
 * request log. The boot test checks that pending job 1 follows the updatefrequency preference.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  private final ShadowConnectivityManager network =
      shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

  @Rule
  public final TestApp.Servlet servlet = new TestApp.Servlet();

  @Before
  public void setUp() throws Exception
  {
    // apply() changes the in-memory preferences at once, so the job created later already sees
    // these values.
    prefs.edit().putString("app_zipcode", "8000").putString("app_country", "DK").apply();
    // Bound without an update broadcast, so widget 5's image file exists only if the job draws it.
    WidgetTest.place(false, WidgetProviderLarge.class, 5, "1000");
  }

  private ShadowJobService runJob(int networkType) throws Exception
  {
    // A negative type means no active network; any other value gives a connected NetworkInfo of
    // that type, such as TYPE_WIFI or TYPE_MOBILE.
    network.setActiveNetworkInfo(networkType < 0 ? null
        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    WeatherUpdateJob job = Robolectric.buildService(WeatherUpdateJob.class).create().get();
    // The job starts with null parameters; true means it goes on in the background and calls
    // jobFinished later, which the shadow records.
    assertTrue(job.onStartJob(null));
    ShadowJobService shadow = shadowOf(job);
    // Polls the shadow until jobFinished has been called, so the reschedule flag is final when it
    // is read.
    TestApp.until(shadow::getIsJobFinished);
    return shadow;
  }

  @Test
  public void jobUpdatesAppAndWidgets() throws Exception
  {
    // On wifi the job needs no reschedule, writes the app's and widget 5's image files and stores
    // a nonzero widget_lastupdated_5.
    assertFalse(runJob(ConnectivityManager.TYPE_WIFI).getIsRescheduleNeeded());
    assertTrue(new File(context.getFilesDir(), "byvejr_dag3_9.png").exists());
    assertTrue(new File(context.getFilesDir(), "widget_5_byvejr_dag3_9.png").exists());
    assertTrue(prefs.getLong("widget_lastupdated_5", 0) > 0);
  }

  @Test
  public void jobSkipsWithoutNetworkAndOnMobileDataWithWifiOnly() throws Exception
  {
    // With no network the job finishes at once and asks to be rescheduled.
    assertTrue(runJob(-1).getIsRescheduleNeeded());
    prefs.edit().putBoolean("wifionly", true).apply();
    // Mobile data with wifionly set also asks for a reschedule; the empty request log shows that
    // neither run made a download.
    assertTrue(runJob(ConnectivityManager.TYPE_MOBILE).getIsRescheduleNeeded());
    assertTrue(servlet.requests().isEmpty());
  }

  /** Delivers the broadcast as the system does, to the receivers the manifest registers for it. */
  private void deliver(Intent intent)
  {
    // Robolectric lists the receivers the manifest declares for this intent, and calling onReceive
    // directly runs them at once instead of through sendBroadcast.
    for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent))
      receiver.onReceive(context, intent);
  }

  @Test
  public void bootAndUpgradeScheduleTheJobByTheFrequency()
  {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // updatefrequency holds minutes as a string: 60 gives 60 * 60 * 1000 = 3,600,000 ms.
    prefs.edit().putString("updatefrequency", "60").apply();
    deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    JobInfo job = scheduler.getPendingJob(1);
    assertEquals(60 * 60 * 1000, job.getIntervalMillis());
    // The job carries the action updateall in its extras and targets WeatherUpdateJob.
    assertEquals("updateall", job.getExtras().getString("action"));
    assertEquals(WeatherUpdateJob.class.getName(), job.getService().getClassName());

    // All jobs are cancelled first, so a pending job after the replacement broadcast can only come
    // from its receiver.
    scheduler.cancelAll();
    deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.uw.dmiweather")));
    assertEquals(60 * 60 * 1000, scheduler.getPendingJob(1).getIntervalMillis());

    // A frequency of -1 leaves no job pending after boot.
    prefs.edit().putString("updatefrequency", "-1").apply();
    deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(scheduler.getAllPendingJobs().isEmpty());
  }
}
