package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Play services' availability check (see README). Play services count as available
 * while the package com.google.android.gms is installed.
 */
public class GooglePlayServicesUtil
{
  public static int isGooglePlayServicesAvailable(Context context)
  {
    try {
      // Only checks that the package exists; the real check also covers version, enabled state and
      // signature.
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return ConnectionResult.SUCCESS;
    }
    catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
  {
    return new AlertDialog.Builder(activity)
      .setTitle("Google Play-tjenester")
      .setMessage("Google Play-tjenester findes ikke på enheden (fejl " + errorCode + ").")
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }
}
