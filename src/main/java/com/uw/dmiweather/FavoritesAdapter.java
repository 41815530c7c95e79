/*
 * Binds city rows from a cursor to list items showing a name, a country flag and, where the layout
 * has one, a favorite checkbox. The favorite city ids are kept in shared preferences under
 * "favorites". Each row needs the columns _id, name and country, plus state and countryname when
 * full names are on. Callers set the display options and distance results before rows bind. A
 * checkbox toggle writes the whole set back, and refreshFavorites reloads it after changes made
 * elsewhere.
 */
package com.uw.dmiweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesAdapter extends SimpleCursorAdapter 
{
    private LayoutInflater inflater;
    private SharedPreferences prefs;
	/**
	 * Working copy of the stored set, because the set that getStringSet returns must not be
	 * modified.
	 */
	private HashSet<String> favoriteIds;
    private boolean showSeparator  = false;
    private boolean showFullName   = false;
    private boolean showDistance   = false;
    private List<Map<String,Object>> distanceResults = null;
    private CompoundButton.OnCheckedChangeListener favoriteListener;

	public FavoritesAdapter(Context context)
	{
	    // No layout or column mappings are given, because newView and bindView do all inflating
	    // and binding. The cursor starts as null.
	    super(context, 0, null, new String[0], new int[0], 0);
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    prefs    = PreferenceManager.getDefaultSharedPreferences(context);
	    Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());
	    favoriteIds = new HashSet<>(favorites);
		favoriteListener = new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
				// The checkbox tag holds the row's city id. Each toggle writes the full set back
				// with apply.
				String cityId = (String) buttonView.getTag();
		        if (isChecked)
		            favoriteIds.add(cityId);
		        else
		            favoriteIds.remove(cityId);
		        prefs.edit().putStringSet("favorites", favoriteIds).apply();
		    }
	    };
	}
	
	public void refreshFavorites() 
	{
		Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());
	    favoriteIds = new HashSet<>(favorites);
		notifyDataSetChanged();
	}
		 
	public void setResults(List<Map<String,Object>> results)
	{
		// Each map needs "id", compared with the row's _id string, and "dist" as an Integer. The
		// list is kept as passed.
		distanceResults = results;
	}
	 		 
	public void setShowFullName(boolean show) 
	{
	    showFullName = show;
	}
	 		 
	public void setShowDistance(boolean show) 
	{
		showDistance = show;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
	    String id     = cursor.getString(cursor.getColumnIndex("_id"));
	    String name   = cursor.getString(cursor.getColumnIndex("name"));
	    String country = cursor.getString(cursor.getColumnIndex("country"));
	    
	    if (showFullName) {
	        String state   = cursor.getString(cursor.getColumnIndex("state"));
	        String countryName = cursor.getString(cursor.getColumnIndex("countryname"));
	        // US rows add the state before the country name, giving "name, state, countryname".
	        // Other countries get "name, countryname".
	        name = "US".equals(country) ? name + ", " + state : name;
	    	name += ", " + countryName;
	    }
	    
	    if (showDistance && (distanceResults != null)) {
	        for (Map<String,Object> d : distanceResults)
	            if (d.get("id").equals(id)) {
	                // dist is treated as metres and divided with integer division, so 12,750 shows
	                // as " (12 km)". Only the first matching id is used.
	                name += " (" + (Integer) d.get("dist") / 1000 + " km)";
	                break;
	            }
	    }
	    TextView nameTextView = (TextView) view.findViewById(R.id.item_name);
	    nameTextView.setText(name);
	    
	    CheckBox favoriteCheckbox = (CheckBox) view.findViewById(R.id.item_favorite);
	    if (favoriteCheckbox != null) {
	        favoriteCheckbox.setTag(id);
	        // The listener is detached before setChecked, so binding a reused row does not count
	        // as a user toggle and rewrite the stored favorites.
	        favoriteCheckbox.setOnCheckedChangeListener(null);
	        favoriteCheckbox.setChecked(favoriteIds.contains(id));
	        favoriteCheckbox.setOnCheckedChangeListener(favoriteListener);
	    }

	    ImageView flagImage = (ImageView) view.findViewById(R.id.item_icon);
	    int flagId = WeatherUtils.getFlagResource(country);
	    // A resource id of 0 means no flag is known for the country, and the image is left
	    // unchanged.
	    if (flagId != 0)
	       flagImage.setImageResource(flagId);
	    
	    // The row tag combines country and city id, for example "DK/123".
	    String key = country + "/" + id;
	    view.setTag(key);
	}
	 	 	 
	public void setShowSeparator(boolean show) 
	{
	    showSeparator = show;
	}
	      
	@Override
	public int getItemViewType(int pos) 
	{
	    // A separator layout is used only for row 0, and only while showSeparator is set.
	    return (showSeparator && (pos == 0)) ? 2 : 1;
	}

	@Override
	public int getViewTypeCount() 
	{
	    // Three types are declared, so the values 1 and 2 returned above both fall below the
	    // count, as adapters require.
	    return 3;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{   
	    // The layout is chosen from the cursor's current row, using the same rule as
	    // getItemViewType.
	    switch (getItemViewType(cursor.getPosition())) {
			case 2:  return inflater.inflate(R.layout.listitem_favorite_separator, parent, false);
			case 1: return inflater.inflate(R.layout.listitem_favorite, parent, false);
			default:  return inflater.inflate(R.layout.listitem, parent, false);
	    }
	}
}
