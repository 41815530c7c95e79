/*
 * Per-widget settings screen. It reads a widget id and type from the fragment arguments and
 * renames generic preferences from the XML resource to keys ending in that id. Preference edits
 * can request the location permission, schedule the update job or start a single-widget refresh
 * through UpdateTask. A refresh shows a progress dialog that stays until a local "servicedone"
 * broadcast arrives, and the receiver then sets the activity result or shows an error. The change
 * listener and the receiver are registered in onResume and removed in onPause, so edits made while
 * paused are not handled.
 */
package com.uw.dmiweather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Settings screen for a single widget
 */
public class WidgetSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Non-null while a refresh is pending. updateSingleWidget reuses it rather than stacking
	 * dialogs, and ServiceDoneReceiver dismisses it and sets it back to null.
	 */
	private ProgressDialog progressDialog;	
	private ServiceDoneReceiver serviceDoneReceiver;
	private int widgetId;
	private int widgetType;
	/**
	 * Set once the update job has been scheduled or a stored city already has a label, so that a
	 * later zipcode edit does not schedule the job again.
	 */
	private boolean zipcodeRequested = false;
	
	/**
	 * Sends the "updatesinglewidget" action with this widget's id and type to UpdateTask. The
	 * outcome comes back later as the servicedone broadcast.
	 */
	private void updateSingleWidget() {
		if(this.progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, getResources().getString(R.string.waittitle), getResources().getString(R.string.waitmessage), true, true);
		}
		Bundle b = new Bundle();
		b.putInt("widgetid", widgetId);
		b.putInt("widgettype", widgetType);
		b.putString("action", "updatesinglewidget");
		(new UpdateTask(activity)).execute(b);
	}
	
	/**
	 * Callback when the newly started activity returns the chosen city
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 comes from both the nearby menu item and the zipcode preference click.
		// Choosing a city by hand turns automatic location off before the new zipcode and country
		// are stored.
		if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("widget_automaticzipcode_" + widgetId);
			cbp.setChecked(false);
			activity.invalidateOptionsMenu();
			prefs.edit().putString("widget_zipcode_" + widgetId, data.getStringExtra("zipcode")).apply();
			prefs.edit().putString("widget_country_" + widgetId, data.getStringExtra("country")).apply();
			// The listener is registered only in onResume, so it may not be active when this
			// result arrives; the change is handled directly instead. Calling it after both writes
			// means the label is built with the new country.
			onSharedPreferenceChanged(prefs, "widget_zipcode_" + widgetId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to id 0 and type 0.
		Bundle b = getArguments();
		widgetType = b.getInt("widgettype", 0);
		this.widgetId = b.getInt("widgetid", 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settingsmenu, menu);
		// The nearby item is hidden until a zipcode is stored, because the nearby search is seeded
		// with the current city id.
		String zipcode =  prefs.getString("widget_zipcode_" + widgetId, "");
		if("".equals(zipcode)) {
			menu.findItem(R.id.menu_nearby).setVisible(false);
		}	
	}

	/**
	 * @param item MenuItem
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
			
			case android.R.id.home:
				activity.finish();
				return true;
			case R.id.menu_nearby:
				Intent nearbycityIntent = new Intent();
	    		nearbycityIntent.setClass(activity, SelectCityActivity.class);
	    		String zipcode =  prefs.getString("widget_zipcode_" + widgetId, "");
	    		nearbycityIntent.putExtra("currentcityid",zipcode);
	    		nearbycityIntent.putExtra("findnearby", true);
	    		// The chosen city comes back through onActivityResult with code 11.
	    		startActivityForResult(nearbycityIntent, 11);
	    		return true;
			default:
				return super.onOptionsItemSelected(item);
		  }

	}
	

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();		
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		// A new receiver is created on each resume, so the unregistered instance is discarded.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.serviceDoneReceiver);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  if (requestCode == 8) {
	    // Code 8 is the request made in onSharedPreferenceChanged. Only a granted coarse-location
	    // permission in the first slot starts the refresh; a denial or an empty, cancelled result
	    // unchecks automatic location.
	    if (grantResults.length > 0 && permissions.length > 0 && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    updateSingleWidget();
	    } else {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("widget_automaticzipcode_" + widgetId);
            cbp.setChecked(false);
        }
	  }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();		
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		this.serviceDoneReceiver = new ServiceDoneReceiver();
		LocalBroadcastManager.getInstance(activity).registerReceiver(this.serviceDoneReceiver,  new IntentFilter("com.uw.dmiweather.servicedone"));
	}
	
	/**
	 * Preference change listener
	 * @param sharedPreferences SharedPreferences
	 * @param key Key
	 */
	 @Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// indexOf(...) == 0 is a prefix test, because the stored keys end in "_" plus the
			// widget id.
			if(key.indexOf("widget_automaticzipcode") == 0) {
		    	boolean useAutomaticZipcode = sharedPreferences.getBoolean(key, false);
		    	// Turning automatic location off does nothing further, since none of the later key
		    	// tests match this key.
		    	if(useAutomaticZipcode) {
				    if(WeatherUtils.checkPlayServices(activity, true)) {	
						if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// The refresh continues in onRequestPermissionsResult once the user
							// answers.
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 8);
							return;
						}
				    	this.updateSingleWidget(); 
				    }
				    else {
				    	// Without Play Services the box is unchecked again. That writes false and
				    	// re-enters this listener, which then takes the no-op path.
				    	CheckBoxPreference cbp = (CheckBoxPreference) findPreference("widget_automaticzipcode_" + widgetId);
				    	cbp.setChecked(false);
				    	return;
				    }
		    	}
			}
	    
		    if(key.indexOf("widget_zipcode") == 0) {
		    	String zipcode = sharedPreferences.getString(key, "");
		    	String country = sharedPreferences.getString("widget_country_" + widgetId, "");
		    	// The update job is scheduled on the first non-empty zipcode only. An empty
		    	// zipcode still updates the summary and the rain-model checkbox.
		    	if(!zipcode.equals("") && !this.zipcodeRequested) {
		        	WeatherUtils.scheduleUpdateJob(activity);
			        this.zipcodeRequested = true;
		        }	    	
		    	findPreference(key).setSummary(getCityLabel(zipcode, country));
		        
		    	CheckBoxPreference cbp2 = (CheckBoxPreference) findPreference("widget_rainmodel_" + widgetId);
		    	this.updateCheckbox(prefs, zipcode, cbp2);        
		    	// When automatic location is on, no refresh is started from a zipcode change.
		    	if(sharedPreferences.getBoolean("widget_automaticzipcode_" + widgetId, false)) {
		    		return;
		    	}
		    	this.updateSingleWidget();
		    }
		    else if(key.indexOf("widget_rainmodel") == 0) {
		    	this.updateSingleWidget();
		    	return;
		    }
			else if(key.equals("updatefrequency")) {
				Preference p = findPreference("updatefrequency");
				String key_value = sharedPreferences.getString(key, "");
				p.setSummary(WeatherUtils.lookupByKey(this.frequencyValues, this.frequencyLabels, key_value));
				if(!key_value.equals("")) {					
					WeatherUtils.scheduleUpdateJob(activity);
					this.zipcodeRequested = true;
					return;
				}
			}
		} catch(Exception ex) {
			// Any failure, such as a null preference or a failed cast, is only printed, and the
			// screen stays open.
			ex.printStackTrace();
		}
	}
	
	/**
	 * @param v View
	 * @param savedInstanceState Bundle
	 */
	public void onViewCreated(View v, Bundle savedInstanceState) {			  
		try {
			// The resource defines generic keys ("automaticzipcode", "zipcode", "rainmodel").
			// These are renamed below, so later findPreference calls must use the widget-suffixed
			// keys.
			addPreferencesFromResource(R.xml.appconfiguration);
			
			// Automatic zipcode checkbox
			String automaticZipcodeKey = "widget_automaticzipcode_" + widgetId;
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("automaticzipcode");
			cbp.setKey(automaticZipcodeKey);
			boolean automaticZipcode = prefs.getBoolean(automaticZipcodeKey, false);
			// A stored true is shown only if Play Services are available. The listener is not
			// registered yet, so setChecked here starts no refresh.
			if(automaticZipcode && WeatherUtils.checkPlayServices(activity, true)) {
				cbp.setChecked(true);
			}
			else {
				cbp.setChecked(false);
			}
			
			// Zip code
			String zip_key = "widget_zipcode_" + widgetId;
			String country_key = "widget_country_" + widgetId;
			Preference zipcodePreference = findPreference("zipcode");
			zipcodePreference.setKey(zip_key);
			
			String zipcode = prefs.getString(zip_key, "");
			// The zipcode row's enabled state follows the automatic-location checkbox.
			zipcodePreference.setDependency(automaticZipcodeKey);
			zipcodePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    public boolean onPreferenceClick(Preference preference) {
			    	Intent zipcodeIntent = new Intent();
			    	zipcodeIntent.setClass(activity, SelectCityActivity.class);
			    	String zipcode =  prefs.getString("widget_zipcode_" + widgetId, "");
			    	zipcodeIntent.putExtra("currentcityid",zipcode);
		    		startActivityForResult(zipcodeIntent, 11);
		    		return true;
			    }
			});
		    
			String country = prefs.getString(country_key, "");
		    if(zipcode.equals("")) {
			    zipcodePreference.setSummary(getResources().getString(R.string.preference_zipcode_defaultsummary));
		    }
		    else {
		    	String city = getCityLabel(zipcode, country);
	    		zipcodePreference.setSummary(city);
	    		// A known city label counts as already scheduled, so picking the same kind of
	    		// value later will not schedule the job again.
	    		if(!"".equals(city)) {
	    			this.zipcodeRequested = true;
	    		}		    	
		    }
		    
		    // Rain model checkbox
		    String rainModelKey = "widget_rainmodel_" + widgetId;
		    CheckBoxPreference rainpreference = (CheckBoxPreference) findPreference("rainmodel");
		    rainpreference.setKey(rainModelKey);
		    this.updateCheckbox(prefs, zipcode, rainpreference);
		    
		    // Update frequency list
			Preference p = findPreference("updatefrequency");
			String key_value = prefs.getString("updatefrequency", "");
			if(key_value.equals("")) {
				// On first open the default "120" is written, so the summary lookup and later
				// scheduling have a value.
				key_value = "120";
				prefs.edit().putString("updatefrequency", key_value).apply();
			}
			p.setSummary(WeatherUtils.lookupByKey(this.frequencyValues, this.frequencyLabels, key_value));
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
    /**
     * Ends a refresh. State 1 returns RESULT_OK with the widget id, state 2 reports a download
     * failure and state 3 reports a location failure; states 2 and 3 set RESULT_CANCELED, and
     * state 3 also unchecks automatic location.
     */
    public class ServiceDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.uw.dmiweather.servicedone")) {
            	if(progressDialog != null) {
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            	// The broadcast is expected to carry extras with an int "state"; any other value
            	// only dismisses the dialog.
            	if(intent.getExtras().getInt("state") == 1) {
            		Intent resultValue = new Intent();
            		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            		activity.setResult(Activity.RESULT_OK, resultValue);
            	}
            	if(intent.getExtras().getInt("state") == 2) {
            		activity.setResult(Activity.RESULT_CANCELED);

            		AlertDialog alertDialog = WeatherUtils.buildAlertDialog(activity, context.getResources().getString(R.string.error), context.getResources().getString(R.string.downloadfailed)).create();
            		alertDialog.show();
            	}
            	if(intent.getExtras().getInt("state") == 3) {
            		activity.setResult(Activity.RESULT_CANCELED);
            		CheckBoxPreference cbp = (CheckBoxPreference) findPreference("widget_automaticzipcode_" + widgetId);
            		// This writes false to the preference, which the change listener ignores apart
            		// from that write.
            		cbp.setChecked(false);
            		AlertDialog alertDialog = WeatherUtils.buildAlertDialog(activity, context.getResources().getString(R.string.error), context.getResources().getString(R.string.locationfailed)).create();
            		alertDialog.show();
            	}
            }
        }
    }
}
