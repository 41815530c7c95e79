package com.uw.dmiweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver
{
  public void onReceive(Context paramContext, Intent paramIntent)
  {
      try
      {
          WeatherUtils.scheduleUpdateJob(paramContext);
      }
      catch (Exception localException)
      {
          localException.printStackTrace();
      }
  }
}
