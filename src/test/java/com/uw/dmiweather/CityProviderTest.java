/*
 * Checks the city content provider: a query by id, an insert into the city table, and the refusal
 * of inserts through the rawcity URI.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityProviderTest
{
  private static final Uri CITY = Uri.parse("content://com.uw.dmiweather.CityProvider/city");

  @Test
  public void queryRawQueryAndInsert()
  {
    TestApp.database();
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // Reads glid next to name and country name. Nuuk, id 04250, carries glid 3900.
    Cursor c = resolver.query(CITY, new String[] {"name", "countryname", "glid"}, "_id=?", new String[] {"04250"}, null);
    assertTrue(c.moveToFirst());
    assertEquals("Nuuk|Grønland|3900", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
    c.close();

    ContentValues values = new ContentValues();
    values.put("_id", "9999");
    values.put("name", "Testby");
    values.put("country", "DK");
    // The expected value is computed before insert runs, so max(rowid) + 1 is the rowid the new
    // row will get, and the returned URI is "city/" followed by that number.
    assertEquals("city/" + TestApp.count("SELECT max(rowid) + 1 FROM city"), resolver.insert(CITY, values).toString());
    assertEquals(1, TestApp.count("SELECT count(*) FROM city WHERE name = 'Testby'"));

    try {
      // The rawcity URI must reject inserts with IllegalArgumentException. Reaching the next line
      // means it did not, and the test fails.
      resolver.insert(Uri.parse("content://com.uw.dmiweather.CityProvider/rawcity"), values);
      throw new AssertionError("insert on rawcity");
    }
    catch (IllegalArgumentException expected) {
    }
  }
}
