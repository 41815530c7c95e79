/*
 * Refreshes weather images for the app and its home-screen widgets, and can first resolve the
 * device's position to the nearest known city. runSync is the entry point: it stores the context
 * and content resolver in fields, checks the network, shows placeholder images, and, when any
 * target uses an automatic zip code, may connect a location client. onConnected writes the nearest
 * city and a timestamp to shared preferences, while runSync polls that timestamp before calling
 * handleUpdate. handleUpdate sends each target to updateAppData or updateWidgetData, which
 * download images, round their corners, cache them as private files and push them into widget
 * views.
 */
package com.uw.dmiweather;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Calendar;

/**
 * Acts as its own location-client listener, so onConnected can use the context and client stored
 * by runSync. Every helper here catches its own exceptions and signals failure through a return
 * value or a state broadcast.
 */
public class WeatherSyncer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set at the start of each runSync call; the city lookups in findNearestCity and getSunTimes
     * depend on it.
     */
    private ContentResolver contentResolver;
    /**
     * Rebuilt on each runSync call and only connected when a fresh location is needed.
     */
    private GoogleApiClient apiClient;
    /**
     * Set by runSync so that onConnected, which receives no context, can check permissions and
     * reach preferences.
     */
    private Context context;

    /**
     * Draws a gray card of the given size with one or two centered black lines of text, used for
     * placeholders and error images. Returns null if drawing fails, for example when width or
     * height is zero.
     */
    private Bitmap createTextBitmap(int width, int height, String text) {
        try {
            String[] texts = text.split("\n");
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();
            c.setBitmap(b);

            Paint paint = new Paint();
            paint.setColor(Color.rgb(219, 219, 210));
            paint.setStyle(Paint.Style.FILL);

            c.drawPaint(paint);

            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(26);

            // A single line sits at the vertical center. With two or more lines, the first two go
            // 20 px above and below center and any later lines are dropped; at height 360 they
            // land at y=160 and y=200.
            if (texts.length == 1)
                c.drawText(text, width / 2, height / 2, paint);
            else {
                c.drawText(texts[0], width / 2, height / 2 - 20, paint);
                c.drawText(texts[1], width / 2, height / 2 + 20, paint);
            }

            return b;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Copies the image and cuts a small rounded corner into each of its four corners. If anything
     * fails, the input bitmap is returned unchanged.
     */
    private Bitmap roundCorners(Bitmap bitmap) {
        try {
            // w and h are the last pixel indexes, not sizes: a 640-wide image gives w=639.
            int w = bitmap.getWidth() - 1;
            int h = bitmap.getHeight() - 1;

            Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();

            c.setBitmap(b);
            c.drawBitmap(bitmap, 0, 0, null);

            Paint paint = new Paint();
            // CLEAR mode makes each drawn point fully transparent, removing an L of three pixels
            // at every corner.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            c.drawPoint(0, 0, paint);
            c.drawPoint(1, 0, paint);
            c.drawPoint(0, 1, paint);

            c.drawPoint(w, 0, paint);
            c.drawPoint(w - 1, 0, paint);
            c.drawPoint(w, 1, paint);

            c.drawPoint(0, h, paint);
            c.drawPoint(1, h, paint);
            c.drawPoint(0, h - 1, paint);

            c.drawPoint(w, h, paint);
            c.drawPoint(w - 1, h, paint);
            c.drawPoint(w, h - 1, paint);

            paint = new Paint();
            // One colored pixel just past each cleared L on both edges softens the step, so the
            // corner looks rounded instead of notched.
            paint.setColor(Color.rgb(148, 167, 182));
            c.drawPoint(2, 0, paint);
            c.drawPoint(0, 2, paint);

            c.drawPoint(w - 2, 0, paint);
            c.drawPoint(w, 2, paint);

            c.drawPoint(2, h, paint);
            c.drawPoint(0, h - 2, paint);

            c.drawPoint(w - 2, h, paint);
            c.drawPoint(w, h - 2, paint);

            return b;
        } catch (Exception ex) {
            return bitmap;
        }
    }

    /**
     * Returns "country/id" for the city closest to the given point, or "/" when none is found
     * within the search box.
     */
    private String findNearestCity(double lon, double lat) {
        String closestCityStr = "";
        String closestCountry = "";


        double closestDistance = -1;
        double startLon = lon;
        double endLon = lon;
        double startLat = lat;
        double endLat = lat;
        int count = 0;
        Cursor cursor = null;

        final int R = 6371; // Radius of the earth in km

        try {
            // Widen the search box until at least one city is found
            while ((cursor == null || cursor.getCount() == 0) && count < 10) {
                if (cursor != null)
                    cursor.close();

                count++;

                // Each round widens the box by 0.1 degree on every side, so after the 10-round
                // limit it reaches ±1.0 degree around the point.
                startLon -= 0.1;
                endLon += 0.1;
                startLat -= 0.1;
                endLat += 0.1;

                // The projection fixes the column indexes read below: 0 is _id, 1 is country, 2 is
                // lon and 3 is lat.
                cursor = contentResolver.query(Uri.parse("content://com.uw.dmiweather.CityProvider/city"), new String[]{"_id", "country", "lon", "lat"},
                        "lon > ? AND  lon < ? AND lat > ? AND lat < ?", new String[]{String.valueOf(startLon), String.valueOf(endLon),
                                String.valueOf(startLat), String.valueOf(endLat)}, null);
                closestCityStr = "";
            }

            // After the last round the cursor may still be empty, and the loop then finds nothing.
            // If the query returned null, the exception lands in the empty catch and the empty
            // strings are returned.
            while (cursor.moveToNext()) {
                double lat2 = cursor.getDouble(3);
                double lon2 = cursor.getDouble(2);

                double latDistance = Math.toRadians(lat2 - lat);
                double lonDistance = Math.toRadians(lon2 - lon);
                // Haversine great-circle distance. For example, two points one degree of latitude
                // apart give c = π/180 and a distance of about 111.2 km.
                double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                        + Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
                        * Math.cos(Math.toRadians(lat))
                        * Math.cos(Math.toRadians(lat2));
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                double distance = R * c;

                // -1 marks "no candidate yet", so the first row always wins. Later rows replace it
                // only if strictly closer, so on a tie the earlier row is kept.
                if (closestDistance == -1 || distance < closestDistance) {
                    closestDistance = distance;
                    closestCityStr = cursor.getString(0);
                    closestCountry = cursor.getString(1);
                }
            }

            cursor.close();
        } catch (Exception ex) {}

        return closestCountry + "/" + closestCityStr;
    }

    /**
     * Looks up the city's coordinates and time zone and returns today's sunrise and sunset as
     * "sunrise/sunset", or "" when the id is unknown or the lookup fails.
     */
    private String getSunTimes(String zip) {
        try {
            Cursor cursor = contentResolver.query(Uri.parse("content://com.uw.dmiweather.CityProvider/city"), new String[]{"lon", "lat", "timezone"},
                    "_id = ?", new String[]{zip}, null);

            if (cursor.moveToNext()) {
                double lon = cursor.getDouble(0);
                double lat = cursor.getDouble(1);
                String timeZone = cursor.getString(2);
                cursor.close();

                com.luckycatlabs.sunrisesunset.dto.Location geo = new com.luckycatlabs.sunrisesunset.dto.Location(lat, lon);
                SolarEventCalculator calc = new SolarEventCalculator(geo, timeZone);

                // Zenith.OFFICIAL selects the standard sunrise/sunset angle, and each call
                // computes for the current date in the city's time zone.
                String sunrise = calc.computeSunriseTime(Zenith.OFFICIAL, Calendar.getInstance());
                String sunset = calc.computeSunsetTime(Zenith.OFFICIAL, Calendar.getInstance());
                return sunrise + "/" + sunset;
            }
            cursor.close();
        } catch (Exception ex) {}

        return "";
    }

    /**
     * Shows the bitmap in the given widget and makes a tap on it open WidgetActivity for that
     * widget.
     */
    private void updateWidget(Context context, int widgetId, Bitmap bitmap) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        Intent configIntent = new Intent(context, WidgetActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A per-widget action makes each intent distinct. All widgets share request code 0, and
        // FLAG_UPDATE_CURRENT would otherwise let one widget's extras overwrite another's.
        configIntent.setAction("start" + widgetId);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        remoteViews.setImageViewBitmap(R.id.image1, bitmap);
        remoteViews.setOnClickPendingIntent(R.id.image1, configPendingIntent);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Downloads both app images for the configured location. It returns true only if both were
     * saved, and false when no zip is set or anything throws.
     */
    private boolean updateAppData(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String zip = sp.getString("app_zipcode", "");
            String country = sp.getString("app_country", "DK");
            boolean downloadSuccess = false;
            String txtDetails = "";

            boolean useRainModel = sp.getBoolean("app_rainmodel", false);

            // The extra query flag is only appended to the Denmark URLs below.
            if(useRainModel)
                txtDetails += "&eps=true";

            // When automatic mode is on, the location stored by onConnected replaces the
            // configured zip and country, and the replacement is saved.
            if (sp.getBoolean("app_automaticzipcode", false)) {
                zip = sp.getString("locationzip", zip);
                country = sp.getString("locationcountry", country);

                sp.edit().putString("app_zipcode", zip).apply();
                sp.edit().putString("app_country", country).apply();
            }

            if (!zip.equals("")) {
                //Save sunrise and sunset:
                sp.edit().putString("app_sunrisesunset", getSunTimes(zip)).apply();

                // Three URL families: GL, DK, and everything else, which is treated as a world
                // city id. A four-character GL zip is passed to storeGlid together with the
                // preference key; any other GL value is converted with getGlid before building the
                // URL.
                if (country.equals("GL")) {
                    if (zip.length() == 4)
                        WeatherUtils.storeGlid(contentResolver, sp, "app_zipcode", zip);
                    else
                        zip = WeatherUtils.getGlid(contentResolver, zip);

                    downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr_dag1?mode=long&by_gl=" + zip, "byvejr_dag1.png");

                    // The second image is only fetched if the first succeeded, so a failed first
                    // download leaves the older second file in place.
                    if (downloadSuccess)
                        downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr?tabel=dag3_9&by_gl=" + zip, "byvejr_dag3_9.png");

                    String pollenMessage = context.getResources().getString(R.string.pollen_outside_denmark);
                } else if (country.equals("DK")) {
                    downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr_dag1?mode=long&by=" + zip + txtDetails, "byvejr_dag1.png");

                    if (downloadSuccess)
                        downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr?tabel=dag3_9&by=" + zip + txtDetails, "byvejr_dag3_9.png");

                    String pollenMessage = context.getResources().getString(R.string.pollen_not_available);
                } else {
                    downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/world_image?mode=dag1_2&city=" + zip, "byvejr_dag1.png");

                    if (downloadSuccess)
                        downloadSuccess = downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/world_image?mode=dag3_9&city=" + zip, "byvejr_dag3_9.png");

                    String pollenMessage = context.getResources().getString(R.string.pollen_outside_denmark);
                }

                // The last-updated time only moves forward after a complete download.
                if (downloadSuccess) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("app_lastupdated", System.currentTimeMillis());
                    editor.apply();
                }

                return downloadSuccess;
            }

        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Refreshes one widget. type 3 is the large layout with both images, and any other value shows
     * only the first. Returns whether both downloads succeeded, or false when no zip is set or
     * something throws.
     */
    private boolean updateWidgetData(Context context, int widgetId, int type) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String zip = sp.getString("widget_zipcode_" + widgetId, "");
            String country = sp.getString("widget_country_" + widgetId, "DK");
            // Starts true and is cleared by any failed download. Unlike updateAppData, the widget
            // is still redrawn below from whatever files are cached.
            boolean downloadSuccess = true;
            String txtDetails = "";

            boolean useRainModel = sp.getBoolean("widget_rainmodel_" + widgetId, false);

            if(useRainModel)
                txtDetails += "&eps=true";

            if (sp.getBoolean("widget_automaticzipcode_" + widgetId, false)) {
                //Zip have been collected from Android Locations Api:
                zip = sp.getString("locationzip", zip);
                country = sp.getString("locationcountry", country);

                sp.edit().putString("widget_zipcode_" + widgetId, zip).apply();
                sp.edit().putString("widget_country_" + widgetId, country).apply();
            }

            if (!zip.equals("")) {
                //Save sunrise and sunset:
                sp.edit().putString("widget_sunrisesunset_" + widgetId, getSunTimes(zip)).apply();


                if (country.equals("GL")) {
                    if (zip.length() == 4)
                        WeatherUtils.storeGlid(contentResolver, sp, "widget_zipcode_" + widgetId, zip);
                    else
                        zip = WeatherUtils.getGlid(contentResolver, zip);

                    // With the short-circuit ||, the second download is skipped once the first
                    // fails.
                    if (!downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr_dag1?mode=long&by_gl=" + zip, "widget_" + widgetId + "_byvejr_dag1.png")
                            || !downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr?tabel=dag3_9&by_gl=" + zip, "widget_" + widgetId + "_byvejr_dag3_9.png"))
                        downloadSuccess = false;

                    String pollenMessage = context.getResources().getString(R.string.pollen_outside_denmark);
                } else if (country.equals("DK")) {
                    if (!downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr_dag1?mode=long&by=" + zip + txtDetails, "widget_" + widgetId + "_byvejr_dag1.png")
                            || !downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/byvejr?tabel=dag3_9&by=" + zip + txtDetails, "widget_" + widgetId + "_byvejr_dag3_9.png"))
                        downloadSuccess = false;
                } else {
                    if (!downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/world_image?mode=dag1_2&city=" + zip, "widget_" + widgetId + "_byvejr_dag1.png")
                            || !downloadImage(context, "http://servlet.dmi.dk/byvejr/servlet/world_image?mode=dag3_9&city=" + zip, "widget_" + widgetId + "_byvejr_dag3_9.png"))
                        downloadSuccess = false;
                }

                Bitmap bitmap1 = null;
                Bitmap bitmap2 = null;
                Bitmap bitmap = null;

                // Reads the cached file rather than the fresh download, so after a failed download
                // an older image is still shown. Only a missing file falls back to an error card.
                try {
                    FileInputStream inputStream = context.openFileInput("widget_" + widgetId + "_byvejr_dag1.png");
                    bitmap1 = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (FileNotFoundException ex) {
                    String text = context.getResources().getString(R.string.updatingerror);
                    bitmap1 = createTextBitmap(640, 360, text);
                }

                if (type == 3) {
                    try {
                        FileInputStream inputStream2 = context.openFileInput("widget_" + widgetId + "_byvejr_dag3_9.png");
                        bitmap2 = BitmapFactory.decodeStream(inputStream2);
                        inputStream2.close();
                    } catch (FileNotFoundException ex) {
                        String text = context.getResources().getString(R.string.updatingerror);
                        bitmap2 = createTextBitmap(640, 255, text);
                    }
                }

                if (type == 3) {
                    // Stacks the two images vertically. For DK and GL the second starts at y=362,
                    // and 362 + 255 = 617 fills the canvas when it is 255 high like the fallback
                    // card. World cities use 257 + 255 = 512.
                    if (country.equals("DK") || country.equals("GL")) {
                        bitmap = Bitmap.createBitmap(640, 617, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas();

                        c.setBitmap(bitmap);
                        c.drawBitmap(bitmap1, 0, 0, null);
                        c.drawBitmap(bitmap2, 0, 362, null);
                    } else {
                        bitmap = Bitmap.createBitmap(640, 512, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas();

                        c.setBitmap(bitmap);
                        c.drawBitmap(bitmap1, 0, 0, null);
                        c.drawBitmap(bitmap2, 0, 257, null);
                    }
                } else
                    bitmap = bitmap1;

                updateWidget(context, widgetId, bitmap);

                // The widget's timestamp is written even when downloads failed, because an image
                // was shown anyway.
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("widget_lastupdated_" + widgetId, System.currentTimeMillis());
                editor.apply();

                return downloadSuccess;
            }

        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Fetches and decodes an image, rounds its corners and saves it as a private PNG under
     * filename. Returns false if the URL cannot be read, the data is not an image, or the write
     * fails; the old file is then left untouched.
     */
    private boolean downloadImage(Context context, String urlString, String filename) {
        try {
            URL url = new URL(urlString);

            BufferedInputStream imageStream = new BufferedInputStream(url.openStream());

            Bitmap b = BitmapFactory.decodeStream(imageStream);

            if (b != null) {
                b = roundCorners(b);

                FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
                fos.close();

                imageStream.close();
                return true;
            } else {
                imageStream.close();
            }
        } catch (Exception ex) {}

        return false;
    }

    /**
     * Routes the bundle's action: "updateall" covers the app and both widget kinds, while
     * "updateapp", "updatewidgets", "updatelargewidgets" and "updatesinglewidget" each cover one
     * target. Returns false only when an exception escapes.
     */
    private boolean handleUpdate(Context context, Bundle bundleData) {
        try {
            String action = bundleData.getString("action");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Widget-list refreshes ignore their results, so only the app refresh or a
            // single-widget refresh can change the reported success.
            boolean appDataSuccess = true;

            if (action.equals("updateall") || action.equals("updateapp"))
                appDataSuccess = updateAppData(context);

            if (action.equals("updateall") || action.equals("updatewidgets")) {
                ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProvider");
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                for (int appWidgetId : appWidgetIds)
                    updateWidgetData(context, appWidgetId, 1);
            }

            if (action.equals("updateall") || action.equals("updatelargewidgets")) {
                ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProviderLarge");
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                for (int appWidgetId : appWidgetIds)
                    updateWidgetData(context, appWidgetId, 3);
            }

            if (action.equals("updatesinglewidget"))
                appDataSuccess = updateWidgetData(context, bundleData.getInt("widgetid"), bundleData.getInt("widgettype"));

            // Only the two actions started from an open screen report back. State 1 means success
            // and state 2 means failure.
            if (bundleData.getString("action").equals("updateapp") || bundleData.getString("action").equals("updatesinglewidget")) {
                Intent intent = new Intent("com.uw.dmiweather.servicedone");

                if (appDataSuccess)
                    intent.putExtra("state", 1);
                else
                    intent.putExtra("state", 2);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } catch (Exception ex) {
            // A missing action throws here and reports state 2, whatever the request was.
            Intent intent = new Intent("com.uw.dmiweather.servicedone");
            intent.putExtra("state", 2);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return false;
        }

        return true;
    }


    /**
     * Returns true when any target of this request reads its location from the device, telling
     * runSync whether to fetch a location first. On any error it returns false.
     */
    private boolean usesAutomaticZipcode(Context context, Bundle bundleData) {
        boolean automaticZipcode = false;

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            String action = bundleData.getString("action");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (action.equals("updateall") || action.equals("updateapp")) {
                automaticZipcode = sp.getBoolean("app_automaticzipcode", false);
            }

            // && binds before ||, so this block runs for "updatewidgets" always, and for
            // "updateall" only while the app setting has not already answered yes.
            if (!automaticZipcode && action.equals("updateall") || action.equals("updatewidgets")) {
                ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProvider");
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                for (int appWidgetId : appWidgetIds) {
                    if (sp.getBoolean("widget_automaticzipcode_" + appWidgetId, false)) {
                        automaticZipcode = true;
                    }
                }
            }

            // Same grouping as above, applied to the large-widget provider.
            if (!automaticZipcode && action.equals("updateall") || action.equals("updatelargewidgets")) {
                ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProviderLarge");
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                for (int appWidgetId : appWidgetIds) {
                    if (sp.getBoolean("widget_automaticzipcode_" + appWidgetId, false)) {
                        automaticZipcode = true;
                    }
                }
            }

            if (action.equals("updatesinglewidget")) {
                if (sp.getBoolean("widget_automaticzipcode_" + bundleData.getInt("widgetid"), false))
                    automaticZipcode = true;
            }

        } catch (Exception ex) {
            automaticZipcode = false;
        }

        return automaticZipcode;
    }

    /**
     * When the bundle asks for it, fills the targeted widgets with an "updating" card before the
     * slow downloads start. Card sizes match the final images: 640x360 for normal widgets and
     * 640x617 for large ones.
     */
    private void showUpdatingImages(Context context, Bundle bundleData) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            String updatingText = context.getResources().getString(R.string.updatingshort);
            String action = bundleData.getString("action");

            if (bundleData.getBoolean("showupdateimage")) {
                if (action.equals("updateall") || action.equals("updatewidgets")) {
                    //Update all normal widgets:
                    ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProvider");
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                    for (int appWidgetId : appWidgetIds)
                        updateWidget(context, appWidgetId, createTextBitmap(640, 360, updatingText));
                }

                if (action.equals("updateall") || action.equals("updatelargewidgets")) {
                    //Update all large widgets:
                    ComponentName thisWidget = new ComponentName(context, "com.uw.dmiweather.WidgetProviderLarge");
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                    for (int appWidgetId : appWidgetIds)
                        updateWidget(context, appWidgetId, createTextBitmap(640, 617, updatingText));
                }

                if (action.equals("updatesinglewidget")) {
                    Bitmap bitmap;

                    if (bundleData.getInt("widgettype") == 3)
                        bitmap = createTextBitmap(640, 617, updatingText);
                    else
                        bitmap = createTextBitmap(640, 360, updatingText);

                    updateWidget(context, bundleData.getInt("widgetid"), bitmap);
                }

            }

        } catch (Exception ex) {}
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs once the location client connects. It stores the nearest city id, its country and the
     * current time under the keys that runSync polls.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Check that we have needed permissions
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            // A null last location throws on the next line and is swallowed, so no timestamp is
            // written and runSync's wait eventually times out.
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            double lon = location.getLongitude();
            double lat = location.getLatitude();

            String closestCity = findNearestCity(lon, lat);
            // When no city was found the string is "/", which splits into an empty array. Reading
            // temp[1] then throws, and nothing is stored.
            String[] temp = closestCity.split("/");
            String cityId = temp[1];
            String country = temp[0];

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("locationzip", cityId);
            editor.putString("locationcountry", country);
            editor.putLong("locationzipage", System.currentTimeMillis());
            editor.apply();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Runs one sync request described by bundleData: "synctype", "action", and for single widgets
     * "widgetid", "widgettype" and "showupdateimage". Returns false when the network check fails,
     * the location wait times out for an interactive action, or an exception occurs.
     */
    public boolean runSync(Context ctx, Bundle bundleData) {
        // These fields must be set before any helper or the location callback runs, since both
        // read them.
        context = ctx;
        contentResolver = context.getContentResolver();

        try {
            int syncType = bundleData.getInt("synctype", 0);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            //Check network availability and the wifi-only setting:
            if (syncType == 1) {
                int networkType = WeatherUtils.getActiveNetworkType(context);

                // -1 means no active network. With the wifi-only setting, types below 1 are
                // rejected too. The check only applies when synctype is 1.
                if (networkType == -1)
                    return false;
                else if (sp.getBoolean("wifionly", false) && networkType < 1)
                    return false;
            }

            //Check if CityProvider database exists:
            CityProvider.CityDatabaseHelper dbHelper = new CityProvider.CityDatabaseHelper(context);

            // Restores the city database first, because every city and sun-time query goes through
            // it.
            if (!dbHelper.databaseExists()) {
                dbHelper.replaceDatabase();
            }

            apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

            // Placeholders are shown before any location wait, so the widgets signal activity
            // during the delay.
            showUpdatingImages(context, bundleData);

            if (!usesAutomaticZipcode(context, bundleData)) {
                return handleUpdate(context, bundleData);

            } else {
                //Uses automatic zipcode and therefore Android Location Api:

                if (WeatherUtils.checkPlayServices(context, false)) {
                    long time = System.currentTimeMillis();
                    long locationTime = sp.getLong("locationzipage", 0);

                    // A stored location younger than one minute is reused without connecting. For
                    // example, one saved 30 s ago gives locationTime > time - 60000, so the block
                    // is skipped.
                    if (locationTime == 0 || locationTime < time - (60 * 1000)) {
                        apiClient.connect();
                        int counter = 0;

                        // Wait up to 5 seconds for onConnected to store a fresh location
                        while (locationTime < time && counter < 5000) {
                            synchronized (this) {
                                try {
                                    wait(500);
                                } catch (Exception ex) {}
                            }

                            counter += 500;
                            locationTime = sp.getLong("locationzipage", 0);
                        }

                        apiClient.disconnect();

                        // On timeout, only the two interactive actions abort with state 3. Other
                        // actions fall through and update with the older stored location.
                        if (locationTime < time) {
                            if (bundleData.getString("action").equals("updateapp") || bundleData.getString("action").equals("updatesinglewidget")) {
                                Intent intent = new Intent("com.uw.dmiweather.servicedone");
                                intent.putExtra("state", 3);

                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                return false;
                            }
                        }
                    }
                }

                // Also reached when Play services are unavailable, in which case the previously
                // stored location is used as-is.
                return handleUpdate(context, bundleData);
            }
        } catch (Exception ex) {
            // Any unexpected error reports state 2 to listeners, matching handleUpdate's failure
            // broadcast.
            Intent intent = new Intent("com.uw.dmiweather.servicedone");
            intent.putExtra("state", 2);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return false;
        }
    }
}
