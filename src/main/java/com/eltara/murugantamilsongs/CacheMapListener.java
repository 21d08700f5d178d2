/*
 * Relays each status change first as a service broadcast, then to the service's client listener.
 */
package com.eltara.murugantamilsongs;

/** Hears the cache's status changes for AudioCacheService: broadcasts each and tells the bound client's listener.
 */
public class CacheMapListener implements AudioCacheListener
{
  public CacheMapListener(final AudioCacheService service)
  {
    this.service = service;
  }
  @Override
  public void onStatusChange(final String fromUri, final DownloadStatus status)
  {
    service.broadcastStatusChange(fromUri, status);
    // service.listener is null until a client sets one.
    if (service.listener != null)
    {
      service.listener.onStatusChange(fromUri, status);
    }
  }
  private final AudioCacheService service;
}
