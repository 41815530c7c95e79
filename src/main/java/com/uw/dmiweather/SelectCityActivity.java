package com.uw.dmiweather;

import android.os.Bundle;

public class SelectCityActivity extends android.support.v7.app.AppCompatActivity
{
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    String str = getIntent().getStringExtra("currentcityid");
    boolean gps = getIntent().getBooleanExtra("findnearby", false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment selectCityFragment = new SelectCityFragment();
    Bundle fragArgs = new Bundle();
    fragArgs.putBoolean("managefavorites", false);
    fragArgs.putBoolean("favoritesonly", false);
    fragArgs.putBoolean("findnearby", gps);
    fragArgs.putString("currentcityid", str);
    selectCityFragment.setArguments(fragArgs);
    getFragmentManager().beginTransaction()
      .replace(16908290, selectCityFragment).commit();
  }
}
