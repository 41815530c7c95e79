package com.uw.dmiweather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class WidgetProvider extends AppWidgetProvider
{
  @Override
  public void onDeleted(Context paramContext, int[] paramArrayOfInt)
  {
    super.onDeleted(paramContext, paramArrayOfInt);
    for (int i : paramArrayOfInt)
    {
      paramContext.deleteFile("widget_" + i + "_byvejr_dag1.png");
      paramContext.deleteFile("widget_" + i + "_byvejr_dag3_9.png");
    }
  }

  public void onUpdate(Context paramContext, AppWidgetManager paramAppWidgetManager, int[] paramArrayOfInt)
  {
    try
    {
      Bundle localBundle = new Bundle();
      localBundle.putString("action", "updatewidgets");
      new UpdateTask(paramContext).execute(new Bundle[] { localBundle });
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
