package com.uw.dmiweather.geo;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;

/**
 * Sunrise and sunset at a point, as local "HH:mm" text in the given time zone. The Bound is the
 * sun's zenith angle in degrees at the event.
 */
public class SunCalculator {

  private final SolarEventCalculator calculator;

  public SunCalculator(GeoPoint point, String timeZone) {
    this.calculator = new SolarEventCalculator(
        new Location(point.getLatitude().doubleValue(), point.getLongitude().doubleValue()), timeZone);
  }

  public String getSunrise(Bound bound, Calendar date) {
    return calculator.computeSunriseTime(new Zenith(bound.getValue().doubleValue()), date);
  }

  public String getSunset(Bound bound, Calendar date) {
    return calculator.computeSunsetTime(new Zenith(bound.getValue().doubleValue()), date);
  }
}
