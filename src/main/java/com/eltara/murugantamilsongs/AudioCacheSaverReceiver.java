/*
 * Applies AudioCacheSaver's outcome to AudioCacheService's shared save state. A broadcast counts
 * only when its filename equals service.savingFileName. A counted SAVED, CANCELLED or ERROR each
 * end the save the same way, then start any load that waited in pendingFileName.
 */
package com.eltara.murugantamilsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Processes all broadcasts from AudioCacheSaver
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
  public AudioCacheSaverReceiver(final AudioCacheService service)
  {
    this.service = service;
  }
  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    String filename;
    if ("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.savingFileName))
      {
        service.broadcastSaved(filename);
        service.saving = false;
        service.savingFileName = "";
        // A load requested while saving is started only now, after the write has ended; null and
        // "" both mean that no load waits.
        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
        {
          // loadCache runs before pendingFileName is cleared; AudioCacheLoaderReceiver also clears
          // it once that file loads.
          service.loadCache(service.pendingFileName);
          service.pendingFileName = "";
        }
      }
    }
    else if ("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.savingFileName))
      {
        // Same ending as SAVED, but with a cancel notice instead.
        service.broadcastCancelled(filename);
        service.saving = false;
        service.savingFileName = "";
        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
        {
          service.loadCache(service.pendingFileName);
          service.pendingFileName = "";
        }
      }
    }
    else if ("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
    {
      filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
      if (filename != null && filename.equals(service.savingFileName))
      {
        // An error still releases the waiting load.
        service.broadcastError();
        service.saving = false;
        service.savingFileName = "";
        if (service.pendingFileName != null && service.pendingFileName.length() > 0)
        {
          service.loadCache(service.pendingFileName);
          service.pendingFileName = "";
        }
      }
    }
  }
  final AudioCacheService service;
}
