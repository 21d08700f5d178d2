/*
 * Android service that owns the per-URI audio download cache and acts as its front door. Reads and
 * writes pass straight to the AudioCacheStore field, with neutral defaults once onDestroy has
 * cleared it. requestDownload either reports an existing file by broadcast or starts
 * FileDownloader. The cache map itself is written and read by the separate AudioCacheSaver and
 * AudioCacheLoader services, and requestPlay saves the loaded map before a different file is
 * loaded. onCreate registers receivers for the downloader, saver and loader broadcasts, the
 * package-private broadcast helpers announce cache events to controls, and onDestroy unregisters
 * everything, saves and drops the cache.
 */
package com.eltara.murugantamilsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** Service for audio caching.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
  /**
   * Every read method falls back to a neutral value (CacheItem.empty(), DownloadStatus.NONE, an
   * empty string or false) when cache is null, which onDestroy sets, so late callers get defaults
   * instead of a NullPointerException.
   */
  @Override //AudioCacheStore
  public final CacheItem getItem(final String fromUri)
  {
    return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
  }
  @Override //AudioCacheStore
  public final DownloadStatus getStatus(final String fromUri)
  {
    return (cache != null) ? cache.getStatus(fromUri) : DownloadStatus.NONE;
  }
  @Override //AudioCacheStore
  public final String getDownloadPath(final String fromUri)
  {
    return (cache != null) ? cache.getDownloadPath(fromUri) : "";
  }
  //Methods that modify AudioCache instance
  @Override //AudioCacheStore
  public final void setListener(final AudioCacheListener listener)
  {
    // Kept on the service only and not passed into the cache; the cache's own listener is the
    // CacheMapListener attached in onCreate.
    this.listener = listener;
  }
  /**
   * Like the other setters, this silently does nothing once cache has been cleared in onDestroy.
   */
  @Override //AudioCacheStore
  public final void setProgress(final String fromUri, final int progress)
  {
    if (cache != null)
    {
      cache.setProgress(fromUri, progress);
    }
  }
  @Override //AudioCacheStore
  public final void setCached(final String fromUri, final boolean cached)
  {
    if (cache != null)
    {
      cache.setCached(fromUri, cached);
    }
  }
  @Override //AudioCacheStore
  public final void setStatus(final String fromUri, final DownloadStatus status)
  {
    if (cache != null)
    {
      cache.setStatus(fromUri, status);
    }
  }
  @Override //AudioCacheStore
  public final void setStatusWithProgress(final String fromUri, final int progress, final DownloadStatus status)
  {
    if (cache != null)
    {
      cache.setStatusWithProgress(fromUri, progress, status);
    }
  }
  @Override //AudioCacheStore
  public final void setFilePath(final String fromUri, final String toPath)
  {
    if (cache != null)
    {
      cache.setFilePath(fromUri, toPath);
    }
  }
  @Override //AudioCacheStore
  public final boolean isCached(final String fromUri)
  {
    return (cache != null) ? cache.isCached(fromUri) : false;
  }
  @Override //AudioCacheStore
  public final String getFilePath(final String fromUri)
  {
    return (cache != null) ? cache.getFilePath(fromUri) : "";
  }
  @Override //AudioCacheStore
  public final boolean containsItem(final String fromUri)
  {
    return (cache != null) ? cache.containsItem(fromUri) : false;
  }
  @Override //AudioCacheStore
  public final String generateFilePath(final String fromUri)
  {
    return (cache != null) ? cache.generateFilePath(fromUri) : "";
  }
  @Override //AudioCacheStore
  public final String getPath()
  {
    return (cache != null) ? cache.getPath() : "";
  }
  /**
   * Returns true when the file was already on disk or a download was handed to FileDownloader, and
   * false for a null or empty URI, a missing cache, or no network. Example: with overwrite false,
   * an entry marked cached but whose file was deleted from disk falls through to a fresh download.
   */
  public final boolean requestDownload(final String fromUri, final boolean overwrite, final boolean autoPlay)
  {
    if (cache != null && fromUri != null && fromUri.length() > 0)
    {
      if (!overwrite && cache.isCached(fromUri))
      {
        final String toPath = cache.getFilePath(fromUri);
        final File file = new File(toPath);
        // The cached flag alone is not trusted; only an existing file skips the network, setting
        // READY and broadcasting ALREADY_IN_CACHE with the caller's autoPlay.
        if (file.exists())
        {
          cache.setStatus(fromUri, DownloadStatus.READY);
          final Intent intent1 = new Intent();
          intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent1.addCategory(Intent.CATEGORY_DEFAULT);
          intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
          intent1.putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath);
          intent1.putExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", autoPlay);
          sendBroadcast(intent1);
          return true;
        }
      }
      // Checked only after the cache shortcut, so cached files can still be served offline.
      if (NetworkUtils.isAvailable())
      {
        // Marked QUEUED before the downloader starts; cancelDownload leaves QUEUED entries
        // untouched.
        cache.setStatus(fromUri, DownloadStatus.QUEUED);
        (new File(cache.getPath())).mkdirs(); //Make sure cache path exists for saving
        // A new path is generated and stored before the intent is built, so the TO_PATH extra
        // reads back the stored value rather than the local variable.
        final String toPath = cache.generateFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);
        final Intent intent1 = new Intent(this, FileDownloader.class);
        intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
        intent1.putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", cache.getFilePath(fromUri));
        intent1.putExtra("com.eltara.murugantamilsongs.extra.ACCEPT_HEADER", "audio/*");
        intent1.putExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", autoPlay);
        // The overwrite argument only decides whether the cache shortcut above is tried; the
        // downloader is always sent false.
        intent1.putExtra("com.eltara.murugantamilsongs.extra.OVERWRITE", false);
        final ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent1.putStringArrayListExtra("com.eltara.murugantamilsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent1);
        return true;
      }
    }
    return false;
  }
  /**
   * Returns false only when there is no cache, the URI is null or empty, or the entry is not
   * marked cached. An existing file is removed asynchronously by FileDeleteTask, whose
   * FileDeleteCallback gets the service, URI and path. A missing file is marked uncached and READY
   * at once. An empty stored path returns true with nothing changed.
   */
  public final boolean deleteAudio(final String fromUri)
  {
    if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri))
    {
      final String filePath = cache.getFilePath(fromUri);
      if (filePath != null && filePath.length() > 0)
      {
        final File file = new File(filePath);
        if (file.exists())
        {
          new FileDeleteTask(new FileDeleteCallback(this, fromUri, filePath)).execute(filePath);
          return true;
        }
        else //If did not exist, set cached = false
        {
          cache.setCached(fromUri, false);
          cache.setStatus(fromUri, DownloadStatus.READY);
        }
      }
    }
    else return false;
    return true;
  }
  /**
   * Only a DOWNLOADING entry gets a cancel request sent to FileDownloader; QUEUED and every other
   * status are ignored.
   */
  public final void cancelDownload(final String fromUri)
  {
    if (cache != null && fromUri != null && fromUri.length() > 0)
    {
      final DownloadStatus status = cache.getStatus(fromUri);
      if (status == DownloadStatus.QUEUED)
      {
        //Queued items are left as they are
      }
      else if (status == DownloadStatus.DOWNLOADING)
      {
        // Explicit intent that pairs the CANCEL action with the FileDownloader component, so the
        // action reaches that service's onStartCommand.
        final Intent intent1 = new Intent("com.eltara.murugantamilsongs.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
        startService(intent1);
      }
    }
  }
  /* Broadcasts to alert controls */
  final void broadcastStatusChange(final String fromUri, final DownloadStatus status)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.STATUS_CHANGE");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.STATUS", status.name());
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILE", fromUri);
    sendBroadcast(intent1);
  }
  final void broadcastDownloading(final String fromUri, final String toPath)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.DOWNLOADING");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath);
    sendBroadcast(intent1);
  }
  /**
   * Carries autoPlay through from the request so a listener can decide whether to start playback.
   */
  final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.DOWNLOADED");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", autoPlay);
    sendBroadcast(intent1);
  }
  final void broadcastDeleted(final String fromUri, final String toPath)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.DELETED");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath);
    sendBroadcast(intent1);
  }
  /**
   * Shares the ERROR action with broadcastError and broadcastFileError; only this one adds an
   * ERROR_MESSAGE extra.
   */
  final void broadcastErrorMessage(final String fromUri, final String message)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.ERROR");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.ERROR_MESSAGE", message);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILE", fromUri);
    sendBroadcast(intent1);
  }
  /**
   * Uses an empty FILE extra so ERROR listeners can tell a general error from one tied to a URI.
   */
  final void broadcastError() //No fromUri
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.ERROR");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILE", "");
    sendBroadcast(intent1);
  }
  /**
   * SAVED, LOADED and CANCELLED carry the cache file name under FILENAME, not an audio URI.
   */
  final void broadcastSaved(final String filename)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.SAVED");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
    sendBroadcast(intent1);
  }
  final void broadcastLoaded(final String filename)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.LOADED");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
    sendBroadcast(intent1);
  }
  final void broadcastCancelled(final String filename)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.CANCELLED");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
    sendBroadcast(intent1);
  }
  /**
   * Same ERROR action as broadcastErrorMessage, but with the cache file name in FILE and no
   * message.
   */
  final void broadcastFileError(final String filename)
  {
    final Intent intent1 = new Intent();
    intent1.setAction("com.eltara.murugantamilsongs.AudioCache.broadcast.ERROR");
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FILE", filename);
    sendBroadcast(intent1);
  }
  /* Save and Load AudioCacheMap */
  private void saveCache(final String filename)
  {
    // Skips a request whose filename equals savingFileName, so repeating the same save does not
    // start a second saver. The cache is cast to AudioCacheMap to travel as a Parcelable, so any
    // other AudioCacheStore implementation would throw ClassCastException here.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
    {
      final Intent intent1 = new Intent(this, AudioCacheSaver.class);
      intent1.putExtra("com.eltara.murugantamilsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
      saving = true;
      savingFileName = filename;
      startService(intent1);
    }
  }
  final void loadCache(final String filename)
  {
    // Same duplicate guard as saveCache, using loadingFileName. If the file was waiting in
    // pendingFileName, that wait is cleared once its load starts.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
    {
      final Intent intent1 = new Intent(this, AudioCacheLoader.class);
      intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
      loading = true;
      loadingFileName = filename;
      startService(intent1);
      if (filename.equals(pendingFileName))
      {
        pendingFileName = ""; //Done pending
      }
    }
  }
  /**
   * Cases: if no file is loaded, the new one is loaded directly. If a different file is loaded,
   * the new name waits in pendingFileName while the loaded one is saved; for example, loaded a.dat
   * and request b.dat saves a.dat first. If the same file is requested again, any pending switch
   * is cancelled.
   */
  public final void requestPlay(final String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      if (loadedFileName == null || loadedFileName.length() == 0) //Just load
      {
        loadCache(filename);
      }
      else if (!filename.equals(loadedFileName)) //Need to save first
      {
        pendingFileName = filename;
        saveCache(loadedFileName);
      }
      else pendingFileName = ""; //Cancel pending
    }
  }
  /* Main code */
  @Override
  public IBinder onBind(Intent intent)
  {
    // A new ServiceBinder wrapping this service is returned for each bind.
    return new ServiceBinder(this);
  }
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // have unbound.
    return true;
  }
  @Override
  public void onCreate()
  {
    // Must come first, because requestDownload relies on NetworkUtils.isAvailable.
    NetworkUtils.setContext(getApplicationContext());
    //Set up AudioCache if there is none
    if (cache == null || cache == AudioCacheMap.AUDIO_CACHE_NONE)
    {
      cache = new AudioCacheMap();
    }
    cache.setListener(new CacheMapListener(this));
    // Each receiver is created and registered only if absent, so a repeated onCreate does not
    // register twice. The saver and loader blocks also reset their in-progress name so the
    // duplicate guards start clear.
    if (downloaderReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.eltara.murugantamilsongs.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.eltara.murugantamilsongs.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver(this);
      if (downloaderReceiver != null)
      {
        registerAppReceiver(downloaderReceiver, filter); //Must have Intent.CATEGORY_DEFAULT
      }
    }
    if (saverReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver(this);
      if (saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, filter); //Must have Intent.CATEGORY_DEFAULT
        saving = false;
        savingFileName = "";
      }
    }
    if (loaderReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, filter); //Must have Intent.CATEGORY_DEFAULT
        loading = false;
        loadingFileName = "";
      }
    }
  }
  /**
   * From API 33 on, receivers are registered with RECEIVER_NOT_EXPORTED so only this app's
   * broadcasts reach them; older versions use the plain overload.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else registerReceiver(receiver, filter);
  }
  @Override
  public void onDestroy()
  {
    //Unregister receiver
    if (downloaderReceiver != null)
    {
      // Each receiver is unregistered and nulled so the next onCreate registers a fresh one.
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }
    //Save cache, then unregister listener
    saveCache(loadedFileName);
    if (cache != null)
    {
      // Detaches CacheMapListener so the map keeps no reference to this service.
      cache.setListener(null);
    }
    cache = null;
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final String action = intent.getAction();
    // START and SET_ITEM are accepted but do nothing beyond making sure the service is running.
    if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.START"));
    else if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.SAVE_CACHE"))
    {
      String filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename == null || filename.length() == 0)
      {
        // Falls back to this default cache file name when the intent carries none; LOAD_CACHE uses
        // the same default.
        filename = "com.eltara.murugantamilsongs_cache.dat";
      }
      saveCache(filename);
    }
    else if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.LOAD_CACHE"))
    {
      String filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename == null || filename.length() == 0)
      {
        filename = "com.eltara.murugantamilsongs_cache.dat";
      }
      loadCache(filename);
    }
    else if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.SET_ITEM"));
    else if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.DOWNLOAD"))
    {
      final String fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.eltara.murugantamilsongs.extra.OVERWRITE", false);
      final boolean autoPlay = intent.getBooleanExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", false);
      // The true/false result is ignored here; outcomes reach listeners only through broadcasts.
      requestDownload(fromUri, overwrite, autoPlay);
    }
    else if (action.equals("com.eltara.murugantamilsongs.AudioCache.action.DELETE"))
    {
      final String fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      deleteAudio(fromUri);
    }
    // The service is not recreated by the system if its process is killed.
    return START_NOT_STICKY;
  }
  /* AudioCacheSaver and AudioCacheLoader are separate services, so AudioCacheMap is passed to and from them as a Parcelable. */
  /* Main */
  AudioCacheStore cache = new AudioCacheMap();
  /**
   * Set when a save or load is started and reset with savingFileName and loadingFileName when
   * receivers are registered or unregistered.
   */
  boolean saving, loading;
  String savingFileName, loadingFileName;
  /**
   * An empty loadedFileName means no cache file is loaded. pendingFileName holds the file
   * requestPlay wants loaded once the current one is saved.
   */
  String loadedFileName = "", pendingFileName = "";
  AudioCacheListener listener;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Created without a looper argument, so it binds to the thread that constructs the service.
   */
  private final Handler handler = new Handler();
}
