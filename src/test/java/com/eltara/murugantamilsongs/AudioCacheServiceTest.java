/*
 * Tests the audio cache service end to end against a local HTTP server that serves a fixed
 * 20000-byte body as audio/mpeg, a small HTML page for paths ending in .html, a 404 for paths
 * starting with /missing and a trickled body for paths starting with /slow. A receiver records
 * every cache broadcast in order, so each test can check outcomes both through the service's
 * getters and through broadcast extras. Tests drive the service with intents built by action, and
 * reach the service object from host either directly or through its binder.
 */
package com.eltara.murugantamilsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService's jobs, its services joined as the manifest joins them, against songs served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Static but refilled from seed 7 before every test, so each test serves the same bytes and a
   * download can be compared byte for byte.
   */
  private static final byte[] SONG = new byte[20000];
  private final Application application = RuntimeEnvironment.getApplication();
  private final AppStart host = new AppStart();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Holds the Accept header of each request the server sees, so its size counts the requests made.
   */
  private final List<String> accepts = new ArrayList<>();
  private HttpServer server;
  private String a, b;

  @Before
  public void serveSongs() throws IOException
  {
    new Random(7).nextBytes(SONG);
    // Port 0 lets the system choose a free port, and a and b are built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange ->
    {
      final String path = exchange.getRequestURI().getPath();
      accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
      // Only paths ending in .html get the HTML body and text/html type. Every other path gets
      // SONG as audio/mpeg.
      final byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The status is chosen by path prefix alone, so a /missing path still sends a full body
      // after the 404.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        // A slow path sends 200 pieces of 100 bytes with a 10 ms sleep after each. Any other path
        // sends its whole body in one write with no sleep.
        final int piece = path.startsWith("/slow") ? 100 : body.length; //A slow song takes two seconds
        // Piece always divides the body evenly here, because slow paths serve the 20000-byte SONG,
        // so a write never runs past the end.
        for (int sent = 0; sent < body.length; sent += piece)
        {
          out.write(body, sent, piece);
          out.flush();
          Thread.sleep(piece < body.length ? 10 : 0);
        }
      }
      catch (InterruptedException | IOException e)
      {
        //The client went away
      }
    });
    server.start();
    a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    b = a.replace("a.mp3", "b.mp3");
    // Registered on the application, not exported, for the filter AppStart.audioCacheBroadcasts()
    // gives, so broadcasts holds every cache broadcast in arrival order.
    application.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
        broadcasts.add(intent);
      }
    }, AppStart.audioCacheBroadcasts(), Context.RECEIVER_NOT_EXPORTED);
  }

  @After
  public void stopServing()
  {
    // A delay of 0 closes the server at once without waiting for exchanges still sending.
    server.stop(0);
  }

  /**
   * For example, action("DOWNLOAD", "FROM_URI", a) targets AudioCacheService with action ending
   * AudioCache.action.DOWNLOAD and extra FROM_URI set to a. A null value still puts the key.
   */
  private Intent action(final String action, final String key, final String value)
  {
    return new Intent("com.eltara.murugantamilsongs.AudioCache.action." + action, null, application, AudioCacheService.class)
      .putExtra("com.eltara.murugantamilsongs.extra." + key, value);
  }

  private AudioCacheService bound()
  {
    // Unwraps the service instance from the ServiceBinder that onBind(null) returns.
    return ((ServiceBinder) host.service(AudioCacheService.class).onBind(null)).getService();
  }

  /** The extra of the last AudioCache broadcast of the action, which must have been sent. */
  private String extra(final String action, final String key)
  {
    Intent found = null;
    for (final Intent intent : broadcasts)
    {
      // Overwriting on every match makes the last broadcast of that action win.
      found = intent.getAction().endsWith("broadcast." + action) ? intent : found;
    }
    assertTrue(action + " was broadcast", found != null);
    // String.valueOf turns any extra type into text, so a boolean true reads "true".
    return String.valueOf(found.getExtras().get("com.eltara.murugantamilsongs.extra." + key));
  }

  private List<String> statusChanges()
  {
    // Collects the STATUS extra of every STATUS_CHANGE broadcast, in the order they arrived.
    final List<String> statuses = new ArrayList<>();
    for (final Intent intent : broadcasts)
    {
      if (intent.getAction().endsWith("STATUS_CHANGE"))
      {
        statuses.add(intent.getStringExtra("com.eltara.murugantamilsongs.extra.STATUS"));
      }
    }
    return statuses;
  }

  @Test
  public void boundClientHearsADownloadAndQueriesTheCache() throws Exception
  {
    host.start(action("START", "FROM_URI", null));
    final AudioCacheService service = bound();
    final List<String> heard = new ArrayList<>();
    // The listener is set before DOWNLOAD, so it hears all three states, and the broadcasts must
    // carry the same sequence.
    service.setListener((fromUri, status) -> heard.add(status.name()));
    host.start(action("DOWNLOAD", "FROM_URI", a));
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
    assertEquals(heard, statusChanges());
    assertEquals(a, extra("STATUS_CHANGE", "FILE"));
    assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(a));
    assertTrue(service.isCached(a));
    assertEquals(new File(service.getPath(), "a.mp3").getPath(), service.getItem(a).filePath);
    // A uri never requested reports NONE, is not cached and yields an item with an empty filePath.
    assertEquals(DownloadStatus.NONE, service.getStatus(b));
    assertFalse(service.isCached(b));
    assertEquals("", service.getItem(b).filePath);
  }

  @Test
  public void mapKnowsAUriOnceASetterMadeItsItem()
  {
    final AudioCacheMap map = new AudioCacheMap();
    assertFalse(map.containsItem(a));
    // A setter alone creates the item, and its status starts as NONE.
    map.setProgress(a, 5);
    assertTrue(map.containsItem(a));
    assertEquals(DownloadStatus.NONE, map.getStatus(a));
    // The generated path joins the cache folder with the uri's file name: a gives getPath()/a.mp3.
    map.setFilePath(a, map.generateFilePath(a));
    assertEquals(new File(map.getPath(), "a.mp3").getPath(), map.getDownloadPath(a));
  }

  @Test
  public void downloadsASongOnceIntoTheCache() throws Exception
  {
    host.start(action("DOWNLOAD", "FROM_URI", a).putExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", true));
    final AudioCacheService service = host.service(AudioCacheService.class);
    final String path = service.getFilePath(a);
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertEquals(Arrays.asList("audio/*"), accepts);
    assertEquals(path, extra("DOWNLOADING", "TO_PATH"));
    assertEquals(a, extra("DOWNLOADED", "FROM_URI"));
    assertEquals(path, extra("DOWNLOADED", "TO_PATH"));
    assertEquals("true", extra("DOWNLOADED", "AUTOPLAY"));
    // A second DOWNLOAD of a cached song broadcasts ALREADY_IN_CACHE, leaves the status READY and
    // makes no new request, so accepts still holds one entry.
    host.start(action("DOWNLOAD", "FROM_URI", a));
    assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
    assertEquals(DownloadStatus.READY, service.getStatus(a));
    assertEquals(1, accepts.size());
  }

  @Test
  public void cancelStopsASlowDownloadBeforeItEnds() throws Exception
  {
    final String slow = a.replace("a.mp3", "slow.mp3");
    host.hand(action("DOWNLOAD", "FROM_URI", slow));
    host.hand(shadowOf(application).getNextStartedService()); //FileDownloader, left to run
    final AudioCacheService service = bound();
    // Polls up to 1000 times at 10 ms, idling the main looper so posted changes land, until the
    // status reads DOWNLOADING. The cancel then arrives while the two-second body is still coming
    // in.
    for (int i = 0; i < 1000 && service.getStatus(slow) != DownloadStatus.DOWNLOADING; i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    service.cancelDownload(slow);
    host.settle();
    assertEquals(DownloadStatus.CANCELLED, service.getStatus(slow));
    // No partial file remains after a cancelled download.
    assertFalse(new File(service.getFilePath(slow)).exists());
  }

  @Test
  public void refusedOrFailedDownloadsKeepNoFileAndNoNetworkStartsNothing() throws Exception
  {
    // page.html must fail on its content type and missing.mp3 on its 404. In each case the error
    // message names that cause and no file is kept.
    for (final String name : new String[] {"page.html", "missing.mp3"})
    {
      final String uri = a.replace("a.mp3", name);
      host.start(action("DOWNLOAD", "FROM_URI", uri));
      final AudioCacheService service = host.service(AudioCacheService.class);
      assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertEquals(uri, extra("ERROR", "FILE"));
      assertTrue(extra("ERROR", "ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
    }
    // With no active network, requestDownload returns false and starts no service.
    shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(host.service(AudioCacheService.class).requestDownload(a, false, false));
    assertNull(shadowOf(application).getNextStartedService());
  }

  @Test
  public void deletesACachedSongAndTellsWhenItCannot() throws Exception
  {
    host.start(action("DOWNLOAD", "FROM_URI", a));
    final AudioCacheService service = bound();
    final String path = service.getFilePath(a);
    shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); //Deleting needs no network
    host.start(action("DELETE", "FROM_URI", a));
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(a));
    // Deleting leaves the status READY rather than NONE.
    assertEquals(DownloadStatus.READY, service.getStatus(a));
    assertEquals(a, extra("DELETED", "FROM_URI"));
    assertEquals(path, extra("DELETED", "TO_PATH"));
    // Once the song is no longer cached, deleteAudio returns false.
    assertFalse(service.deleteAudio(a));
    assertTrue(new File(path, "inside").mkdirs()); //A folder that holds a file stands at the song's path
    // Marking the song cached again makes DELETE try the folder, which holds a file. The item
    // stays cached and the ERROR message contains the path.
    service.setCached(a, true);
    host.start(action("DELETE", "FROM_URI", a));
    assertTrue(service.isCached(a));
    assertTrue(extra("ERROR", "ERROR_MESSAGE").contains(path));
  }

  @Test
  public void savesAndLoadsTheIndexWithEveryItem() throws Exception
  {
    host.start(action("DOWNLOAD", "FROM_URI", a));
    host.start(action("DOWNLOAD", "FROM_URI", b));
    final AudioCacheService first = host.service(AudioCacheService.class);
    // b gets status READY and progress 42 before saving, so both fields are checked after loading.
    first.setStatusWithProgress(b, 42, DownloadStatus.READY);
    // A null FILENAME saves under the default name checked below.
    host.start(action("SAVE_CACHE", "FILENAME", null));
    assertEquals("com.eltara.murugantamilsongs_cache.dat", extra("SAVED", "FILENAME"));
    final String path = first.getPath(), pathOfA = first.getFilePath(a), pathOfB = first.getFilePath(b);
    // The service is stopped before LOAD_CACHE, so the checks below read what the load brought
    // back.
    host.stop(AudioCacheService.class);
    host.start(action("LOAD_CACHE", "FILENAME", "com.eltara.murugantamilsongs_cache.dat"));
    final AudioCacheService second = host.service(AudioCacheService.class);
    assertEquals("com.eltara.murugantamilsongs_cache.dat", extra("LOADED", "FILENAME"));
    assertEquals(path, second.getPath());
    assertEquals(pathOfA, second.getFilePath(a));
    assertEquals(pathOfB, second.getFilePath(b));
    assertTrue(second.isCached(a) && second.isCached(b));
    assertEquals(DownloadStatus.DOWNLOADED, second.getStatus(a));
    assertEquals(DownloadStatus.READY, second.getStatus(b));
    assertEquals(42, second.getItem(b).progress);
    // After clearing, a single setStatus on the loaded service must produce exactly one
    // STATUS_CHANGE once the main looper has run.
    broadcasts.clear();
    second.setStatus(a, DownloadStatus.READY);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("READY"), statusChanges());
    // Loading a file that does not exist broadcasts ERROR and leaves the current items in place.
    host.start(action("LOAD_CACHE", "FILENAME", "missing.dat"));
    extra("ERROR", "FILE");
    assertTrue(second.isCached(b));
  }

  @Test
  public void requestPlaySwitchesTheIndexAndStopSavesIt() throws Exception
  {
    host.start(action("DOWNLOAD", "FROM_URI", a));
    host.start(action("SAVE_CACHE", "FILENAME", "one.dat"));
    host.start(action("DOWNLOAD", "FROM_URI", b));
    host.start(action("SAVE_CACHE", "FILENAME", "two.dat"));
    final AudioCacheService service = bound();
    // one.dat was saved before b was downloaded, so loading it leaves b uncached.
    service.requestPlay("one.dat");
    host.settle();
    assertFalse(service.isCached(b));
    broadcasts.clear();
    service.setProgress(a, 7);
    // Switching indexes first saves the current one back to one.dat, keeping a's progress of 7, so
    // SAVED is broadcast before LOADED.
    service.requestPlay("two.dat");
    host.settle();
    assertEquals("one.dat", extra("SAVED", "FILENAME"));
    assertEquals("two.dat", extra("LOADED", "FILENAME"));
    assertTrue(broadcasts.get(0).getAction().endsWith("SAVED"));
    assertTrue(service.isCached(b));
    service.setProgress(b, 9);
    final Intent loaded = new Intent("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.LOADED");
    // The service listens for the loader's LOADED broadcast only while it runs.
    assertTrue(shadowOf(application).hasReceiverForIntent(loaded));
    // Stopping saves the current index, so two.dat keeps b's progress of 9, as the last load
    // checks.
    host.stop(AudioCacheService.class);
    assertFalse(shadowOf(application).hasReceiverForIntent(loaded));
    host.start(action("LOAD_CACHE", "FILENAME", "one.dat"));
    assertEquals(7, host.service(AudioCacheService.class).getItem(a).progress);
    host.stop(AudioCacheService.class);
    host.start(action("LOAD_CACHE", "FILENAME", "two.dat"));
    assertEquals(9, host.service(AudioCacheService.class).getItem(b).progress);
  }
}
