/*
 * Base screen of the weather app: a web view shows the forecast, welcome, setup or updating page,
 * and a side drawer and options menu lead to settings, favorites, refresh and outside links.
 * Subclasses supply readArguments. The preference key fields choose which stored zipcode, country
 * and update time apply, and a non-zero widgetId switches to single-widget behaviour. Location
 * choices come back through onActivityResult and the permission callback, are written to shared
 * preferences and start refreshData, which runs an UpdateTask. A local servicedone broadcast,
 * received only between onResume and onPause, shows an error dialog when needed and reloads the
 * page.
 */
package com.uw.dmiweather;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.uw.dmiweather.util.ActivityResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DrawerActivity extends AppCompatActivity
{
	private DrawerLayout                drawerLayout;
	private ActionBarDrawerToggle       drawerToggle;
    private ListView                    drawerList;

    private ServiceDoneReceiver serviceReceiver;
    /**
     * Gets the first look at every activity result and may consume it, so the handling below is
     * skipped. It is disposed and cleared in onDestroy.
     */
    private ActivityResultHandler resultHandler;

	private WebView             webView;
    private SimpleAdapter       drawerAdapter;
	private SharedPreferences           prefs;

	/**
	 * Cached copies of the stored location, read again in onCreate, onResume, onCreateOptionsMenu
	 * and after settings close. An empty zipcode means no location has been chosen yet, and
	 * country falls back to "DK".
	 */
	private String              zipcode;
	private String              country;
	/**
	 * 0 means the screen runs for the app. Any other value points the settings screen, the update
	 * request and the forecast page at that one widget.
	 */
	int                         widgetId      = 0;

    /**
     * Preference keys for the zipcode, country, automatic-location flag, rain model flag and last
     * update time. onCreate reads them straight after readArguments, so they must hold their
     * values by the time it returns.
     */
    String     zipKey;
    String     countryKey;
    String     autoZipKey;
    String     rainModelKey;
    String     lastUpdateKey;



 // ---------- Helper functions -------------------------------------------------------------------

    private String iconFor(String id)
    {
        // Only the three named ids get their own drawable, and every other id gets
        // ic_language_black. The resource id is returned as a decimal string, a form SimpleAdapter
        // accepts for an ImageView.
        int icon;
        switch (id) {
            case "links_settings": icon = R.drawable.ic_settings_black;
	            break;
	        case "links_favorites": icon = R.drawable.ic_star_rate_black;
 	            break;
	        case "links_update": icon = R.drawable.ic_cached_black;
	            break;
	        default: icon = R.drawable.ic_language_black;
	            break;
        }
       
        return Integer.toString(icon);
	}

    /**
     * Writes an icon and a label into each shared WeatherUtils.links map in place. The label is
     * looked up by using the entry's id as a string resource name, so each id needs a matching
     * string resource. With core set, the returned list is empty, which leaves the drawer without
     * entries while no zipcode is stored.
     */
    private List<HashMap<String,String>> buildLinks(boolean core) {
    	List<HashMap<String,String>> result = new ArrayList<>();
        for (HashMap<String,String> h : WeatherUtils.links) {
    	    h.put("icon", iconFor(h.get("id")));
        	int id = getResources().getIdentifier(h.get("id"), "string", getPackageName());
         	h.put("link", getResources().getString(id));
         	result.add(h);
        }
        if (core) return result.subList(0,0);
	    else return result;
	}


	abstract void readArguments(Bundle args);

	/**
	 * The drawer position is also the index into WeatherUtils.links. Entries 0 to 2 must therefore
	 * be settings, favorites and refresh, and later entries carry the url opened here.
	 */
	void selectDrawerItem(int position)
	{
	    drawerLayout.closeDrawer(drawerList);
	    
	    // ----- Open the settings page	    
	    if (position == 0) {
	       	openPreferences();
            return;
	    }
	    if (position == 1) {
	       	openFavorites();
            return;
	    }

	    // ----- Reload the page
	    if (position == 2) {
            refreshData();
            return;
	    }
	    
	    // ----- Open url in browser
	    
	    String url = WeatherUtils.links.get(position).get("url");
    	// Entry 3 gets the location appended to its base url: country DK with zipcode 8000 gives
    	// base + "DK/8000/". For country GL the zipcode is first turned into an id through
    	// getGlid.
    	if (position == 3) {
	        if ("GL".equals(country)) {
                String glid = WeatherUtils.getGlid(getContentResolver(),zipcode);
                url = url + country + "/" + glid + "/";
	        }
	        else
	        	url = url + country + "/" + zipcode + "/";
	    }
	    
	    Intent webIntent;
	    // The in-app BrowserActivity is used unless the internalbrowser preference is false. In
	    // that case the system handles a VIEW intent for the url.
	    if (prefs.getBoolean("internalbrowser", true)) {
           webIntent = new Intent(this, BrowserActivity.class);
	       webIntent.putExtra("url",url);
	    }
	    else
	        webIntent     = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    startActivity(webIntent);
	}

    void refreshData()
    {
	    // Shows the updating page at once, then runs the sync off the main thread. A widget screen
	    // asks to update only its own widget and passes that widget's type, while the app asks for
	    // updateapp. The periodic job is scheduled again on each refresh.
	    WeatherUtils.loadUpdatingPage(webView);

	    Bundle args = new Bundle();
	    String action;
	    if (widgetId != 0) {
		    args.putInt("widgetid",widgetId);
		    args.putInt("widgettype", WeatherUtils.getWidgetType(this, widgetId));
		    action = "updatesinglewidget";
	    }
	    else 
		    action = "updateapp";
	    args.putString("action",action);
        (new UpdateTask(this)).execute(args);

 	    // --- Schedule the updater job
	    WeatherUtils.scheduleUpdateJob(this);
	}

	/**
	 * Request code 10 is matched in onActivityResult, which then reads the location again. A
	 * widget gets its own configuration screen, keyed by appWidgetId.
	 */
	void openPreferences()
	{
		Intent startPreferences;
		if (widgetId != 0) {
		    startPreferences = new Intent(getApplicationContext(),WidgetConfigure.class);
		    startPreferences.putExtra("appWidgetId", widgetId);
		}
		else
		    startPreferences = new Intent(getApplicationContext(),AppConfigure.class);
		startActivityForResult(startPreferences, 10);
	}

	void openFavorites()
	{
		// Request code 11; the chosen city comes back in the zipcode and country extras.
		Intent startFavorites = new Intent(this, SelectFavoritesActivity.class);
		startFavorites.putExtra("currentcityid",zipcode);
		startActivityForResult(startFavorites, 11);
	}

	// ---------- Interface to the Android environment -----------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultHandler != null)
			if (resultHandler.handleActivityResult(requestCode, resultCode, data)) return;

		super.onActivityResult(requestCode, resultCode, data);

	    if (requestCode == 10) {
			// Rebuilds the menu, and with it the drawer list, through onCreateOptionsMenu.
			invalidateOptionsMenu();

	        // Settings may have changed or cleared the location. With no zipcode left, the welcome
	        // page replaces the forecast.
	        zipcode = prefs.getString(zipKey, "");
	        country = prefs.getString(countryKey, "DK");

            if ("".equals(zipcode)) 
            	 WeatherUtils.loadWelcomePage(webView);
	    }
	    else
	    	if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
	    		// Only a successful pick is applied, so cancelling favorites leaves the stored
	    		// location unchanged.
	    		zipcode = data.getStringExtra("zipcode");
	    		country = data.getStringExtra("country");
	    		   
	    		// --- Save new zipcode and city name
	    		SharedPreferences.Editor editor = prefs.edit();
	    		// A manual pick turns automatic location off. The rain model is switched off
	    		// for non-DK picks and left as it was for DK.
	    		editor.putBoolean(autoZipKey, false);
	    		if (!"DK".equals(country)) 
	    			editor.putBoolean(rainModelKey, false);
	    		editor.putString(zipKey, zipcode);
	    		editor.putString(countryKey, country);
	    		editor.apply();
	    		   
	    		// --- Update the weather data
	    		refreshData();
	    	}
	}

	@Override
	public void onBackPressed() 
	{
	    // Back closes an open drawer first and leaves the activity only when the drawer is closed.
	    if (drawerLayout.isDrawerOpen(drawerList)) 
	        drawerLayout.closeDrawer(drawerList);
	    else {
	        super.onBackPressed();
	    }
	}
   
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
 	{
		super.onCreate(savedInstanceState);
		// Any failure during setup is rethrown unchecked, so the activity fails instead of running
		// half built.
		try {
			// getExtras() is null when the intent carries no extras, so readArguments must accept
			// null.
			readArguments(getIntent().getExtras());
	        
	 	    // --- Get settings and other data
	        prefs           = PreferenceManager.getDefaultSharedPreferences(this);
	       
	        // --- Initialise application
	
	        setContentView(R.layout.drawer);
	        
	        // --- Configure the web view 
	        
	        webView = (WebView) findViewById(R.id.displayDoc);
			WebSettings webSettings = webView.getSettings();       
			// Overview mode with a wide viewport fits pages to the screen width. Pinch zoom works,
			// but the on-screen zoom buttons are hidden.
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDisplayZoomControls(false);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			
	        // --- Display toolbar
	        
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
	        
	        // --- Initialise variables
	        
	        zipcode     = prefs.getString(zipKey, "");
	        country     = prefs.getString(countryKey, "DK");
	        	        
	        // --- Get updated forecast if needed
			if ("".equals(zipcode)) {							// Auto setup if anything is missing
	            // Auto setup runs only for the app, never for a widget. The autosetup_performed
	            // flag is stored before any other step, so it runs once, and later starts with no
	            // zipcode show the welcome page.
	            if (widgetId == 0) {
		            if (prefs.getBoolean("autosetup_performed",false))
		                WeatherUtils.loadWelcomePage(webView);
	                else {
		   		         prefs.edit().putBoolean("autosetup_performed", true).apply();
				         // Without Play Services the user is sent straight to settings to pick a
				         // location.
				         if (!WeatherUtils.checkPlayServices(this, true))
				        	 openPreferences();
				         else {
			                 WeatherUtils.loadAutoSetupPage(webView);
					         // Request code 7 is answered in onRequestPermissionsResult, which on
					         // grant turns on automatic zipcode and refreshes. When the permission
					         // is already held, that happens here directly.
					         if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					             ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},7);
			          	     else {
			          	    	 prefs.edit().putBoolean("app_automaticzipcode", true).apply();
			          	    	 refreshData();
			          	     }
				         } 
	                }
	            }
	        }
	        else {											// Check if there is a need to update the forecast
	            long updatetime = prefs.getLong(lastUpdateKey,0);
	            // updatefrequency is stored as a string of minutes. The default "120" gives 60 *
	            // 1000 * 120 = 7,200,000 ms, so a forecast fetched more than two hours ago is
	            // refreshed. A missing last update time of 0 leads to a refresh.
	            int updateFrequency = 60 * 1000 * Integer.parseInt(prefs.getString("updatefrequency", "120"));
	            if ((updatetime + updateFrequency) < System.currentTimeMillis()) 
	                refreshData();
	        }
	        
 	        // --- Set up drawer layout
	        
	        drawerLayout = (DrawerLayout)  findViewById(R.id.drawer_layout);
	
	        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
	        drawerLayout.setDrawerListener(drawerToggle);
	
	        drawerList   = (ListView) findViewById(R.id.left_drawer);
	        
	        // The same adapter is rebuilt in onCreateOptionsMenu, which also runs after every
	        // invalidateOptionsMenu.
	        List<HashMap<String,String>> data = (zipcode.equals("")) ? buildLinks(true) : buildLinks(false);
	        drawerAdapter = new SimpleAdapter(this, data, R.layout.listitem, new String[] { "link", "icon" }, new int[] { R.id.item_name, R.id.item_icon });
	        
	        drawerList.setAdapter(drawerAdapter);
	        drawerList.setOnItemClickListener(new DrawerItemClickListener());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.mainmenu, menu);
        // Rebuilds the drawer list from the stored location and hides refresh and favorites while
        // no zipcode exists. drawerList must already have been set in onCreate.
        zipcode = prefs.getString(zipKey, "");
        country = prefs.getString(countryKey, "DK");
        List<HashMap<String,String>> data;

        if (zipcode.equals("")) {
        	menu.findItem(R.id.menu_refresh).setVisible(false);
        	menu.findItem(R.id.menu_favorites).setVisible(false);
            data = buildLinks(true);
        }
        else 
            data = buildLinks(false);

        drawerAdapter = new SimpleAdapter(this, data, R.layout.listitem, new String[] { "link", "icon" }, new int[] { R.id.item_name, R.id.item_icon });
        drawerList.setAdapter(drawerAdapter);

	    return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (resultHandler != null)
			resultHandler.dispose();
		resultHandler = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The toggle consumes taps on the home icon and opens or closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item))      return true;
		switch (item.getItemId()) {
			case R.id.menu_preferences:
				openPreferences();
	 			return true;
			case R.id.menu_favorites:
				openFavorites();
			    return true;
			case R.id.menu_refresh:
                refreshData();
	            return true;
			default: 
	            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	    // Undoes the registration made in onResume. Broadcasts sent while paused are missed, so
	    // onResume reloads the forecast page itself.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
	    super.onPostCreate(savedInstanceState);
	    // Brings the drawer indicator in line with the drawer state after any restore.
	    drawerToggle.syncState();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    if (requestCode == 7) {
	        // Only the first entry is checked, since code 7 requests a single permission. A
	        // denial, or empty arrays from a cancelled request, send the user to settings instead.
	        if (grantResults.length > 0 && permissions.length > 0 && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  	    	    prefs.edit().putBoolean("app_automaticzipcode", true).apply();
	    	    refreshData();
	        }
	        else
                openPreferences();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new receiver is registered on each resume and removed in onPause.
		serviceReceiver = new ServiceDoneReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter("com.uw.dmiweather.servicedone"));

        zipcode = prefs.getString(zipKey, "");
        country = prefs.getString(countryKey, "DK");

		// Reloads the forecast on each resume, so data fetched while paused is shown.
		if (!zipcode.equals(""))
		    WeatherUtils.loadForecastPage(webView, widgetId);
	}

 	// ---------- Local classes ----------------------------------------------------------------------

	public class DrawerItemClickListener implements AdapterView.OnItemClickListener 
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	        selectDrawerItem(position);
	    }
	}

	public class ServiceDoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    // States 2 and 3 add an error dialog. For every state, the menu and drawer are rebuilt
		    // and the page is chosen from the stored zipcode, since an update may have just set or
		    // left it empty.
		    if (intent.getAction().equals("com.uw.dmiweather.servicedone")) {
		    	if (intent.getExtras().getInt("state") == 2) // --- Download failed
		            WeatherUtils.buildAlertDialog(DrawerActivity.this, context.getResources().getString(R.string.error), 
		                	context.getResources().getString(R.string.downloadfailed)).show();
		    	if (intent.getExtras().getInt("state") == 3) // --- Location failed
		            WeatherUtils.buildAlertDialog(DrawerActivity.this, context.getResources().getString(R.string.error), 
		                	context.getResources().getString(R.string.locationfailed)).show();
		    	invalidateOptionsMenu();
                if ("".equals(prefs.getString(zipKey,"")))
                    WeatherUtils.loadWelcomePage(webView);
                else
		    	    WeatherUtils.loadForecastPage(webView, widgetId);
		    }
		}
	}
}
