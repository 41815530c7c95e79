/*
 * Tests the city picker's country tabs, its search, the result it returns, and its nearby mode
 * with distances. It also supplies the rows, search and click helpers used by FavoritesTest. rows
 * waits for a new cursor and lays the list out so that every row can be read as "tag|name".
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectCityTest
{
  /**
   * Countries the Europe tab must show. Every row on that tab must start with one of these codes.
   */
  private static final List<String> EUROPE = Arrays.asList("DK", "FO", "IS", "NO", "SE", "FI", "DE", "GB",
      "FR", "NL", "ES", "IT", "AT", "PL", "GR", "PT", "IE", "CH", "CZ", "RU");

  @Before
  public void installDatabase()
  {
    TestApp.database();
  }

  /** Each row as "tag|shown name", once the list has loaded anew after the action (null: first load). */
  static List<String> rows(Activity activity, Runnable action) throws Exception
  {
    ListView list = activity.findViewById(R.id.list);
    CursorAdapter adapter = (CursorAdapter) list.getAdapter();
    // Keeps the cursor from before the action, so the wait below ends only once a different cursor
    // has been loaded.
    Cursor before = action == null ? null : adapter.getCursor();
    if (action != null)
      action.run();
    TestApp.until(() -> adapter.getCursor() != before);
    list.measure(0, 0);
    // A 100000-pixel height makes the ListView create a child for every row, not only the ones
    // that would fit on screen.
    list.layout(0, 0, 480, 100000);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++)
      rows.add(list.getChildAt(i).getTag() + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText());
    return rows;
  }

  static List<String> search(Activity activity, String text) throws Exception
  {
    return rows(activity, () -> ((EditText) activity.findViewById(R.id.searchbox)).setText(text));
  }

  static void click(Activity activity, int position)
  {
    ListView list = activity.findViewById(R.id.list);
    // Passes the row's view, position and adapter id, as a real tap would.
    list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
  }

  @Test
  public void pickCityFromTabsAndSearch() throws Exception
  {
    Activity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
    List<String> denmark = rows(activity, null);
    // The default tab lists every DK and GL city.
    assertEquals(TestApp.count("SELECT count(*) FROM city WHERE country IN ('DK','GL')"), denmark.size());
    assertTrue(denmark.contains("DK/8000|Aarhus C"));
    assertTrue(denmark.contains("GL/04250|Nuuk"));
    ImageView flag = ((ListView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.item_icon);
    assertEquals(R.drawable.flag_denmark, shadowOf(flag.getDrawable()).getCreatedFromResId());

    List<String> europe = rows(activity, () -> ((RadioButton) activity.findViewById(R.id.country_eu)).setChecked(true));
    assertEquals(TestApp.count("SELECT count(*) FROM city WHERE country IN ('" + String.join("','", EUROPE) + "')"), europe.size());
    for (String row : europe)
      assertTrue(row, EUROPE.contains(row.substring(0, 2)));
    assertTrue(europe.contains("NO/01492|Oslo, Norge"));

    List<String> world = rows(activity, () -> ((RadioButton) activity.findViewById(R.id.country_world)).setChecked(true));
    assertEquals(TestApp.count("SELECT count(*) FROM city"), world.size());
    assertTrue(world.contains("US/72295|Los Angeles, California, USA"));
    assertTrue(world.contains("JP/47662|Tokyo, Japan"));
    // A search of only commas matches everything and gives the same rows as the world tab.
    assertEquals(world, search(activity, ",,"));

    assertEquals(Arrays.asList("DK/1000|København K, Danmark"), search(activity, "Copenhagen"));
    assertEquals(Arrays.asList("SE/02485|Stockholm, Sverige"), search(activity, "sverige"));
    assertEquals(Arrays.asList("US/74486|New York, New York, USA"), search(activity, "york"));
    // Each comma-separated term must match, so "york, norge" finds nothing.
    assertEquals(0, search(activity, "york, norge").size());
    assertEquals(Arrays.asList("US/72530|Chicago, Illinois, USA", "US/72202|Miami, Florida, USA"), search(activity, "i, usa"));

    // Position 1 is Miami, so the result carries 72202 and US, and the activity finishes.
    click(activity, 1);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("72202", result.getStringExtra("zipcode"));
    assertEquals("US", result.getStringExtra("country"));
  }

  @Test
  public void nearbyListsTheTwentyNearestWithDistances() throws Exception
  {
    // Nearby mode around 8000 hides the search box, titles the screen after Aarhus C, and lists 20
    // cities with their distances.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCityActivity.class)
        .putExtra("currentcityid", "8000").putExtra("findnearby", true);
    Activity activity = Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get();
    List<String> rows = rows(activity, null);
    assertEquals(20, rows.size());
    assertEquals("Byer nær Aarhus C", activity.getTitle().toString());
    assertEquals("DK/8000|Aarhus C (0 km)", rows.get(0));
    assertEquals(View.GONE, activity.findViewById(R.id.searchbox).getVisibility());
    int last = 0;
    for (String row : rows) {
      // Pulls the number out of the trailing "(N km)" so the loop can check that distances never
      // decrease.
      int km = Integer.parseInt(row.replaceAll(".*\\((\\d+) km\\)$", "$1"));
      assertTrue(row, km >= last);
      last = km;
    }
    // Ebeltoft lies 29 km off; the 20 nearest are all within 15 km
    assertTrue(last <= 15);
  }
}
