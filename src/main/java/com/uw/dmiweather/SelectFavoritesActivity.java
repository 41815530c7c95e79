package com.uw.dmiweather;

import android.os.Bundle;

public class SelectFavoritesActivity extends android.support.v7.app.AppCompatActivity
{
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    String curCity = getIntent().getStringExtra("currentcityid");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment f = new SelectCityFragment();
    Bundle args = new Bundle();
    args.putBoolean("managefavorites", false);
    args.putBoolean("favoritesonly", true);
    args.putString("currentcityid", curCity);
    f.setArguments(args);
    getFragmentManager().beginTransaction()
      .replace(16908290, f).commit();
  }
}
