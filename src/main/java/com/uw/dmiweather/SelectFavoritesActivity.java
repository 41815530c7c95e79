/*
 * Shows SelectCityFragment restricted to favourites, with favourite management off, and passes on
 * the current city id from the launching intent.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SelectFavoritesActivity extends AppCompatActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String curCity = getIntent().getStringExtra("currentcityid");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment f = new SelectCityFragment();
    Bundle args = new Bundle();
    args.putBoolean("managefavorites", false);
    // Differs from SelectCityActivity only by this flag and by not passing findnearby.
    args.putBoolean("favoritesonly", true);
    args.putString("currentcityid", curCity);
    f.setArguments(args);
    getFragmentManager().beginTransaction()
      .replace(android.R.id.content, f).commit();
  }
}
