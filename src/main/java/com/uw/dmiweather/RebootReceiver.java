/*
 * Reschedules the periodic weather update job on any broadcast it receives; scheduling errors are
 * printed and ignored.
 */
package com.uw.dmiweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
      try
      {
          WeatherUtils.scheduleUpdateJob(context);
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
  }
}
