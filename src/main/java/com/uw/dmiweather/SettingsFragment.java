package com.uw.dmiweather;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class SettingsFragment extends SettingsFragment2 implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ProgressDialog progressDialog;
  private ServiceDoneReceiver serviceDoneReceiver;
  private boolean zipcodeSet = false;

  private void startDownload()
  {
    if (progressDialog == null)
      progressDialog = ProgressDialog.show(activity, getResources().getString(R.string.waittitle), getResources().getString(R.string.waitmessage), true, true);
    Bundle bundle = new Bundle();
    bundle.putString("action", "updateapp");
    new UpdateTask(activity).execute(new Bundle[] { bundle });
  }

  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if ((paramInt1 == 11) && (paramInt2 == -1))
    {
      ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
      activity.invalidateOptionsMenu();
      prefs.edit().putString("app_zipcode", paramIntent.getStringExtra("zipcode")).apply();
      prefs.edit().putString("app_country", paramIntent.getStringExtra("country")).apply();
      onSharedPreferenceChanged(prefs, "app_zipcode");
    }
  }

  public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
  {
    paramMenuInflater.inflate(R.menu.settingsmenu, paramMenu);
    if (prefs.getString("app_zipcode", "").equals(""))
      paramMenu.findItem(R.id.menu_nearby).setVisible(false);
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    default:
      return super.onOptionsItemSelected(paramMenuItem);
    case 16908332:
      activity.finish();
      return true;
    case R.id.menu_nearby:
    }
    Intent localIntent = new Intent();
    localIntent.setClass(activity, SelectCityActivity.class);
    localIntent.putExtra("currentcityid", prefs.getString("app_zipcode", ""));
    localIntent.putExtra("findnearby", true);
    startActivityForResult(localIntent, 11);
    return true;
  }

  public void onPause()
  {
    super.onPause();
    android.support.v4.content.LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.serviceDoneReceiver);
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    if (paramInt == 7)
    {
      if ((paramArrayOfInt.length > 0) && (paramArrayOfString.length > 0) && ("android.permission.ACCESS_COARSE_LOCATION".equals(paramArrayOfString[0])) && (paramArrayOfInt[0] == 0))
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
    this.serviceDoneReceiver = new ServiceDoneReceiver();
    android.support.v4.content.LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.serviceDoneReceiver, new IntentFilter("com.uw.dmiweather.servicedone"));
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
    try
    {
      if (paramString.equals("app_automaticzipcode"))
      {
        if (!paramSharedPreferences.getBoolean(paramString, false))
          return;
        if (!WeatherUtils.checkPlayServices(activity, true)) {
          ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
          return;
        }
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.activity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
          android.support.v4.app.ActivityCompat.requestPermissions(this.activity, new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, 7);
          return;
        }
      }
      else if (paramString.equals("app_zipcode"))
      {
        String str1 = paramSharedPreferences.getString(paramString, "");
        String str2 = paramSharedPreferences.getString("app_country", "");
        if ((!str1.equals("")) && (!this.zipcodeSet)) {
          WeatherUtils.scheduleUpdateJob(activity);
          this.zipcodeSet = true;
        }
        findPreference("app_zipcode").setSummary(getCityLabel(str1, str2));
        CheckBoxPreference localCheckBoxPreference = (CheckBoxPreference)findPreference("app_rainmodel");
        updateCheckbox(prefs, str1, localCheckBoxPreference);
        if (paramSharedPreferences.getBoolean("app_automaticzipcode", false))
          return;
      }
      else if (!paramString.equals("app_rainmodel"))
      {
	  if (paramString.equals("updatefrequency")) {
	    Preference pref = findPreference("updatefrequency");
	    String freq = paramSharedPreferences.getString(paramString, "");
	    pref.setSummary(WeatherUtils.lookupByKey(frequencyValues, frequencyLabels, freq));
	    if (!freq.equals("")) {
	      WeatherUtils.scheduleUpdateJob(activity);
	      this.zipcodeSet = true;    
	    }
	  }
	  return;
      }
      startDownload();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    try
    {
      addPreferencesFromResource(R.xml.appconfiguration);
      CheckBoxPreference localCheckBoxPreference = (CheckBoxPreference)findPreference("automaticzipcode");
      localCheckBoxPreference.setKey("app_automaticzipcode");
      if ((prefs.getBoolean("app_automaticzipcode", false)) && (WeatherUtils.checkPlayServices(activity, true)))
        localCheckBoxPreference.setChecked(true);
      else {
        localCheckBoxPreference.setChecked(false);
      }
      Preference localPreference = findPreference("zipcode");
      localPreference.setKey("app_zipcode");
      localPreference.setDependency("app_automaticzipcode");
      localPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        public boolean onPreferenceClick(Preference paramPreference)
        {
          Intent localIntent = new Intent();
          localIntent.setClass(SettingsFragment.this.activity, SelectCityActivity.class);
          localIntent.putExtra("currentcityid", SettingsFragment.this.prefs.getString("app_zipcode", ""));
          startActivityForResult(localIntent, 11);
          return true;
        }
      });
      String str1 = prefs.getString("app_zipcode", "");
      String str2 = prefs.getString("app_country", "");
      if  (str1.equals(""))
        localPreference.setSummary(getResources().getString(R.string.preference_zipcode_defaultsummary));
      else {
        str2 = getCityLabel(str1, str2);
        localPreference.setSummary(str2);
        if (!"".equals(str2)) {
          this.zipcodeSet = true;
        }
      }
      CheckBoxPreference checkBoxPref = (CheckBoxPreference)findPreference("rainmodel");
      checkBoxPref.setKey("app_rainmodel");
      updateCheckbox(prefs, str1, checkBoxPref);
      Preference frequencyPref = findPreference("updatefrequency");
      String freq = prefs.getString("updatefrequency", "");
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

  public class ServiceDoneReceiver extends BroadcastReceiver
  {
    public ServiceDoneReceiver()
    {
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (paramIntent.getAction().equals("com.uw.dmiweather.servicedone"))
      {
        if (progressDialog != null)
        {
          progressDialog.dismiss();
          progressDialog = null;
        }
        if (paramIntent.getExtras().getInt("state") == 1) {
          activity.setResult(-1);
        }
        if (paramIntent.getExtras().getInt("state") == 2) {
          WeatherUtils.buildAlertDialog(activity, paramContext.getResources().getString(R.string.error), paramContext.getResources().getString(R.string.downloadfailed)).show();
        }
        if (paramIntent.getExtras().getInt("state") == 3) {
          ((CheckBoxPreference)findPreference("app_automaticzipcode")).setChecked(false);
          WeatherUtils.buildAlertDialog(activity, paramContext.getResources().getString(R.string.error), paramContext.getResources().getString(R.string.locationfailed)).show();
        }
      }
    }
  }
}
