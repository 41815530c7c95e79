/*
 * Reschedules the weather update job only when the broadcast's data names this app's own package.
 * Other packages are ignored, and a missing data string only prints a stack trace.
 */
package com.uw.dmiweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpgradeReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
      try {
          if (intent.getDataString().equals("package:com.uw.dmiweather")) {
              WeatherUtils.scheduleUpdateJob(context);
          }
      }catch (Exception e) {
          e.printStackTrace();
      }
  }
}
