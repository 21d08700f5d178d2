/*
 * Picks and opens a store link for the app based on Build.MANUFACTURER: Amazon devices, HUAWEI
 * devices with an alternative store, or a fallback URL. Links come as "details?id=PKG" forms,
 * which each method rewrites for its store.
 */
package com.eltara.murugantamilsongs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Finds and opens the app's page in the device's store.
 */
public class MarketLinkUtils
{
  public static boolean isAmazonStore()
  {
    // Exact, case-sensitive match on Build.MANUFACTURER.
    return "Amazon".equals(Build.MANUFACTURER);
  }
  public static boolean isAlternativeStore()
  {
    return "HUAWEI".equals(Build.MANUFACTURER);
  }
  /** Amazon's form "android?p=PKG" of a "details?id=PKG" link, or "" for any other link. */
  public static String getAmazonAppId(final String link)
  {
    // Example: "details?id=com.x" gives "android?p=com.x".
    return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
  }
  /** The alternative store's URL of a "details?id=PKG" link when an app on the device opens it, else null. */
  public static String getAlternativeStoreUrl(final Context context, final String link)
  {
    if (link.startsWith("details?id="))
    {
      final String url = "appmarket://" + link;
      // resolveActivity returns null when no installed app handles the URL, and the method then
      // returns null.
      if (viewIntent(url).resolveActivity(context.getPackageManager()) != null)
      {
        return url;
      }
    }
    return null;
  }
  /** Opens uri, or fallbackUrl when no activity handles uri; a toast says when neither opens. */
  public static void openMarketLink(final Context context, final String uri, final String fallbackUrl)
  {
    try
    {
      // When no activity handles uri, startActivity throws ActivityNotFoundException, which leads
      // to trying the fallback.
      context.startActivity(viewIntent(uri));
    }
    catch (ActivityNotFoundException e)
    {
      try
      {
        context.startActivity(viewIntent(fallbackUrl));
      }
      catch (ActivityNotFoundException e1)
      {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    }
  }
  private static Intent viewIntent(final String uri)
  {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //The context need not be an activity
    return intent;
  }
}
