/*
 * Static check for a connected active network, using a Context stored by setContext, which must
 * run before isAvailable.
 */
package com.eltara.murugantamilsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network.
 */
public class NetworkUtils
{
  /** Keeps the application Context that isAvailable asks. */
  public static void setContext(final Context context)
  {
    NetworkUtils.context = context;
  }
  public static boolean isAvailable()
  {
    final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when no network is active, as after AppStart's offline step, which gives false.
    final NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
  private static Context context;
}
