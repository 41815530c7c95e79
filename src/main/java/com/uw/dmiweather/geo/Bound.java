package com.uw.dmiweather.geo;

import java.math.BigDecimal;

/**
 * Holds a fixed reference value as a BigDecimal.
 */
public class Bound {

  private final BigDecimal value;
  public static final Bound HIGH_CEILING = new Bound(108d);
  public static final Bound MID_CEILING = new Bound(102d);
  public static final Bound LOW_CEILING = new Bound(96d);
  public static final Bound BASE_CEILING = new Bound(90.8333d);

  public Bound(double value) {
    // valueOf goes through Double.toString, so 90.8333 stays exactly 90.8333, unlike GeoPoint's
    // constructor.
    this.value = BigDecimal.valueOf(value);
  }

  public BigDecimal getValue() {
    return value;
  }
}
