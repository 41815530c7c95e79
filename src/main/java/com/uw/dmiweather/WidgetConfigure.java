/*
 * Hosts the settings screen for one widget. It reads the appWidgetId extra, looks up the widget's
 * type, and shows a WidgetSettingsFragment that receives both values as arguments. Menu creation,
 * menu selection and permission results are forwarded to that fragment. The result starts as
 * cancelled.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class WidgetConfigure extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
  private WidgetSettingsFragment widgetFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    int widgetId = 0;
    try
    {
      // Set first so that leaving the screen without completing reports cancelled to the caller.
      setResult(RESULT_CANCELED);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        widgetId = extras.getInt("appWidgetId", 0);
      }
      if (widgetId == 0) {
        // finish does not stop this method, so the fragment is still built, with widget id 0.
        finish();
      }
      int widgetType = WeatherUtils.getWidgetType(this, widgetId);
      this.widgetFragment = new WidgetSettingsFragment();
      Bundle args = new Bundle();
      args.putInt("widgettype", widgetType);
      args.putInt("widgetid", widgetId);
      this.widgetFragment.setArguments(args);
      getFragmentManager().beginTransaction().replace(android.R.id.content, this.widgetFragment).commit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.widgetFragment.onCreateOptionsMenu(menu, getMenuInflater());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return this.widgetFragment.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Needed because permission results are delivered to the activity, not to the fragment.
    this.widgetFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
