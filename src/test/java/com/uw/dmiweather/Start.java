/*
 * Launches AppActivity under Robolectric and prints its title, the text of the page loaded into
 * the displayDoc web view, the link of each left drawer entry, the showing dialog if any, and the
 * next activity started. It asserts nothing, so it fails only if one of those views or calls
 * throws.
 */
package com.uw.dmiweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start harness (README): launches AppActivity, the launcher, on a fresh install under
 * Robolectric, and prints what its screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    // Idles the main looper so the work posted during setup has run before anything is read.
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("== " + activity.getTitle());
    WebView webView = activity.findViewById(R.id.displayDoc);
    ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
    // The shadow keeps the data passed to loadData, decoded here from Base64 as UTF-8; with no
    // load yet the page is empty.
    String page = data == null ? "" : new String(Base64.decode(data.data, Base64.DEFAULT), "UTF-8");
    // Removes script and style blocks with their content, using the back reference \1 to match the
    // same closing tag, then every other tag, and collapses whitespace so the page prints on one
    // line.
    System.out.println("Page: " + page.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
    // Each drawer item is a Map, and only its link value is printed.
    for (int i = 0; i < drawer.getCount(); i++)
      System.out.println("Drawer: " + ((java.util.Map<?, ?>) drawer.getItem(i)).get("link"));
    // The cast to AlertDialog throws if the showing dialog is of another kind.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf((android.app.AlertDialog) dialog).getMessage());
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next != null)
      System.out.println("Next activity: " + next.getComponent().getClassName());
  }
}
