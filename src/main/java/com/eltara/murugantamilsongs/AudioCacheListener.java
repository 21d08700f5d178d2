/*
 * Callback that AudioCacheMap calls after each status it sets for a song, with the new status.
 */
package com.eltara.murugantamilsongs;

/** Hears a song's status change in the audio cache.
 */
public interface AudioCacheListener
{
  void onStatusChange(String fromUri, DownloadStatus status);
}
