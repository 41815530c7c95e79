/*
 * Static helpers for a weather app, with no instance state apart from the static links list. The
 * helpers read network and widget state, map two-letter country codes to flag drawables, and query
 * the city content provider. In that provider they convert between a row's _id and its glid, and
 * find nearby cities. The page loaders build small HTML documents from the shared buildHtmlHead
 * and isLargeScreen and push them into a WebView. loadForecastPage reads stored forecast images
 * and preferences, and falls back to the welcome page when the images are missing or empty.
 * scheduleUpdateJob turns the stored update frequency into a periodic JobScheduler job.
 */
package com.uw.dmiweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherUtils {
	/**
	 * Ordered list of link entries, each a map with an "id" key and a "url" key, filled once by
	 * the static block below. The first three entries have an empty url; the rest hold web page
	 * addresses. The reference is final but the list and its maps can still be changed by code in
	 * the package.
	 */
	protected final static ArrayList<HashMap<String, String>> links = new ArrayList<>();
	
	static {
		// A fresh map is created for every entry because the list stores the map references
		// themselves, and reusing one map would make every entry show the last values put.
		HashMap<String, String> map = new HashMap<>();
		map.put("id", "links_settings");
		map.put("url", "");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_favorites");
		map.put("url", "");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_update");
		map.put("url", "");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_city_weather");
		map.put("url", "http://www.dmi.dk/vejr/til-lands/byvejr/by/vis/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_regional");
		map.put("url", "http://www.dmi.dk/vejr/til-lands/regionaludsigten/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_country");
		map.put("url", "http://www.dmi.dk/vejr/til-lands/landsudsigten/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_weathermaps");
		map.put("url", "http://www.dmi.dk/vejr/til-lands/vejrkort/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_radar");
		map.put("url", "http://www.dmi.dk/vejr/maalinger/radar-nedboer/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_sattelite");
		map.put("url", "http://www.dmi.dk/vejr/maalinger/satellit/");
		links.add(map);
		
		map = new HashMap<>();
		map.put("id", "links_warnings");
		map.put("url", "http://www.dmi.dk/vejr/tjenester/varsler/");
		links.add(map);
	}
	
	/**
	 * Returns the ConnectivityManager type constant of the current default network, or -1 when
	 * there is no active network, so callers can tell "offline" apart from every real type.
	 */
	public static int getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		return activeNetwork==null ? -1 : activeNetwork.getType();
	}
	
	/**
	 * Classifies a widget id by the class name of its provider: 1 for WidgetProvider, 3 for
	 * WidgetProviderLarge, and 0 for any other provider.
	 */
	protected static int getWidgetType(Context context, int appWidgetId) {
		String cls = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId).provider.getClassName();
		
		if (cls.equals("com.uw.dmiweather.WidgetProvider")) {
			return 1;
		}
		else if (cls.equals("com.uw.dmiweather.WidgetProviderLarge")) {
			return 3;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Maps an uppercase two-letter country code to its flag drawable id. The match is exact and
	 * case sensitive, so "dk" or an unknown code returns 0, which callers must treat as "no flag".
	 * A null code throws, because a String switch calls hashCode on it.
	 */
	protected static int getFlagResource(String code) {
		int result = 0;
		switch (code) {
			case "AF":
			    result = R.drawable.flag_afghanistan;
			break;
			case "AL":
			    result = R.drawable.flag_albania;
			break;
			case "DZ":
			    result = R.drawable.flag_algeria;
			break;
			case "AS":
			    result = R.drawable.flag_american_samoa;
			break;
			case "AD":
			    result = R.drawable.flag_andorra;
			break;
			case "AO":
			    result = R.drawable.flag_angola;
			break;
			case "AI":
			    result = R.drawable.flag_anguilla;
			break;
			case "AQ":
			    result = R.drawable.flag_antarctica;
			break;
			case "AG":
			    result = R.drawable.flag_antigua_and_barbuda;
			break;
			case "AR":
			    result = R.drawable.flag_argentina;
			break;
			case "AM":
			    result = R.drawable.flag_armenia;
			break;
			case "AW":
			    result = R.drawable.flag_aruba;
			break;
			case "AU":
			    result = R.drawable.flag_australia;
			break;
			case "AT":
			    result = R.drawable.flag_austria;
			break;
			case "AZ":
			    result = R.drawable.flag_azerbaijan;
			break;
			case "BS":
			    result = R.drawable.flag_bahamas;
			break;
			case "BH":
			    result = R.drawable.flag_bahrain;
			break;
			case "BD":
			    result = R.drawable.flag_bangladesh;
			break;
			case "BB":
			    result = R.drawable.flag_barbados;
			break;
			case "BY":
			    result = R.drawable.flag_belarus;
			break;
			case "BE":
			    result = R.drawable.flag_belgium;
			break;
			case "BZ":
			    result = R.drawable.flag_belize;
			break;
			case "BJ":
			    result = R.drawable.flag_benin;
			break;
			case "BM":
			    result = R.drawable.flag_bermuda;
			break;
			case "BT":
			    result = R.drawable.flag_bhutan;
			break;
			case "BO":
			    result = R.drawable.flag_bolivia;
			break;
			case "BA":
			    result = R.drawable.flag_bosnia_and_herzegovina;
			break;
			case "BW":
			    result = R.drawable.flag_botswana;
			break;
			case "BR":
			    result = R.drawable.flag_brazil;
			break;
			case "BN":
			    result = R.drawable.flag_brunei;
			break;
			case "BG":
			    result = R.drawable.flag_bulgaria;
			break;
			case "BF":
			    result = R.drawable.flag_burkina_faso;
			break;
			case "BI":
			    result = R.drawable.flag_burundi;
			break;
			case "KH":
			    result = R.drawable.flag_cambodja;
			break;
			case "CM":
			    result = R.drawable.flag_cameroon;
			break;
			case "CA":
			    result = R.drawable.flag_canada;
			break;
			case "CV":
			    result = R.drawable.flag_cape_verde;
			break;
			case "KY":
			    result = R.drawable.flag_cayman_islands;
			break;
			case "CF":
			    result = R.drawable.flag_central_african_republic;
			break;
			case "TD":
			    result = R.drawable.flag_chad;
			break;
			case "CL":
			    result = R.drawable.flag_chile;
			break;
			case "CN":
			    result = R.drawable.flag_china;
			break;
			case "CO":
			    result = R.drawable.flag_colombia;
			break;
			case "KM":
			    result = R.drawable.flag_comoros;
			break;
			case "CG":
			    result = R.drawable.flag_congo_brazzaville;
			break;
			case "CD":
			    result = R.drawable.flag_congo_kinshasa_zaire;
			break;
			case "CK":
			    result = R.drawable.flag_cook_islands;
			break;
			case "CR":
			    result = R.drawable.flag_costa_rica;
			break;
			case "HR":
			    result = R.drawable.flag_croatia;
			break;
			case "CU":
			    result = R.drawable.flag_cuba;
			break;
			case "CY":
			    result = R.drawable.flag_cyprus;
			break;
			case "CZ":
			    result = R.drawable.flag_czech_republic;
			break;
			case "CI":
			    result = R.drawable.flag_cote_divoire;
			break;
			case "DK":
			    result = R.drawable.flag_denmark;
			break;
			case "DJ":
			    result = R.drawable.flag_djibouti;
			break;
			case "DM":
			    result = R.drawable.flag_dominica;
			break;
			case "DO":
			    result = R.drawable.flag_dominican_republic;
			break;
			case "EC":
			    result = R.drawable.flag_ecuador;
			break;
			case "EG":
			    result = R.drawable.flag_egypt;
			break;
			case "SV":
			    result = R.drawable.flag_el_salvador;
			break;
			case "GQ":
			    result = R.drawable.flag_equatorial_guinea;
			break;
			case "ER":
			    result = R.drawable.flag_eritrea;
			break;
			case "EE":
			    result = R.drawable.flag_estonia;
			break;
			case "ET":
			    result = R.drawable.flag_ethiopia;
			break;
			case "FO":
			    result = R.drawable.flag_faroes;
			break;
			case "FJ":
			    result = R.drawable.flag_fiji;
			break;
			case "FI":
			    result = R.drawable.flag_finland;
			break;
			case "FR":
			    result = R.drawable.flag_france;
			break;
			case "GA":
			    result = R.drawable.flag_gabon;
			break;
			case "GM":
			    result = R.drawable.flag_gambia;
			break;
			case "GE":
			    result = R.drawable.flag_georgia;
			break;
			case "DE":
			    result = R.drawable.flag_germany;
			break;
			case "GH":
			    result = R.drawable.flag_ghana;
			break;
			case "GI":
			    result = R.drawable.flag_gibraltar;
			break;
			case "GR":
			    result = R.drawable.flag_greece;
			break;
			case "GL":
			    result = R.drawable.flag_greenland;
			break;
			case "GD":
			    result = R.drawable.flag_grenada;
			break;
			case "GP":
			    result = R.drawable.flag_guadeloupe;
			break;
			case "GU":
			    result = R.drawable.flag_guam;
			break;
			case "GT":
			    result = R.drawable.flag_guatemala;
			break;
			case "GG":
			    result = R.drawable.flag_guernsey;
			break;
			case "GN":
			    result = R.drawable.flag_guinea;
			break;
			case "GW":
			    result = R.drawable.flag_guinea_bissau;
			break;
			case "GY":
			    result = R.drawable.flag_guyana;
			break;
			case "HT":
			    result = R.drawable.flag_haiti;
			break;
			case "VA":
			    result = R.drawable.flag_vatican_city;
			break;
			case "HN":
			    result = R.drawable.flag_honduras;
			break;
			case "HK":
			    result = R.drawable.flag_hong_kong;
			break;
			case "HU":
			    result = R.drawable.flag_hungary;
			break;
			case "IS":
			    result = R.drawable.flag_iceland;
			break;
			case "IN":
			    result = R.drawable.flag_india;
			break;
			case "ID":
			    result = R.drawable.flag_indonesia;
			break;
			case "IR":
			    result = R.drawable.flag_iran;
			break;
			case "IQ":
			    result = R.drawable.flag_iraq;
			break;
			case "IE":
			    result = R.drawable.flag_ireland;
			break;
			case "IM":
			    result = R.drawable.flag_isle_of_man;
			break;
			case "IL":
			    result = R.drawable.flag_israel;
			break;
			case "IT":
			    result = R.drawable.flag_italy;
			break;
			case "JM":
			    result = R.drawable.flag_jamaica;
			break;
			case "JP":
			    result = R.drawable.flag_japan;
			break;
			case "JE":
			    result = R.drawable.flag_jersey;
			break;
			case "JO":
			    result = R.drawable.flag_jordan;
			break;
			case "KZ":
			    result = R.drawable.flag_kazakhstan;
			break;
			case "KE":
			    result = R.drawable.flag_kenya;
			break;
			case "KI":
			    result = R.drawable.flag_kiribati;
			break;
			case "KW":
			    result = R.drawable.flag_kuwait;
			break;
			case "KG":
			    result = R.drawable.flag_kyrgyzstan;
			break;
			case "LV":
			    result = R.drawable.flag_latvia;
			break;
			case "LB":
			    result = R.drawable.flag_lebanon;
			break;
			case "LS":
			    result = R.drawable.flag_lesotho;
			break;
			case "LR":
			    result = R.drawable.flag_liberia;
			break;
			case "LY":
			    result = R.drawable.flag_libya;
			break;
			case "LI":
			    result = R.drawable.flag_liechtenstein;
			break;
			case "LT":
			    result = R.drawable.flag_lithuania;
			break;
			case "LU":
			    result = R.drawable.flag_luxembourg;
			break;
			case "MO":
			    result = R.drawable.flag_macao;
			break;
			case "MK":
			    result = R.drawable.flag_macedonia;
			break;
			case "MG":
			    result = R.drawable.flag_madagascar;
			break;
			case "MW":
			    result = R.drawable.flag_malawi;
			break;
			case "MY":
			    result = R.drawable.flag_malaysia;
			break;
			case "MV":
			    result = R.drawable.flag_maldives;
			break;
			case "ML":
			    result = R.drawable.flag_mali;
			break;
			case "MT":
			    result = R.drawable.flag_malta;
			break;
			case "MH":
			    result = R.drawable.flag_marshall_islands;
			break;
			case "MQ":
			    result = R.drawable.flag_martinique;
			break;
			case "MR":
			    result = R.drawable.flag_mauritania;
			break;
			case "MU":
			    result = R.drawable.flag_mauritius;
			break;
			case "MX":
			    result = R.drawable.flag_mexico;
			break;
			case "FM":
			    result = R.drawable.flag_micronesia;
			break;
			case "MD":
			    result = R.drawable.flag_moldova;
			break;
			case "MC":
			    result = R.drawable.flag_monaco;
			break;
			case "MN":
			    result = R.drawable.flag_mongolia;
			break;
			case "ME":
			    result = R.drawable.flag_montenegro;
			break;
			case "MS":
			    result = R.drawable.flag_montserrat;
			break;
			case "MA":
			    result = R.drawable.flag_morocco;
			break;
			case "MZ":
			    result = R.drawable.flag_mozambique;
			break;
			case "MM":
			    result = R.drawable.flag_myanmar_burma;
			break;
			case "NA":
			    result = R.drawable.flag_namibia;
			break;
			case "NR":
			    result = R.drawable.flag_nauru;
			break;
			case "NP":
			    result = R.drawable.flag_nepal;
			break;
			case "NL":
			    result = R.drawable.flag_netherlands;
			break;
			case "NC":
			    result = R.drawable.flag_new_caledonia;
			break;
			case "NZ":
			    result = R.drawable.flag_new_zealand;
			break;
			case "NI":
			    result = R.drawable.flag_nicaragua;
			break;
			case "NE":
			    result = R.drawable.flag_niger;
			break;
			case "NG":
			    result = R.drawable.flag_nigeria;
			break;
			case "NO":
			    result = R.drawable.flag_norway;
			break;
			case "OM":
			    result = R.drawable.flag_oman;
			break;
			case "PK":
			    result = R.drawable.flag_pakistan;
			break;
			case "PW":
			    result = R.drawable.flag_palau;
			break;
			case "PS":
			    result = R.drawable.flag_palestine;
			break;
			case "PA":
			    result = R.drawable.flag_panama;
			break;
			case "PG":
			    result = R.drawable.flag_papua_new_guinea;
			break;
			case "PY":
			    result = R.drawable.flag_paraguay;
			break;
			case "PE":
			    result = R.drawable.flag_peru;
			break;
			case "PH":
			    result = R.drawable.flag_philippines;
			break;
			case "PL":
			    result = R.drawable.flag_poland;
			break;
			case "PT":
			    result = R.drawable.flag_portugal;
			break;
			case "PR":
			    result = R.drawable.flag_puerto_rico;
			break;
			case "QA":
			    result = R.drawable.flag_qatar;
			break;
			case "RO":
			    result = R.drawable.flag_romania;
			break;
			case "RU":
			    result = R.drawable.flag_russian_federation;
			break;
			case "RW":
			    result = R.drawable.flag_rwanda;
			break;
			case "RE":
			    result = R.drawable.flag_reunion;
			break;
			case "LC":
			    result = R.drawable.flag_saint_lucia;
			break;
			case "WS":
			    result = R.drawable.flag_samoa;
			break;
			case "SM":
			    result = R.drawable.flag_san_marino;
			break;
			case "ST":
			    result = R.drawable.flag_sao_tome_and_principe;
			break;
			case "SA":
			    result = R.drawable.flag_saudi_arabia;
			break;
			case "SN":
			    result = R.drawable.flag_senegal;
			break;
			case "RS":
			    result = R.drawable.flag_serbia_yugoslavia;
			break;
			case "SC":
			    result = R.drawable.flag_seychelles;
			break;
			case "SL":
			    result = R.drawable.flag_sierra_leone;
			break;
			case "SG":
			    result = R.drawable.flag_singapore;
			break;
			case "SK":
			    result = R.drawable.flag_slovakia;
			break;
			case "SI":
			    result = R.drawable.flag_slovenia;
			break;
			case "SB":
			    result = R.drawable.flag_solomon_islands;
			break;
			case "SO":
			    result = R.drawable.flag_somalia;
			break;
			case "ZA":
			    result = R.drawable.flag_south_africa;
			break;
			case "ES":
			    result = R.drawable.flag_spain;
			break;
			case "LK":
			    result = R.drawable.flag_sri_lanka;
			break;
			case "SD":
			    result = R.drawable.flag_sudan;
			break;
			case "SR":
			    result = R.drawable.flag_suriname;
			break;
			case "SZ":
			    result = R.drawable.flag_swaziland;
			break;
			case "SE":
			    result = R.drawable.flag_sweden;
			break;
			case "CH":
			    result = R.drawable.flag_switzerland;
			break;
			case "SY":
			    result = R.drawable.flag_syria;
			break;
			case "TW":
			    result = R.drawable.flag_taiwan;
			break;
			case "TJ":
			    result = R.drawable.flag_tajikistan;
			break;
			case "TZ":
			    result = R.drawable.flag_tanzania;
			break;
			case "TH":
			    result = R.drawable.flag_thailand;
			break;
			case "TL":
			    result = R.drawable.flag_timor_leste;
			break;
			case "TG":
			    result = R.drawable.flag_togo;
			break;
			case "TO":
			    result = R.drawable.flag_tonga;
			break;
			case "TT":
			    result = R.drawable.flag_trinidad_and_tobago;
			break;
			case "TN":
			    result = R.drawable.flag_tunisia;
			break;
			case "TR":
			    result = R.drawable.flag_turkey;
			break;
			case "TM":
			    result = R.drawable.flag_turkmenistan;
			break;
			case "TC":
			    result = R.drawable.flag_turks_and_caicos_islands;
			break;
			case "TV":
			    result = R.drawable.flag_tuvalu;
			break;
			case "UG":
			    result = R.drawable.flag_uganda;
			break;
			case "UA":
			    result = R.drawable.flag_ukraine;
			break;
			case "AE":
			    result = R.drawable.flag_united_arab_emirates;
			break;
			case "GB":
			    result = R.drawable.flag_united_kingdom_great_britain;
			break;
			case "US":
			    result = R.drawable.flag_united_states_of_america;
			break;
			case "UY":
			    result = R.drawable.flag_uruguay;
			break;
			case "UZ":
			    result = R.drawable.flag_uzbekistan;
			break;
			case "VU":
			    result = R.drawable.flag_vanutau;
			break;
			case "VE":
			    result = R.drawable.flag_venezuela;
			break;
			case "VN":
			    result = R.drawable.flag_viet_nam;
			break;
			case "VG":
			    result = R.drawable.flag_virgin_islands_british;
			break;
			case "VI":
			    result = R.drawable.flag_virgin_islands_us;
			break;
			case "EH":
			    result = R.drawable.flag_western_sahara;
			break;
			case "YE":
			    result = R.drawable.flag_yemen;
			break;
			case "ZM":
			    result = R.drawable.flag_zambia;
			break;
			case "ZW":
			    result = R.drawable.flag_zimbabwe;
			break;
		
		}
		return result; 
	}
	
	/**
	 * Prepares an alert dialog with a warning icon, the given title and message, and one neutral
	 * OK button that only dismisses it. It returns the builder rather than a dialog, so the caller
	 * still has to show it. It returns null if building fails, so the result must be checked
	 * before use.
	 */
	protected static AlertDialog.Builder buildAlertDialog(Context c, String title, String msg) {
		try {
			
			AlertDialog.Builder ad = new AlertDialog.Builder(c);
			
			ad.setTitle(title);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			
			ad.setMessage(msg);
			ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				      dialog.dismiss();
				   }
			});
			ad.create();
			
			return ad;
	    }
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Translates a local city row _id into that row's glid through the city content provider. If
	 * no row matches, or the query fails for any reason, the given cityId is returned unchanged,
	 * so callers always get a string back.
	 */
	protected static String getGlid(ContentResolver cr, String cityId) {
		try {
			Uri url = Uri.parse("content://com.uw.dmiweather.CityProvider/city");
			
			Cursor c = cr.query(url, new String[] {
					"glid"
				}, "_id=?", new String[] {
					cityId
				}, null);
			
			// Only the first matching row is used; the query asks for a single glid column, hence
			// index 0.
			if (c.moveToFirst()) {
				cityId = c.getString(0);
			}
			
			c.close();
		} 
		catch (Exception e) { }
		
		return cityId;
	}
	
	/**
	 * Reads the whole stream into memory in 1024-byte chunks and returns it as Base64 text. The
	 * input stream is closed here, so callers must not reuse it. Base64.DEFAULT wraps lines, and
	 * for example 3 input bytes become 4 characters. An empty stream gives "" too, which
	 * loadForecastPage treats the same as a failed read.
	 */
	protected static String encodeStreamToBase64(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			while ((count = is.read(buffer)) != -1) {
			   baos.write(buffer, 0, count);
			}
			
			baos.flush();
			is.close();
			
			byte[] result = baos.toByteArray();
			baos.close();
			
			return Base64.encodeToString(result, Base64.DEFAULT);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when reading or encoding throws; the empty string is the failure signal
		// used by loadForecastPage.
		return "";
	}
	
	/**
	 * Builds the shared <head> for every generated page. useDeviceWidth picks a device-width
	 * viewport, otherwise a fixed 680-pixel layout width. fontSize is inserted into the CSS as
	 * given, for example "130%", so it must already be a valid CSS size.
	 */
	protected static String buildHtmlHead(String fontSize, boolean useDeviceWidth) {
		String result = "<head>";
		result += (useDeviceWidth ? "<meta name=\"viewport\" content=\"width=device-width\" />" : "<meta name=\"viewport\" content=\"width=680\" />");
		result += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";

		result += "<script type=\"text/javascript\">";
		// Page script that flips an element between display block and none; an element with no
		// inline display value counts as hidden, so the first call shows it.
		result += "function toggle(name) {";
		result += " var el = document.getElementById(name);";
		result += " if (el.style.display && el.style.display=='block') {";
		result += "  el.style.display = \"none\";";
		result += " } else {";
		result += "  el.style.display = \"block\";";
		result += " }";
		result += "}";
		result += "</script>";
		
		result += "<style>";
		result += "body {";
		result += "\tpadding: 15px;";
		result += " font-size:" + fontSize + ";";
		result += " font-weight: bold;";
		result += "}";
		result += "a {";
		result += "\tcolor: black;";
		result += "}";
		result += "img.padded {";
		result += "\tpadding: 5px 0 5px 0;";
		result += "}";
		result += "</style>";
		result += "</head>";
		
		return result;
	}
	
	/**
	 * Looks up key in a pair of parallel arrays and returns the value at the index of the first
	 * equal key. For example keys {"a","b"} with values {"1","2"} and key "b" gives "2". An empty
	 * key, or one not found, returns "". values must be at least as long as the matched index, and
	 * a null key throws.
	 */
	protected static String lookupByKey(String[] keys, String[] values, String key) {
		String result = "";
		
		if (!key.equals("")) {
			for (int i=0; i<keys.length; i++) {
				if (keys[i].equals(key)) {
					result = values[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns up to maxcount cities near cityId, nearest first, each as a map with "id", "name"
	 * and "dist" in whole meters. It first reads the start city's coordinates, then queries a
	 * square box around it that grows until enough rows are found. It computes great-circle
	 * distances, sorts, and trims. An unknown cityId gives an empty list; any exception is logged
	 * and whatever was collected so far is returned.
	 */
	protected static List<Map<String, Object>> getNearbyCities(Context c, String cityId, int maxcount) {
		List<Map<String, Object>> result = new ArrayList<>();
		
		ContentResolver cr = c.getContentResolver();
		
		try {
			Uri url = Uri.parse("content://com.uw.dmiweather.CityProvider/city");
			
			Cursor d = cr.query(url, new String[] {
					"lon", 
					"lat"
				}, "_id = ?", new String[] {
					cityId
				}, null);
			
			if (d.moveToNext()) {
				double lon = d.getDouble(0);
				double lat = d.getDouble(1);
				// Box half-width in degrees. It starts at 0.1 and grows by 0.1 per pass, so the
				// tenth and last query spans plus or minus 1.0 degree around the city.
				double delta = 0.1;
				double lonmin = (lon-delta);
				double lonmax = (lon+delta);
				double latmin = (lat-delta);
				double latmax = (lat+delta);
				int limiter = 0;
				Cursor c2 = null;
				
				// widen the bounding box until enough cities are found or the limit is reached
				while ((c2==null || c2.getCount()<maxcount) && limiter<10) {
					if (c2!=null)
						c2.close();
					c2 = cr.query(url, new String[] {
							"_id",
							"name",
							"country",
							"lon",
							"lat",
						},
						"lon > ? AND "
						+ " lon < ? AND"
						+ " lat > ? AND"
						+ " lat < ?", 
						new String[] {
							String.valueOf(lonmin), 
							String.valueOf(lonmax),
							String.valueOf(latmin),
							String.valueOf(latmax)
						}, 
						null
					);
					limiter++;
					lonmin -= delta;
					lonmax += delta;
					latmin -= delta;
					latmax += delta;
				}
						
				while (c2.moveToNext()) {
					double rlat = c2.getDouble(4);
					double rlon = c2.getDouble(3);
					
					// Haversine formula: a combines the squared half-angle sines of the latitude
					// and longitude differences, and b is the central angle in radians. For
					// example 0.1 degrees of latitude apart gives b ≈ 0.0017453, and 6371 ×
					// 0.0017453 × 1000 ≈ 11119 meters.
					double R = 6371; // radius of earth in km
					double dLat  = Math.toRadians(rlat - lat);
					double dLong = Math.toRadians(rlon - lon);
					double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
					        	Math.sin(dLong/2) * Math.sin(dLong/2) * Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(rlat)); 
					double b = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));		
					double dist = R * b * 1000; // meters
										
					HashMap<String, Object> item = new HashMap<>();
					item.put("id", c2.getString(0));
					item.put("name", c2.getString(1));
					// Stored as a truncated Integer so the comparator below can cast and compare
					// it directly.
					item.put("dist", (int) dist);
					
					result.add(item);
				}
				
				c2.close();
	
				// Sorted ascending by distance before trimming, so subList keeps the nearest
				// entries rather than the first ones the provider returned.
				Collections.sort(result, new Comparator<Map<String, Object>>() {
					
				    public int compare(Map<String, Object> part1, Map<String, Object> part2) {
				    	    return ((Integer)part1.get("dist")).compareTo((Integer)part2.get("dist"));
				    }
				    
				});
			}
			d.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// subList returns a view backed by the sorted list, capping the result at maxcount
		// entries.
		if (maxcount<result.size())
			result = result.subList(0, maxcount);
		
		return result;
	}
	
	/**
	 * Reverse of getGlid: finds the local _id of the city whose glid matches and saves it in the
	 * preferences under key. Nothing is written when no row matches or the query fails, so the
	 * previous value under key stays. apply() writes asynchronously.
	 */
	protected static void storeGlid(ContentResolver cr, SharedPreferences sp, String key, String glid) {
		try {
			Uri url = Uri.parse("content://com.uw.dmiweather.CityProvider/city");
			
			Cursor c = cr.query(url, new String[] {
					"_id"
				}, "glid=?", new String[] {
					glid
				}, null);
			
			if (c.moveToFirst()) {
				sp.edit().putString(key, c.getString(0)).apply();
			}
			
			c.close();
		} 
		catch (Exception e) { }
	}
	
	/**
	 * Shows a page with the localized "updating" text at 170% font. Like the other loaders, it
	 * sends the page to loadData as Base64 with a UTF-8 charset, so non-ASCII text reaches the
	 * WebView byte for byte.
	 */
	protected static void loadUpdatingPage(WebView w) {
		try {
			String page = "<html>";
			page += buildHtmlHead("170%", isLargeScreen(w.getContext()));
			page += "<body>";
			page += "<br><br>" + w.getContext().getResources().getString(R.string.updating) + "<br>";
			page += "</body>";
			page += "</html>";
			
			w.loadData(Base64.encodeToString(page.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders the stored forecast for the app or one widget. Id 0 selects the app's own files and
	 * preference keys. Any other id uses prefixed names, for example widget 7 reads
	 * "widget_7_byvejr_dag1.png" and "widget_lastupdated_7". Both images are embedded as data URIs
	 * together with optional sunrise/sunset and last-updated lines.
	 */
	protected static void loadForecastPage(WebView w, int widgetId) {
		try {
			Context c = w.getContext();
			
			String s1, s2, s3;
			long lastupdated;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			
			if (widgetId==0) {
				s1 = encodeStreamToBase64(c.openFileInput("byvejr_dag1.png"));
				s2 = encodeStreamToBase64(c.openFileInput("byvejr_dag3_9.png"));
				lastupdated = sp.getLong("app_lastupdated", 0);
				s3 = sp.getString("app_sunrisesunset", "");
			}
			else {
				s1 = encodeStreamToBase64(c.openFileInput("widget_" + widgetId + "_byvejr_dag1.png"));
				s2 = encodeStreamToBase64(c.openFileInput("widget_" + widgetId + "_byvejr_dag3_9.png"));
				lastupdated = sp.getLong("widget_lastupdated_" + widgetId, 0);
				s3 = sp.getString("widget_sunrisesunset_" + widgetId, "");
			}
			
			// Only the first image is checked; an empty or unreadable first image sends the user
			// to the welcome page instead of a page with a broken image.
			if (s1.equals("")) {
				loadWelcomePage(w);
			}
			else {
				// Time-only format that follows the device's 12/24-hour setting, so the
				// last-updated line shows a clock time without a date.
				java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(c);
				
				String page = "<html>";
				page += buildHtmlHead("130%", isLargeScreen(w.getContext()));
				page += "<body>";
				// The sunrise/sunset line is left out when no value has been stored, since the
				// preference defaults to "".
				page += (!"".equals(s3)) ? c.getResources().getString(R.string.sunrisesunset) + " " + s3 + "<br><br>" : "";
				page += c.getResources().getString(R.string.forecast_2day) + "<br>";
				page += "<img class=\"padded\" src=\"data:image/png;base64," + s1 + "\"><br>";
				page += "<br>";
				page += c.getResources().getString(R.string.forecast_3to9day) + "<br>";
				page += "<img class=\"padded\" src=\"data:image/png;base64," + s2 + "\"><br>";
				page += c.getResources().getString(R.string.dmifooter) + " <a href=\"http://www.dmi.dk\">dmi.dk</a><br>";
				// A timestamp of 0 is the preference default and means "never updated", so the
				// line is omitted in that case.
				page += (lastupdated!=0 ? "<br><br>" + c.getResources().getString(R.string.lastupdated) + ": " + df.format(lastupdated) + "<br>" : "");
				page += "</body>";
				page += "</html>";
				
				w.loadData(Base64.encodeToString(page.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
			}
		} 
		catch (FileNotFoundException e) {
			// Images not downloaded yet show the welcome page, like an empty image.
			loadWelcomePage(w);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when Google Play services reports SUCCESS. When showDialog is true the
	 * context is cast to Activity to host the error dialog, so callers passing a non-Activity
	 * context must pass false. The dialog uses request code 1.
	 */
	protected static boolean checkPlayServices(Context c, boolean showDialog) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c); 
		
		if (status!=ConnectionResult.SUCCESS) {
			if (showDialog) {
				Dialog dlg = GooglePlayServicesUtil.getErrorDialog(status, (Activity) c, 1);
				dlg.show();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Schedules, or cancels, the periodic background update using the "updatefrequency"
	 * preference. That preference holds minutes as a string, for example "120" gives 120 × 60 ×
	 * 1000 = 7,200,000 ms. The job always uses id 1, so scheduling again replaces the earlier job
	 * with that id. A non-numeric value throws in parseInt and is only logged, leaving the
	 * existing schedule as it was.
	 */
	protected static void scheduleUpdateJob(Context c) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			String updatefreq = prefs.getString("updatefrequency", "");
			
			// A missing frequency is written back as "120", so later reads and the settings screen
			// see the same default that is used here.
			if ("".equals(updatefreq)) {
				updatefreq = "120";
				SharedPreferences.Editor editor = prefs.edit();
		    	editor.putString("updatefrequency", "120");
		    	editor.apply();
			}
			
			ComponentName jobService = new ComponentName(c, WeatherUpdateJob.class);
			
			JobInfo.Builder jobInfo = new JobInfo.Builder(1, jobService);
			jobInfo.setPeriodic(Integer.parseInt(updatefreq)*60*1000);
			
			PersistableBundle data = new PersistableBundle();
			// Extras handed to the job when it runs, asking for an update of everything with sync
			// type 1.
			data.putString("action", "updateall");
			data.putInt("synctype", 1);
			jobInfo.setExtras(data);
			
			JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			// "-1" means updates are turned off; cancelAll removes every job this app has
			// scheduled, not only job 1.
			if (updatefreq.equals("-1")) {
				scheduler.cancelAll();
			}
			else {
				scheduler.schedule(jobInfo.build());
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the localized welcome text at 170% font. It is the fallback page when no forecast
	 * images are stored yet.
	 */
	protected static void loadWelcomePage(WebView w) {
		try {
			String page = "<html>";
			page += buildHtmlHead("170%", isLargeScreen(w.getContext()));
			page += "<body>";
			page += w.getContext().getResources().getString(R.string.app_welcome);
			page += "</body>";
			page += "</html>";
			
			w.loadData(Base64.encodeToString(page.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a fixed auto-setup notice at 170% font; the text is hard-coded rather than read from
	 * resources, so it is not localized.
	 */
	protected static void loadAutoSetupPage(WebView w) {
		try {
			String page = "<html>";
			page += buildHtmlHead("170%", isLargeScreen(w.getContext()));
			page += "<body>";
			page += "DMI Byvejr.<br><br>Udf\u00f8rer auto-setup af app.";
			page += "</body>";
			page += "</html>";
			
			w.loadData(Base64.encodeToString(page.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Masks out the screen size class and compares it with LARGE. Because the test is strictly
	 * greater, it returns true only for size classes above large, and only those screens get the
	 * device-width viewport.
	 */
	private static boolean isLargeScreen(Context c) {
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
