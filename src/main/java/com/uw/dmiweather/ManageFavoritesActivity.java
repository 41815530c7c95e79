/*
 * Hosts SelectCityFragment in favorites-management mode, with the list not limited to favorites,
 * and shows an up arrow in the action bar.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ManageFavoritesActivity extends AppCompatActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment f = new SelectCityFragment();
    Bundle args = new Bundle();
    args.putBoolean("managefavorites", true);
    args.putBoolean("favoritesonly", false);
    f.setArguments(args);
    // Replacing into android.R.id.content lets the fragment fill the whole window without a layout
    // of its own.
    getFragmentManager().beginTransaction()
      .replace(android.R.id.content, f).commit();
  }
}
