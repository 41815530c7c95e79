package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (see README): the Play services app that the real
 * library talks to exists on no machine here. Only the status codes the app reads.
 */
public class ConnectionResult
{
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
}
