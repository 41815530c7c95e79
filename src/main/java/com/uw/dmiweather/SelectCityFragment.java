/*
 * Lets the user pick a city from a content provider: browsing by region, searching by name and
 * country, listing favorites, or listing cities near the current one. onCreate reads the mode
 * flags from the fragment arguments. onViewCreated wires the search box and region radio buttons
 * to the shared loaderArgs bundle and restarts loader 0 whenever either changes. onCreateLoader
 * turns the mode, region and query into a bound SQL selection and an ORDER BY for a CursorLoader,
 * and the finished cursor is swapped into the adapter. Tapping a row either toggles its favorite
 * checkbox or returns the country and zipcode to the calling activity.
 */
package com.uw.dmiweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectCityFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	/**
	 * Country codes matched for the "EU" region; each one becomes a bound "country=?" term joined
	 * with OR.
	 */
	private static final String[] EUROPE_COUNTRY_CODES = {"AL", "AD", "AM", "AT", "BY", "BE", "BA", "BG", "CH",
		"CY", "CZ", "DE", "DK", "EE", "ES", "FO", "FI", "FR", "GB", "GE", "GI", "GR", "HU", "HR", "IE", "IS", "IT",
		"LT", "LU", "LV", "MC", "MK", "MT", "NO", "NL", "PL", "PT", "RO", "RU", "SI", "SK", "SM", "TR", "UA", "VA",
		"LI", "MD", "RS", "SE", "IM", "ME"};
	private Activity activity;
	private FavoritesAdapter adapter;
	private SharedPreferences preferences;
	private Bundle loaderArgs;
	/**
	 * Mode flags, set once from the fragment arguments; findNearby is only checked when
	 * favoritesOnly is false in onViewCreated, but it takes precedence in onCreateLoader.
	 */
	private boolean favoritesOnly = false, manageFavorites = false, findNearby = false;
	/**
	 * An empty string means no current city, which removes its top-ranked entry and the separator
	 * in favorites mode.
	 */
	private String currentCityId = "";
	/**
	 * The loader restarts on every keystroke, so this flag keeps the no-favorites dialog from
	 * showing more than once per fragment instance.
	 */
	private boolean emptyFavoritesAlerted = false;

	/**
	 * Shows the new cursor, then warns once if favorites mode was requested while the stored
	 * favorite set is empty.
	 */
	public void onLoadResult(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		HashSet<String> favorites = new HashSet<String>(preferences.getStringSet("favorites", new HashSet<String>()));
		if (favoritesOnly && !emptyFavoritesAlerted && favorites.size() == 0) {
			//User has tried to select a favorite when no favorite exist
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getResources().getString(R.string.title_favorites));
			builder.setMessage(getResources().getString(R.string.no_favorites ))
			.setCancelable(false)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			emptyFavoritesAlerted = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 12 is the one used when opening the favorites manager; favorites may have
		// changed there, so the query and the adapter's favorite marks are both reloaded.
		switch (requestCode) {
		case 12:
			getLoaderManager().restartLoader(0, loaderArgs, this);
			adapter.refreshFavorites();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = getActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Created empty here and filled in onViewCreated; every restartLoader call passes this
		// same bundle, so region and query persist across changes.
		loaderArgs = new Bundle();
		Bundle args = getArguments();
		if (args != null) {
			favoritesOnly = args.getBoolean("favoritesonly", false);
			currentCityId = args.getString("currentcityid", "");
			manageFavorites = args.getBoolean("managefavorites", false);
			findNearby = args.getBoolean("findnearby", false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { "_id", "name", "state", "country", "countryname"};
		Uri uri = Uri.parse("content://com.uw.dmiweather.CityProvider/city");
		String query = args.getString("query");
		String filter = "", order = "";
		ArrayList<String> params = new ArrayList<String>();
		HashSet<String> favorites = new HashSet<String>(preferences.getStringSet("favorites", new HashSet<String>()));
		String country = args.getString("country");

		adapter.setShowDistance(false);
		List<Map<String, Object>> nearbyCities;
		// For nearby cities, each id gets one OR term, and the ORDER BY is a CASE that maps each
		// id to its distance, so rows sort nearest first.
		if (findNearby) {
			//Special case of find nearby cities
			nearbyCities = WeatherUtils.getNearbyCities(activity, currentCityId, 20);
			for (Map<String, Object> city : nearbyCities)
				if (city.get("id").equals(currentCityId)) {
					// The title uses the name of the entry whose id equals the current city.
					activity.setTitle(getResources().getString(R.string.cities_near) + " " + city.get("name"));
					break;
				}
			adapter.setResults(nearbyCities);
			adapter.setShowDistance(true);
			//Limit to the dataset found above
			for (Map<String, Object> city : nearbyCities) {
				filter += (!filter.equals("") ? " OR " : "(") + "_id = ?";
				params.add((String) city.get("id"));
				// Ids and distances are concatenated into the sort clause because ORDER BY cannot
				// take bound parameters.
				order += " WHEN _id = '" + city.get("id") + "' THEN " + city.get("dist");
			}
			filter += ")";
			order = "CASE " + order + " END";
		} else if (!favoritesOnly && !"FAV".equals(country)) {
			// Any other region code, such as "UN", leaves the filter empty, so all cities are
			// selected.
			if ("DK".equals(country)) { //Denmark (incl. Greenland)
				filter = "(country=? OR country=?)";
				params.add("DK");
				params.add("GL");
			} else if ("EU".equals(country)) { //Europe
				filter = "(";
				for (int i = 0; i < EUROPE_COUNTRY_CODES.length; i++) {
					if (i > 0)
						filter += " OR ";
					filter += "country=?";
					params.add(EUROPE_COUNTRY_CODES[i]);
				}
				filter += ")";
			}
			//Default ordering is by name
			order = "name";
		} else {
			//Only select favorites and give the ones specified when favorites activity was started the highest priority
			if (!currentCityId.equals("")) {
				filter += "(_id = ?";
				params.add(currentCityId);
				order += " WHEN _id = '" + currentCityId + "' THEN 0 ";
			}
			if (favorites.size() > 0)
				for (String favorite : favorites) {
					// The current city is already the first term, so repeating it would add a
					// duplicate OR term and CASE branch.
					if (favorite.equals(currentCityId))
						continue;
					filter += (!filter.equals("") ? " OR " : "(") + "_id = ?";
					params.add(favorite);
					order += " WHEN _id = '" + favorite + "' THEN 1 ";
				}
			if (!filter.equals("")) {
				filter += ")";
				order = "CASE " + order + "END, name";
			} else {
				//Small trick to make sure that nothing is selected, as the favorites selection was used
				filter = "_id = ?";
				params.add("city-that-doesnt-exist");
			}
		}

		// Stripping commas first means a query of only commas counts as no query.
		if (query != null && !"".equals(query.replace(",", ""))) {
			if (favoritesOnly)
				adapter.setShowSeparator(false);
			// The search is ANDed onto any region or favorites filter, so searching stays within
			// the current selection.
			String where = filter.equals("") ? filter : filter + " AND ";
			where += "(";
			// A query of only commas is excluded above because splitting it yields an empty array,
			// so this index would throw.
			String[] queryParts = query.split(",");
			// Text before the first comma is the city name, and text after it narrows by country
			// name; any further parts are ignored.
			String name = queryParts[0].trim();
			where += "LOWER(name) LIKE ?";
			where += " OR LOWER(altname) LIKE ?";
			params.add("%" + name.toLowerCase() + "%");
			params.add("%" + name.toLowerCase() + "%");
			
			if (queryParts.length > 1) {
				String countryName = queryParts[1].trim();
				where += ") AND LOWER(countryname) LIKE ?";
				params.add("%" + countryName.toLowerCase() + "%");
				//The sort order cannot take bound parameters, so quotes are escaped
				order = "LOWER (name) LIKE '" + name.toLowerCase().replace("'", "''") + "%' DESC" +
						", LOWER (countryname) LIKE '" + countryName.toLowerCase().replace("'", "''") + "%' DESC" +
						", name";
			} else {
				where += " OR LOWER(countryname) LIKE ?";
				params.add("%" + name.toLowerCase() + "%");
				where += ")";
				order = "LOWER (name) LIKE '" + name.toLowerCase().replace("'", "''") + "%' DESC" +
						", name";
			}
			filter = where;
		} else if(favoritesOnly)
			adapter.setShowSeparator(!currentCityId.equals(""));

		String[] parameters = null;
		// selectionArgs stays null when nothing is bound, for example for the "UN" region with no
		// query.
		if (params.size() > 0)
			parameters = params.toArray(new String[params.size()]);

		return new CursorLoader(activity, uri, projection, filter, parameters, order);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (favoritesOnly)
			activity.getMenuInflater().inflate(R.menu.favoritesmenu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_select_city, container, false);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks are implemented with raw types, so the loader and data are cast before
		// being handed to onLoadResult.
		onLoadResult((Loader<Cursor>) loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor so the old cursor is no longer referenced by the list.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//Open the favorites manager to add a favorite
		case R.id.menu_addfavorite:
			Intent intent = new Intent();
			intent.setClass(activity, ManageFavoritesActivity.class);
			// The same request code 12 triggers the reload in onActivityResult.
			startActivityForResult(intent, 12);
			return true;
		case android.R.id.home:
			activity.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Denmark is the starting region until a radio button changes it.
		loaderArgs.putString("country", "DK");

		EditText searchBox = (EditText) activity.findViewById(R.id.searchbox);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit stores the full text and restarts the loader, so onCreateLoader
				// rebuilds the whole selection from scratch.
				loaderArgs.putString("query", s.toString());
				getLoaderManager().restartLoader(0, loaderArgs, SelectCityFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		RadioGroup radioGroup = (RadioGroup) activity.findViewById(R.id.radiogroup);
		if (favoritesOnly) {
			radioGroup.setVisibility(View.GONE);
			searchBox.setHint(R.string.searchhint_favorites);
		} else {
			if (findNearby) {
				radioGroup.setVisibility(View.GONE);
				searchBox.setVisibility(View.GONE);
			} else {
				if (manageFavorites) {
					activity.findViewById(R.id.country_favorites).setVisibility(View.GONE);
				}
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Denmark rows show the short name; every other region shows the full
						// name. The loader is restarted after any change.
						switch (checkedId) {
						case R.id.country_dk:
							loaderArgs.putString("country", "DK");
							adapter.setShowFullName(false);
							break;
						case R.id.country_eu:
							loaderArgs.putString("country", "EU");
							adapter.setShowFullName(true);
							break;
						case R.id.country_world:
							loaderArgs.putString("country", "UN");
							adapter.setShowFullName(true);
							break;
						case R.id.country_favorites:
							loaderArgs.putString("country", "FAV");
							adapter.setShowFullName(true);
							break;
						}
						getLoaderManager().restartLoader(0, loaderArgs, SelectCityFragment.this);
					}
				});
			}
		}

		ListView listView = (ListView) activity.findViewById(R.id.list);
		TextView emptyView = (TextView) activity.findViewById(R.id.empty);
		// The adapter must exist before initLoader below, because onCreateLoader calls
		// setShowDistance on it.
		adapter = new FavoritesAdapter(activity);
		adapter.setShowSeparator(favoritesOnly && !currentCityId.equals(""));
		adapter.setShowFullName(favoritesOnly);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In manage mode a row tap toggles the favorite instead of returning a result.
				if (manageFavorites) {
					//Simulate a click on the favorite checkbox
					CheckBox cb = (CheckBox) view.findViewById(R.id.item_favorite);
					cb.performClick();
				} else {
					//Returns a country/city id
					String[] param = ((String)view.getTag()).split("/");
					String country = param[0];
					String zipcode = param[1];
					Intent data = new Intent();
					data.putExtra("zipcode", zipcode);
					data.putExtra("country", country);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			}
		});

		// initLoader reuses an existing loader with id 0 if one is present; otherwise it calls
		// onCreateLoader with loaderArgs.
		getLoaderManager().initLoader(0, loaderArgs, this);
	}
}
