/*
 * Shows SelectCityFragment as the whole screen in plain city-picker mode, passing on the caller's
 * current city id and whether to search nearby. SettingsFragment starts it with request code 11
 * and reads zipcode and country extras from its result.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SelectCityActivity extends AppCompatActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String currentCityId = getIntent().getStringExtra("currentcityid");
    // Defaults to false, so nearby search is on only when the caller asks for it, as
    // SettingsFragment's nearby menu item does.
    boolean findNearby = getIntent().getBooleanExtra("findnearby", false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    SelectCityFragment selectCityFragment = new SelectCityFragment();
    Bundle fragArgs = new Bundle();
    fragArgs.putBoolean("managefavorites", false);
    fragArgs.putBoolean("favoritesonly", false);
    fragArgs.putBoolean("findnearby", findNearby);
    fragArgs.putString("currentcityid", currentCityId);
    selectCityFragment.setArguments(fragArgs);
    getFragmentManager().beginTransaction()
      .replace(android.R.id.content, selectCityFragment).commit();
  }
}
