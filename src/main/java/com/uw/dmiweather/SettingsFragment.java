/*
 * Drives the app-level settings screen. It loads the preference layout, renames its generic keys
 * to app_ keys, and reacts to changes by scheduling the update job, refreshing summaries or
 * starting a download. A download runs UpdateTask with action updateapp behind a progress dialog.
 * ServiceDoneReceiver, registered in onResume, closes the dialog and reports the outcome when the
 * servicedone broadcast arrives. Automatic location needs Play Services and coarse location
 * permission, and a picked city returns through onActivityResult with request code 11.
 */
package com.uw.dmiweather;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class SettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Non-null while a download is pending; startDownload reuses it and ServiceDoneReceiver
   * dismisses it and clears it.
   */
  private ProgressDialog progressDialog;
  private ServiceDoneReceiver serviceDoneReceiver;
  /**
   * Records that the update job has already been scheduled, so a later zipcode change does not
   * schedule it again.
   */
  private boolean zipcodeSet = false;

  private void startDownload()
  {
    // Only one dialog shows even if several downloads start before the first ends; the dialog is
    // indeterminate and can be cancelled.
    if (progressDialog == null)
      progressDialog = ProgressDialog.show(activity, getResources().getString(R.string.waittitle), getResources().getString(R.string.waitmessage), true, true);
    Bundle bundle = new Bundle();
    bundle.putString("action", "updateapp");
    new UpdateTask(activity).execute(bundle);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 11 is used both by the city preference click and by the nearby menu item.
    if ((requestCode == 11) && (resultCode == Activity.RESULT_OK))
    {
      ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
      activity.invalidateOptionsMenu();
      prefs.edit().putString("app_zipcode", data.getStringExtra("zipcode")).apply();
      prefs.edit().putString("app_country", data.getStringExtra("country")).apply();
      // The change is handled by a direct call. With automatic location now off, this refreshes
      // the summary and the rain-model box and then ends in startDownload.
      onSharedPreferenceChanged(prefs, "app_zipcode");
    }
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.settingsmenu, menu);
    // Nearby search is built around the stored zipcode, so its item stays hidden until one exists.
    if (prefs.getString("app_zipcode", "").equals(""))
      menu.findItem(R.id.menu_nearby).setVisible(false);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The nearby case falls out of the switch into the code below, which opens the city picker in
    // nearby mode.
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case android.R.id.home:
      activity.finish();
      return true;
    case R.id.menu_nearby:
    }
    Intent intent = new Intent();
    intent.setClass(activity, SelectCityActivity.class);
    intent.putExtra("currentcityid", prefs.getString("app_zipcode", ""));
    intent.putExtra("findnearby", true);
    startActivityForResult(intent, 11);
    return true;
  }

  public void onPause()
  {
    super.onPause();
    // This undoes the registrations made in onResume, so broadcasts and preference changes are
    // handled only while the screen is resumed.
    LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.serviceDoneReceiver);
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request code 7 is the one used when coarse location is requested in
    // onSharedPreferenceChanged.
    if (requestCode == 7)
    {
      // Only the first entry is checked because only one permission was requested. An empty
      // result, as from a cancelled request, unchecks the box.
      if ((grantResults.length > 0) && (permissions.length > 0) && (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        startDownload();
        return;
      }
      ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
    }
  }

  public void onResume()
  {
    super.onResume();
    // A new receiver is made on each resume; onPause unregisters the instance stored here.
    this.serviceDoneReceiver = new ServiceDoneReceiver();
    LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.serviceDoneReceiver, new IntentFilter("com.uw.dmiweather.servicedone"));
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    try
    {
      // Turning automatic location on falls through to startDownload only when Play Services and
      // the permission are both present. Otherwise the box is unchecked, or permission is
      // requested and the download starts from onRequestPermissionsResult. Turning it off does
      // nothing.
      if (key.equals("app_automaticzipcode"))
      {
        if (!sharedPreferences.getBoolean(key, false))
          return;
        if (!WeatherUtils.checkPlayServices(activity, true)) {
          ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
          return;
        }
        if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this.activity, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 7);
          return;
        }
      }
      else if (key.equals("app_zipcode"))
      {
        // A new zipcode schedules the job once and refreshes the summary and the rain-model box. A
        // download starts only when automatic location is off.
        String zipcode = sharedPreferences.getString(key, "");
        String country = sharedPreferences.getString("app_country", "");
        if ((!zipcode.equals("")) && (!this.zipcodeSet)) {
          WeatherUtils.scheduleUpdateJob(activity);
          this.zipcodeSet = true;
        }
        findPreference("app_zipcode").setSummary(getCityLabel(zipcode, country));
        CheckBoxPreference rainModelPreference = (CheckBoxPreference)findPreference("app_rainmodel");
        updateCheckbox(prefs, zipcode, rainModelPreference);
        if (sharedPreferences.getBoolean("app_automaticzipcode", false))
          return;
      }
      else if (!key.equals("app_rainmodel"))
      {
	  // Any key other than app_rainmodel ends here without a download. An update-frequency change
	  // refreshes its summary and reschedules the job.
	  if (key.equals("updatefrequency")) {
	    Preference pref = findPreference("updatefrequency");
	    String freq = sharedPreferences.getString(key, "");
	    pref.setSummary(WeatherUtils.lookupByKey(frequencyValues, frequencyLabels, freq));
	    if (!freq.equals("")) {
	      WeatherUtils.scheduleUpdateJob(activity);
	      // Marks the job as scheduled, so a following zipcode change does not schedule it again.
	      this.zipcodeSet = true;    
	    }
	  }
	  return;
      }
      // Reached for rain-model changes, for zipcode changes with automatic location off, and for
      // automatic location once Play Services and the permission are in place.
      startDownload();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    try
    {
      // The layout uses generic keys, which are renamed below to app_ keys so that this screen
      // reads and writes the app's own settings.
      addPreferencesFromResource(R.xml.appconfiguration);
      CheckBoxPreference automaticZipcodePreference = (CheckBoxPreference)findPreference("automaticzipcode");
      automaticZipcodePreference.setKey("app_automaticzipcode");
      // The stored on-state is shown only if Play Services are still available; otherwise the box
      // is shown unchecked.
      if ((prefs.getBoolean("app_automaticzipcode", false)) && (WeatherUtils.checkPlayServices(activity, true)))
        automaticZipcodePreference.setChecked(true);
      else {
        automaticZipcodePreference.setChecked(false);
      }
      Preference zipcodePreference = findPreference("zipcode");
      zipcodePreference.setKey("app_zipcode");
      // Ties the city preference's enabled state to the automatic-location box.
      zipcodePreference.setDependency("app_automaticzipcode");
      zipcodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference preference)
        {
          Intent intent = new Intent();
          intent.setClass(SettingsFragment.this.activity, SelectCityActivity.class);
          intent.putExtra("currentcityid", SettingsFragment.this.prefs.getString("app_zipcode", ""));
          // The picked city comes back to onActivityResult with request code 11.
          startActivityForResult(intent, 11);
          return true;
        }
      });
      String zipcode = prefs.getString("app_zipcode", "");
      String country = prefs.getString("app_country", "");
      if  (zipcode.equals(""))
        zipcodePreference.setSummary(getResources().getString(R.string.preference_zipcode_defaultsummary));
      else {
        String city = getCityLabel(zipcode, country);
        zipcodePreference.setSummary(city);
        // zipcodeSet starts true only when the stored zipcode resolves to a non-empty city label.
        // An unresolved zipcode still lets the first change schedule the job.
        if (!"".equals(city)) {
          this.zipcodeSet = true;
        }
      }
      CheckBoxPreference checkBoxPref = (CheckBoxPreference)findPreference("rainmodel");
      checkBoxPref.setKey("app_rainmodel");
      updateCheckbox(prefs, zipcode, checkBoxPref);
      Preference frequencyPref = findPreference("updatefrequency");
      String freq = prefs.getString("updatefrequency", "");
      // A missing frequency is stored as "120", so the summary and later reads agree on one value.
      if (freq.equals("")){
        freq = "120";
        prefs.edit().putString("updatefrequency", freq).apply();
      }
      frequencyPref.setSummary(WeatherUtils.lookupByKey(frequencyValues, frequencyLabels, freq));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Handles the servicedone broadcast. The state extra picks the outcome: 1 sets the activity
   * result to OK, 2 shows a download error, and 3 unchecks automatic location and shows a location
   * error.
   */
  public class ServiceDoneReceiver extends BroadcastReceiver
  {
    public ServiceDoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("com.uw.dmiweather.servicedone"))
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
          progressDialog = null;
        }
        if (intent.getExtras().getInt("state") == 1) {
          activity.setResult(Activity.RESULT_OK);
        }
        if (intent.getExtras().getInt("state") == 2) {
          WeatherUtils.buildAlertDialog(activity, context.getResources().getString(R.string.error), context.getResources().getString(R.string.downloadfailed)).show();
        }
        if (intent.getExtras().getInt("state") == 3) {
          ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
          WeatherUtils.buildAlertDialog(activity, context.getResources().getString(R.string.error), context.getResources().getString(R.string.locationfailed)).show();
        }
      }
    }
  }
}
