package com.uw.dmiweather;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class WidgetConfigure extends android.support.v7.app.AppCompatActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
{
  private WidgetSettingsFragment widgetFragment;

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    int widgetId = 0;
    try
    {
      setResult(0);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        widgetId = extras.getInt("appWidgetId", 0);
      }
      if (widgetId == 0) {
        finish();
      }
      int widgetType = WeatherUtils.getWidgetType(this, widgetId);
      this.widgetFragment = new WidgetSettingsFragment();
      Bundle localBundle = new Bundle();
      localBundle.putInt("widgettype", widgetType);
      localBundle.putInt("widgetid", widgetId);
      this.widgetFragment.setArguments(localBundle);
      getFragmentManager().beginTransaction().replace(16908290, this.widgetFragment).commit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    this.widgetFragment.onCreateOptionsMenu(paramMenu, getMenuInflater());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    return this.widgetFragment.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    this.widgetFragment.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
  }
}
