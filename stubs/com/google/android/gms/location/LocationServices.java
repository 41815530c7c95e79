package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play services' location API (see README): the fused last location is the newest
 * last known location of the framework's enabled location providers.
 */
public class LocationServices
{
  public static final Object API = new Object();
  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

  public static class FusedLocationProviderApi
  {
    /**
     * Newest framework last-known location, or null; the real API returns the fused location from
     * Play services.
     */
    public Location getLastLocation(GoogleApiClient client)
    {
      LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
      Location newest = null;
      for (String provider : manager.getProviders(true)) {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null && (newest == null || location.getTime() > newest.getTime()))
          newest = location;
      }
      return newest;
    }
  }
}
