/*
 * NONE is a new item's state; the cache file saves names, not order.
 */
package com.eltara.murugantamilsongs;

/** Where a song stands in the audio cache.
 */
public enum DownloadStatus
{
  NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
