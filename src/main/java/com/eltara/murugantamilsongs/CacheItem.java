/*
 * Mutable per-song record; a new one has an empty file path, is not cached, and has status NONE
 * and progress 0.
 */
package com.eltara.murugantamilsongs;

/** One song's state in the audio cache.
 */
public class CacheItem
{
  /** The state of a song that the cache does not know. */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
  public String filePath = "";
  public boolean cached;
  public DownloadStatus status = DownloadStatus.NONE;
  public int progress;
}
