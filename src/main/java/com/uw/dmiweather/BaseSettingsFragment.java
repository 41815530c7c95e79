/*
 * A preference screen base that, in onCreate, caches the activity, its resources, content resolver
 * and default shared preferences, and loads the update-frequency label and value arrays. If the
 * city database is missing, onCreate also starts CreateDatabaseTask to build it off the main
 * thread. Subclasses use updateCheckbox to tie a checkbox to a country string. They use
 * getCityLabel to turn a city id into a display label through the CityProvider content URI. Both
 * helpers read fields set in onCreate, so they must be called only after it has run.
 */
package com.uw.dmiweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fields are filled in onCreate. CreateDatabaseTask and getCityLabel depend on them, so neither
 * works before it.
 */
public class BaseSettingsFragment extends PreferenceFragment 
{
    public  Activity          activity;
    public  SharedPreferences prefs;
    /**
     * Labels and values come from two separate array resources, both read in onCreate.
     */
    public  String[]          frequencyLabels;
    public  String[]          frequencyValues;
    public  ContentResolver    contentResolver;
    public  Resources         resources;

  	/**
  	 * Rebuilds the city database off the main thread. The dialog is indeterminate and cannot be
  	 * cancelled, so the screen stays blocked until replaceDatabase returns.
  	 */
  	public class CreateDatabaseTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set in onPreExecute and dismissed in onPostExecute, both of which AsyncTask runs on the
		 * main thread, so the background step never touches it.
		 */
		private ProgressDialog progressDialog;
	
		@Override
		protected Void doInBackground(Void... unused) 
		{
			// Uses the activity field, so the task must be started after onCreate has filled it.
			CityProvider.CityDatabaseHelper cityDatabase = new CityProvider.CityDatabaseHelper(activity);
			cityDatabase.replaceDatabase();
			return null;
		}
	
		@Override
		protected void onPreExecute() 
		{
			progressDialog = ProgressDialog.show(activity, resources.getString(R.string.create_database_title),
								resources.getString(R.string.create_database_message), true, false);
		}
	
		@Override
		protected void onPostExecute(Void unused) 
		{
		    progressDialog.dismiss();
		}
	}

	protected void updateCheckbox(SharedPreferences prefs, String countries, CheckBoxPreference checkbox)
	{
		// The checkbox is usable only when countries is exactly four characters long. Otherwise it
		// is unchecked and disabled. When enabled, its state comes from the preference stored
		// under its own key.
		if (countries.length() != 4) 
		{
			checkbox.setChecked(false);
			checkbox.setEnabled(false);
		}
		else 
		{
			checkbox.setEnabled(true);
			// A key that was never stored reads as false, so a newly enabled checkbox starts
			// unchecked.
			checkbox.setChecked(prefs.getBoolean(checkbox.getKey(), false));
		}
	}
		
    /**
     * Returns "name, countryname", or "" when no row matches or the query throws. An empty
     * countryId matches on the id alone.
     */
    public String getCityLabel(String cityId, String countryId) 
    {
        String name = "";
        try
        {
	        // The two branches differ only in the selection. The ids go in as selection arguments
	        // rather than being spliced into the SQL text.
	        Cursor cityCursor = "".equals(countryId) ?
	        		contentResolver.query(Uri.parse("content://com.uw.dmiweather.CityProvider/city"), 
	        				new String[]{"name","countryname"}, 
	        				"_id=?", new String[]{cityId}, null):
	           	contentResolver.query(Uri.parse("content://com.uw.dmiweather.CityProvider/city"), 
	            			new String[]{"name","countryname"}, 
	                       	"_id=? AND country=?", 
	                       	new String[]{cityId, countryId}, null);
	        // Only the first matching row is used. For a match such as name "Nuuk" and country
	        // name "Grønland", the label becomes "Nuuk, Grønland".
	        if (cityCursor.moveToFirst())
	        	name = cityCursor.getString(0) + ", " + cityCursor.getString(1);
	        cityCursor.close();
        }
        catch (Exception e) {}

        return name;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    resources       = getResources();
	    activity        = getActivity();
        // Taken from the activity rather than the fragment, so every query in getCityLabel goes
        // through the hosting activity's resolver.
        contentResolver = activity.getContentResolver();
        prefs           = PreferenceManager.getDefaultSharedPreferences(activity);
        
        // --- Initialize frequency arrays

        frequencyLabels = getResources().getStringArray(R.array.updatefrequencies);
        frequencyValues = getResources().getStringArray(R.array.updatefrequenciesvalues);

        // --- Make sure that the city database exists
	     
	    CityProvider.CityDatabaseHelper db = new CityProvider.CityDatabaseHelper(activity);
	    // The database is built only when it does not exist yet.
	    if (!db.databaseExists()) {
			// Started from the main thread during onCreate, so the blocking dialog appears as the
			// settings screen opens.
			new CreateDatabaseTask().execute();
	    }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.preferences,container,false);
    }
}
