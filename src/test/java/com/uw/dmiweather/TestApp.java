/*
 * Shared helpers for the Robolectric tests. until polls the main looper while background work
 * runs, page decodes what a web view was given, and database and count reach the city database
 * through CityProvider. The Servlet rule starts the local image server for each test and points
 * the JVM's HTTP proxy at it, so the app's own URLs reach it unchanged.
 */
package com.uw.dmiweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import servlet.ImageServlet;

/** Test helpers: the host's part that the app expects around it. */
final class TestApp
{
  /** Runs the main looper until the condition holds, as background work finishes. */
  static void until(Callable<Boolean> condition) throws Exception
  {
    // Deadline of 10 s; once it has passed the next round fails the test with timed out instead of
    // spinning forever.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Each round idles the looper before testing the condition, so callbacks posted from
      // background threads run, then sleeps 20 ms to let those threads progress.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** The HTML last loaded into the web view, "" if none. */
  static String page(WebView webView) throws Exception
  {
    return shadowOf(webView).getLastLoadData() == null ? ""
        : new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
  }

  /** Copies the shipped city database into place, as settings or the first sync do. */
  static void database()
  {
    new CityProvider.CityDatabaseHelper(RuntimeEnvironment.getApplication()).replaceDatabase();
  }

  /** The first column of the first row of raw SQL run through the city provider. */
  static int count(String sql)
  {
    // The SQL is passed as the selection of the rawcity URI; if no row comes back moveToFirst
    // returns false and getInt throws.
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.uw.dmiweather.CityProvider/rawcity"), null, sql, null, null);
    c.moveToFirst();
    int n = c.getInt(0);
    c.close();
    return n;
  }

  /** Runs the image servlet's stand-in around each test, with the JVM's HTTP proxy pointed at it. */
  static final class Servlet extends ExternalResource
  {
    private ImageServlet servlet;

    List<String> requests()
    {
      return servlet.requests;
    }

    void stop()
    {
      servlet.stop();
    }

    @Override
    protected void before() throws Exception
    {
      servlet = new ImageServlet();
      // Only the http properties are set, so plain HTTP connections go to the local server on its
      // random port while HTTPS ones are not redirected.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(servlet.getPort()));
    }

    @Override
    protected void after()
    {
      servlet.stop();
    }
  }
}
