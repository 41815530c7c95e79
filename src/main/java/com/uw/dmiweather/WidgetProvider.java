/*
 * Handles the small widget. Deleting a widget removes the two forecast images stored under its id.
 * Every update request starts UpdateTask with action updatewidgets, and the ids it was given are
 * not passed on.
 */
package com.uw.dmiweather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class WidgetProvider extends AppWidgetProvider
{
  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    super.onDeleted(context, appWidgetIds);
    for (int appWidgetId : appWidgetIds)
    {
      // The file names contain the widget id, e.g. widget_7_byvejr_dag1.png for widget 7.
      context.deleteFile("widget_" + appWidgetId + "_byvejr_dag1.png");
      context.deleteFile("widget_" + appWidgetId + "_byvejr_dag3_9.png");
    }
  }

  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    try
    {
      Bundle bundle = new Bundle();
      bundle.putString("action", "updatewidgets");
      new UpdateTask(context).execute(bundle);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
