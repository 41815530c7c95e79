/*
 * Supplies the app-wide preference keys that the shared DrawerActivity logic reads and writes,
 * rather than per-widget keys.
 */
package com.uw.dmiweather;

import android.os.Bundle;

public class AppActivity extends DrawerActivity
{
  @Override
  void readArguments(Bundle args) {
    this.autoZipKey = "app_automaticzipcode";
    this.zipKey = "app_zipcode";
    this.countryKey = "app_country";
    this.rainModelKey = "app_rainmodel";
    this.lastUpdateKey = "app_lastupdated";
  }
}
