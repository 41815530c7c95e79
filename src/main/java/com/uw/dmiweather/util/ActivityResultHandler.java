/*
 * A hook for activity results that can be chained and disposed of.
 */
package com.uw.dmiweather.util;

import android.content.Intent;

/**
 * Takes activity results before DrawerActivity handles them. A handler that returns true claims
 * the result; dispose is called when the activity is destroyed.
 */
public interface ActivityResultHandler
{
  boolean handleActivityResult(int requestCode, int resultCode, Intent data);

  void dispose();
}
