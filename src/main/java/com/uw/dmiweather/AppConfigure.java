/*
 * Hosts the app settings screen. It places a SettingsFragment as the whole content view and
 * forwards menu creation, menu selection and permission results to it, because the fragment holds
 * all the logic. The result stays cancelled unless the fragment reports a finished download.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class AppConfigure extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
  private SettingsFragment settingsFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      // Cancelled is the default result; SettingsFragment's receiver changes it to OK only when an
      // update ends with state 1.
      setResult(RESULT_CANCELED);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.settingsFragment = new SettingsFragment();
      getFragmentManager().beginTransaction().replace(android.R.id.content, this.settingsFragment).commit();
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.settingsFragment.onCreateOptionsMenu(menu, getMenuInflater());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return this.settingsFragment.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Forwarded because SettingsFragment requests the permission through this activity, so the
    // result is delivered here and not to the fragment.
    this.settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
