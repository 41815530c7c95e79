package com.uw.dmiweather;

import android.os.Bundle;

public class ManageFavoritesActivity extends android.support.v7.app.AppCompatActivity
{
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment f = new SelectCityFragment();
    Bundle args = new Bundle();
    args.putBoolean("managefavorites", true);
    args.putBoolean("favoritesonly", false);
    f.setArguments(args);
    getFragmentManager().beginTransaction()
      .replace(16908290, f).commit();
  }
}
