/*
 * Works the same as CacheMapListener; it is built from the receiver's service so that the loader
 * receiver can make one.
 */
package com.eltara.murugantamilsongs;

/** The listener of a cache that AudioCacheLoader loaded, reaching the service through the loader's receiver.
 */
public class CacheLoadListener extends CacheMapListener
{
  public CacheLoadListener(final AudioCacheLoaderReceiver receiver)
  {
    super(receiver.service);
  }
}
