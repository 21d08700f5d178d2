/*
 * Drives the app's services under Robolectric from a script in the "steps" system property and
 * prints every AudioCacheService broadcast. Each step starts AudioCacheService with an action and
 * extras, or opens the store link, stops the service, or drops the network. After each start,
 * settle repeats a cycle until no service start remains. It hands started services their intents,
 * joins download threads, drains the AsyncTask queue and idles the main looper. Broadcasts and
 * their follow-on work therefore land before the next step.
 */
package com.eltara.murugantamilsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The start: does the Android system's part for the app under Robolectric (README.md tells its steps), and the tests' host.
 * Its name keeps `mvn test` from running it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
  @Test
  public void run() throws Exception
  {
    final Application application = RuntimeEnvironment.getApplication();
    application.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
        // Example: action "com.eltara.murugantamilsongs.AudioCache.broadcast.SAVED" with extra
        // "com.eltara.murugantamilsongs.extra.FILENAME" = c prints "broadcast SAVED FILENAME=c".
        final StringBuilder line = new StringBuilder(intent.getAction().replace("com.eltara.murugantamilsongs.AudioCache.broadcast.", "broadcast "));
        for (final String key : intent.getExtras().keySet())
        {
          line.append(' ').append(key.replace("com.eltara.murugantamilsongs.extra.", "")).append('=').append(intent.getExtras().get(key));
        }
        System.out.println(line);
      }
    }, audioCacheBroadcasts(), Context.RECEIVER_NOT_EXPORTED);
    // Sets Build.MANUFACTURER, which MarketLinkUtils reads to pick a store.
    if (System.getProperty("manufacturer") != null)
    {
      ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
    }
    // Steps are split on ";", and the default is a single START step.
    for (final String step : System.getProperty("steps", "START").split(";"))
    {
      final String[] words = step.trim().split("\\s+");
      System.out.println("step: " + step.trim());
      if (words[0].equals("market"))
      {
        // Prints what the market step opened: the activity's action and data, else the latest
        // toast, else "nothing opened".
        new Market73467().runIntent(application);
        final Intent started = shadowOf(application).getNextStartedActivity();
        final String toast = ShadowToast.getTextOfLatestToast();
        System.out.println((started != null) ? "activity: " + started.getAction() + " " + started.getData()
          : (toast != null) ? "toast: " + toast : "nothing opened");
      }
      else if (words[0].equals("stop"))
      {
        stop(AudioCacheService.class);
      }
      else if (words[0].equals("offline"))
      {
        // Leaves no active network, so NetworkUtils.isAvailable returns false.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      }
      else
      {
        // Example: step "START AUTOPLAY=true X=y" starts action
        // "com.eltara.murugantamilsongs.AudioCache.action.START" with boolean extra AUTOPLAY and
        // string extra X.
        final Intent intent = new Intent("com.eltara.murugantamilsongs.AudioCache.action." + words[0], null, application, AudioCacheService.class);
        for (int i = 1; i < words.length; i++)
        {
          final String[] pair = words[i].split("=", 2);
          final String key = "com.eltara.murugantamilsongs.extra." + pair[0];
          if (pair[1].equals("true") || pair[1].equals("false"))
          {
            intent.putExtra(key, Boolean.parseBoolean(pair[1]));
          }
          else intent.putExtra(key, pair[1]);
        }
        start(intent);
      }
    }
  }
  /** Every broadcast of AudioCacheService. */
  public static IntentFilter audioCacheBroadcasts()
  {
    final IntentFilter filter = new IntentFilter();
    for (final String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
    {
      filter.addAction("com.eltara.murugantamilsongs.AudioCache.broadcast." + name);
    }
    // Needed because a broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that
    // category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }
  /** Hands the intent to its service, then runs what the app started and waits for their work. */
  public final void start(final Intent intent) throws Exception
  {
    hand(intent);
    settle();
  }
  /** Hands the intent to the running instance of its service, created first when there is none, as Android does. */
  public final void hand(final Intent intent) throws Exception
  {
    final String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null)
    {
      // The first start creates the service, as Android runs onCreate once per instance.
      controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      services.put(name, controller);
    }
    else controller.withIntent(intent);
    // startId grows with each start across all services, so each start gets a distinct id.
    controller.startCommand(0, ++startId);
  }
  /** Runs the services that the app started, waits for their threads and tasks, and delivers the broadcasts, until nothing more starts. */
  public final void settle() throws Exception
  {
    do
    {
      // Services that the app itself started, such as the loader or saver, are handed their
      // intents here.
      for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); next != null;
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
      {
        hand(next);
      }
      for (final Thread thread : Thread.getAllStackTraces().keySet())
      {
        // Download threads are found by the name that FileDownloader gives them.
        if (thread.getName().equals("FileDownloader"))
        {
          thread.join();
        }
      }
      final CountDownLatch tasks = new CountDownLatch(1);
      // AsyncTask.execute(Runnable) queues on SERIAL_EXECUTOR, so this countdown runs only after
      // the loader and saver tasks already queued.
      AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown); //Runs after the tasks before it
      tasks.await();
      // Broadcasts sent from worker threads are delivered on the main looper, so idling runs the
      // receivers, which may start more services.
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
  }
  /** Stops the running instance of the service. */
  public final void stop(final Class<? extends Service> service) throws Exception
  {
    // Destroys the instance, so the next intent for that service creates a new one.
    services.remove(service.getName()).destroy();
    settle();
  }
  /** The running instance of the service. */
  public final <T extends Service> T service(final Class<T> service)
  {
    return service.cast(services.get(service.getName()).get());
  }
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;
}
