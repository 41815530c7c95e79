/*
 * Large-widget variant of WidgetProvider. Deleting a widget removes the forecast images by the
 * same per-id names, and updates start UpdateTask with action updatelargewidgets.
 */
package com.uw.dmiweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

public class WidgetProviderLarge extends WidgetProvider
{
  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    super.onDeleted(context, appWidgetIds);
    for (int appWidgetId : appWidgetIds)
    {
      context.deleteFile("widget_" + appWidgetId + "_byvejr_dag1.png");
      context.deleteFile("widget_" + appWidgetId + "_byvejr_dag3_9.png");
    }
  }

  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    try
    {
      Bundle bundle = new Bundle();
      bundle.putString("action", "updatelargewidgets");
      // As in the small provider, UpdateTask receives only the action and not the given widget
      // ids.
      new UpdateTask(context).execute(bundle);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
