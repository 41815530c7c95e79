package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.uw.dmiweather.geo.Bound;
import com.uw.dmiweather.geo.GeoPoint;
import com.uw.dmiweather.geo.SunCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CityProviderTest
{
  private static final Uri CITY = Uri.parse("content://com.uw.dmiweather.CityProvider/city");

  @Test
  public void queryRawQueryAndInsert()
  {
    TestApp.database();
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Cursor c = resolver.query(CITY, new String[] {"name", "countryname", "glid"}, "_id=?", new String[] {"04250"}, null);
    assertTrue(c.moveToFirst());
    assertEquals("Nuuk|Grønland|3900", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
    c.close();

    ContentValues values = new ContentValues();
    values.put("_id", "9999");
    values.put("name", "Testby");
    values.put("country", "DK");
    assertEquals("city/" + TestApp.count("SELECT max(rowid) + 1 FROM city"), resolver.insert(CITY, values).toString());
    assertEquals(1, TestApp.count("SELECT count(*) FROM city WHERE name = 'Testby'"));

    try {
      resolver.insert(Uri.parse("content://com.uw.dmiweather.CityProvider/rawcity"), values);
      throw new AssertionError("insert on rawcity");
    }
    catch (IllegalArgumentException expected) {
    }
  }

  /** Copenhagen at the 2024 summer solstice: sunrise 04:25, sunset 21:57 (almanac). */
  @Test
  public void sunriseAndSunsetMatchTheAlmanac()
  {
    Calendar day = new GregorianCalendar(TimeZone.getTimeZone("Europe/Copenhagen"));
    day.set(2024, Calendar.JUNE, 21);
    SunCalculator calculator = new SunCalculator(new GeoPoint(55.6761, 12.5683), "Europe/Copenhagen");
    assertEquals(4 * 60 + 25, minutes(calculator.getSunrise(Bound.BASE_CEILING, day)), 2);
    assertEquals(21 * 60 + 57, minutes(calculator.getSunset(Bound.BASE_CEILING, day)), 2);
  }

  private static int minutes(String time)
  {
    String[] parts = time.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }
}
