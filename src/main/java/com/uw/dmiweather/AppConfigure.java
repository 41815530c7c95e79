package com.uw.dmiweather;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class AppConfigure extends android.support.v7.app.AppCompatActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
{
  private SettingsFragment settingsFragment;

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    try
    {
      setResult(0);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.settingsFragment = new SettingsFragment();
      getFragmentManager().beginTransaction().replace(16908290, this.settingsFragment).commit();
      return;
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    this.settingsFragment.onCreateOptionsMenu(paramMenu, getMenuInflater());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    return this.settingsFragment.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    this.settingsFragment.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
  }
}
