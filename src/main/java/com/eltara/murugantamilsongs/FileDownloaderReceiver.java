/*
 * Turns FileDownloader's broadcasts into changes in service.cache and into service broadcasts. A
 * broadcast is dropped when its FROM_URI is null, empty or not already in the cache, so a download
 * only touches songs that the cache knows. Each status set also fires the cache's listener.
 */
package com.eltara.murugantamilsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Processes all broadcasts from FileDownloader */
public class FileDownloaderReceiver extends BroadcastReceiver
{
  public FileDownloaderReceiver(final AudioCacheService service)
  {
    this.service = service;
  }
  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    String fromUri, toPath;
    // This if stands apart from the else chain below; the actions are distinct, so at most one
    // branch runs.
    if ("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
    {
      fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      // containsItem guards here because the setters below would otherwise add an entry for an
      // unknown URI.
      if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
      {
        toPath = intent.getStringExtra("com.eltara.murugantamilsongs.extra.TO_PATH");
        service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
        service.broadcastDownloading(fromUri, toPath);
      }
    }
    if ("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
    {
      fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
      {
        toPath = intent.getStringExtra("com.eltara.murugantamilsongs.extra.TO_PATH");
        // Set before the status, so the listener's DOWNLOADED notice already sees the song as
        // cached.
        service.cache.setCached(fromUri, true);
        service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
        final boolean autoPlay = intent.getBooleanExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", false);
        service.broadcastDownloaded(fromUri, toPath, autoPlay);
      }
    }
    else if ("com.eltara.murugantamilsongs.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
      {
        // Only the status changes; no service broadcast is sent beyond what the cache's listener
        // sends.
        service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
      }
    }
    else if ("com.eltara.murugantamilsongs.FileDownloader.broadcast.ERROR".equals(action))
    {
      fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
      {
        service.cache.setStatus(fromUri, DownloadStatus.ERROR);
        final String errorMessage = intent.getStringExtra("com.eltara.murugantamilsongs.extra.ERROR_MESSAGE");
        // An empty or missing message falls back to the generic error broadcast.
        if (errorMessage != null && errorMessage.length() > 0)
        {
          service.broadcastErrorMessage(fromUri, errorMessage);
        }
        else service.broadcastError();
      }
    }
  }
  final AudioCacheService service;
}
