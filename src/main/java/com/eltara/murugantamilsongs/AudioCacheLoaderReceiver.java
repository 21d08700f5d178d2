/*
 * Applies AudioCacheLoader's outcome to AudioCacheService's shared load state on the main thread.
 * A broadcast counts only when its filename equals service.loadingFileName, so a result for any
 * other file is ignored. A counted broadcast tells the service's clients first, then ends the load
 * by clearing loading and loadingFileName.
 */
package com.eltara.murugantamilsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Processes all broadcasts from AudioCacheLoader */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
  public AudioCacheLoaderReceiver(final AudioCacheService service)
  {
    this.service = service;
  }
  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    String filename;
    if ("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.loadingFileName))
      {
        service.loadedFileName = filename;
        // Replaces the whole cache with the unparcelled map, which has no listener because
        // listeners are not parcelled, so one is set below.
        service.cache = (AudioCacheMap) intent.getParcelableExtra("com.eltara.murugantamilsongs.extra.AUDIO_CACHE");
        if (filename.equals(service.pendingFileName))
        {
          // A pending request for the file that just loaded is now met, so AudioCacheSaverReceiver
          // will not load it again.
          service.pendingFileName = "";
        }
        //Reset listener
        service.cache.setListener(new CacheLoadListener(this));
        //Send message and update statuses
        service.broadcastLoaded(filename);
        service.loading = false;
        service.loadingFileName = "";
      }
    }
    else if ("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.loadingFileName))
      {
        // A cancel still ends the load but leaves the current cache in place.
        service.broadcastCancelled(filename);
        service.loading = false;
        service.loadingFileName = "";
      }
    }
    else if ("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.loadingFileName))
      {
        service.broadcastError();
        service.loading = false;
        service.loadingFileName = "";
      }
    }
  }
  final AudioCacheService service;
}
