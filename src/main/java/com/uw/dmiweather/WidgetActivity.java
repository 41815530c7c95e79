/*
 * Points DrawerActivity's preference keys at per-widget keys that end with the widget id from the
 * launch arguments, e.g. widget_zipcode_42 for widget 42.
 */
package com.uw.dmiweather;

import android.os.Bundle;

public class WidgetActivity extends DrawerActivity
{
  @Override
  void readArguments(Bundle args)
  {
    if (args != null)
      this.widgetId = args.getInt("appWidgetId", 0);
    // finish does not return from this method, so the keys below are still set, with the suffix 0.
    if (this.widgetId == 0)
      finish();
    this.autoZipKey = ("widget_automaticzipcode_" + this.widgetId);
    this.zipKey = ("widget_zipcode_" + this.widgetId);
    this.countryKey = ("widget_country_" + this.widgetId);
    this.rainModelKey = ("widget_rainmodel_" + this.widgetId);
    this.lastUpdateKey = ("widget_lastupdated_" + this.widgetId);
  }
}
