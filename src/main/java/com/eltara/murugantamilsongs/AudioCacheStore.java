/*
 * The song store as AudioCacheMap implements it: reads return defaults for unknown URIs, and
 * setters add the URI's entry.
 */
package com.eltara.murugantamilsongs;

/** The audio cache's songs, by the URI that they come from.
 */
public interface AudioCacheStore
{
  CacheItem getItem(String fromUri);
  DownloadStatus getStatus(String fromUri);
  String getDownloadPath(String fromUri);
  void setListener(AudioCacheListener listener);
  void setProgress(String fromUri, int progress);
  void setCached(String fromUri, boolean cached);
  void setStatus(String fromUri, DownloadStatus status);
  void setStatusWithProgress(String fromUri, int progress, DownloadStatus status);
  void setFilePath(String fromUri, String toPath);
  boolean isCached(String fromUri);
  String getFilePath(String fromUri);
  boolean containsItem(String fromUri);
  /**
   * The path where a song's file would be kept, built from the store's folder and the URI.
   */
  String generateFilePath(String fromUri);
  String getPath();
}
