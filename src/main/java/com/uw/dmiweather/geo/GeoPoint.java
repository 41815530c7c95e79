package com.uw.dmiweather.geo;

import java.math.BigDecimal;

/**
 * GeoPoint: A point on the world map, given latitude and longitude
 * 
 */
public class GeoPoint {

  private BigDecimal latitude;
  private BigDecimal longitude;

  public GeoPoint(double latitude, double longitude) {
    // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
    // 0.1000000000000000055511151231257827...
    this.latitude = new BigDecimal(latitude);
    this.longitude = new BigDecimal(longitude);
  }

  public BigDecimal getLatitude() {
    return latitude;
  }

  public BigDecimal getLongitude() {
    return longitude;
  }
}
