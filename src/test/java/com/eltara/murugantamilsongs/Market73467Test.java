/*
 * Tests Market73467.runIntent against a package manager that resolves only the VIEW links
 * registered by install, so the link that opens shows which store the code picks for the device
 * maker. opened runs it once and reports the started activity's data, the latest toast or nothing.
 */
package com.eltara.murugantamilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Market73467 opens the app's page in the device's store. */
@RunWith(RobolectricTestRunner.class)
public class Market73467Test
{
  private final Application application = RuntimeEnvironment.getApplication();

  @Before
  public void onlyInstalledAppsOpenLinks()
  {
    // Starting an activity that no registered app resolves then fails, so an unregistered link
    // never counts as opened.
    shadowOf(application).checkActivities(true);
  }

  /** An app on the device opens the uri. */
  private void install(final String uri)
  {
    final ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "store";
    info.activityInfo.name = "store.Open";
    shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
  }

  /** What runIntent opened, or "toast: " and what it showed, or "nothing". */
  private String opened()
  {
    new Market73467().runIntent(application);
    final Intent started = shadowOf(application).getNextStartedActivity();
    if (started != null)
    {
      // The new-task flag is required because the activity is started from the application
      // context.
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
      return started.getDataString();
    }
    return (ShadowToast.getTextOfLatestToast() != null) ? "toast: " + ShadowToast.getTextOfLatestToast() : "nothing";
  }

  @Test
  public void opensThePlayPageOrItsWebFallback()
  {
    // With only the web page resolvable, that page opens. Once a market app is also registered,
    // the market link wins.
    install("http://play.google.com/store/apps/details?id=com.eltara.murugantamilsongs");
    assertEquals("http://play.google.com/store/apps/details?id=com.eltara.murugantamilsongs", opened());
    install("market://details?id=com.eltara.murugantamilsongs");
    assertEquals("market://details?id=com.eltara.murugantamilsongs", opened());
  }

  @Test
  public void otherMakersOpenTheirStoresAndOtherLinksOpenNothing()
  {
    ShadowBuild.setManufacturer("Amazon");
    install("amzn://apps/android?p=com.eltara.murugantamilsongs");
    assertEquals("amzn://apps/android?p=com.eltara.murugantamilsongs", opened());
    // A developer path gives no Amazon app id, only the empty string.
    assertEquals("", MarketLinkUtils.getAmazonAppId("developer?id=eltara"));
    ShadowBuild.setManufacturer("HUAWEI");
    // On HUAWEI with no appmarket app registered, nothing opens and no toast is shown.
    assertEquals("nothing", opened());
    install("appmarket://details?id=com.eltara.murugantamilsongs");
    assertEquals("appmarket://details?id=com.eltara.murugantamilsongs", opened());
    // A developer path gives no alternative store link on HUAWEI. When neither the market nor the
    // web link resolves, openMarketLink shows the failure toast.
    assertNull(MarketLinkUtils.getAlternativeStoreUrl(application, "developer?id=eltara"));
    MarketLinkUtils.openMarketLink(application, "market://search?q=x", "http://play.google.com/store/search?q=x");
    assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
  }
}
