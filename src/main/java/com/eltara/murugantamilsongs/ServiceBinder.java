/*
 * Binder returned from binding, so a client in the same process can call the service directly.
 */
package com.eltara.murugantamilsongs;

import android.os.Binder;

/** Hands a bound client the AudioCacheService.
 */
public class ServiceBinder extends Binder
{
  public ServiceBinder(final AudioCacheService service)
  {
    this.service = service;
  }
  public AudioCacheService getService()
  {
    return service;
  }
  private final AudioCacheService service;
}
