package com.uw.dmiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
  @Test
  public void firstLaunchWithoutPlayServicesOpensSettingsOnceThenWelcomes() throws Exception
  {
    AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ShadowActivity.IntentForResult next = shadowOf(first).getNextStartedActivityForResult();
    assertEquals(AppConfigure.class.getName(), next.intent.getComponent().getClassName());
    assertEquals(10, next.requestCode);

    AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
    assertTrue(TestApp.page((WebView) second.findViewById(R.id.displayDoc)).contains(second.getString(R.string.app_welcome)));
    assertEquals(null, shadowOf(second).getNextStartedActivityForResult());
  }
}
