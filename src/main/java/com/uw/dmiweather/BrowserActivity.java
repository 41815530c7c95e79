/*
 * A plain in-app browser: it fills the activity with a JavaScript-enabled WebView, loads the URL
 * passed in the intent, and closes on the action bar's up arrow.
 */
package com.uw.dmiweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra; links followed on it stay in this view.
 */
public class BrowserActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("url"));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The up arrow finishes the activity instead of navigating to a parent, so the user returns to
    // whatever screen launched the browser.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
