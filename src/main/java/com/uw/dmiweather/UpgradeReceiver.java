package com.uw.dmiweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpgradeReceiver extends BroadcastReceiver
{
  public void onReceive(Context paramContext, Intent paramIntent)
  {
      try {
          if (paramIntent.getDataString().equals("package:com.uw.dmiweather")) {
              WeatherUtils.scheduleUpdateJob(paramContext);
          }
      }catch (Exception localException) {
          localException.printStackTrace();
      }
  }
}
