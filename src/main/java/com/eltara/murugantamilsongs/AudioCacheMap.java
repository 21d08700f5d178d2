/*
 * Holds each song's CacheItem keyed by its source URI, plus the folder that songs are written to,
 * and reports status changes to one listener. Reads never add entries: getItem hands back a fresh
 * empty item for an unknown URI. Every setter goes through item(), which adds the entry first. The
 * Parcelable form is the path, then the count, then one record per entry; it is what
 * AudioCacheSaver writes to disk and AudioCacheLoader reads back.
 */
package com.eltara.murugantamilsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The audio cache: each song's CacheItem by the URI that it comes from, and the folder that keeps the songs.
 * Its Parcelable form is also the format of the saved cache file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
  /** No cache at all. */
  public static final AudioCacheMap AUDIO_CACHE_NONE = new AudioCacheMap();

  /**
   * Uses the folder com.eltara.murugantamilsongs on external storage.
   */
  public AudioCacheMap()
  {
    this(new File(Environment.getExternalStorageDirectory(), "com.eltara.murugantamilsongs").getPath());
  }
  private AudioCacheMap(final String path)
  {
    this.path = path;
  }
  @Override //AudioCacheStore
  public final CacheItem getItem(final String fromUri)
  {
    final CacheItem item = items.get(fromUri);
    // The empty item is not stored, so changing its fields changes nothing in the map and
    // containsItem stays false.
    return (item != null) ? item : CacheItem.empty();
  }
  @Override //AudioCacheStore
  public final DownloadStatus getStatus(final String fromUri)
  {
    return getItem(fromUri).status;
  }
  @Override //AudioCacheStore
  public final String getDownloadPath(final String fromUri)
  {
    // Same as getFilePath: the stored path, or "" for an unknown URI.
    return getFilePath(fromUri);
  }
  @Override //AudioCacheStore
  public final void setListener(final AudioCacheListener listener)
  {
    this.listener = listener;
  }
  @Override //AudioCacheStore
  public final void setProgress(final String fromUri, final int progress)
  {
    item(fromUri).progress = progress;
  }
  @Override //AudioCacheStore
  public final void setCached(final String fromUri, final boolean cached)
  {
    item(fromUri).cached = cached;
  }
  @Override //AudioCacheStore
  public final void setStatus(final String fromUri, final DownloadStatus status)
  {
    // Keeps the item's current progress and still notifies the listener.
    setStatusWithProgress(fromUri, item(fromUri).progress, status);
  }
  @Override //AudioCacheStore
  public final void setStatusWithProgress(final String fromUri, final int progress, final DownloadStatus status)
  {
    final CacheItem item = item(fromUri);
    item.progress = progress;
    item.status = status;
    // Only the status setters notify; setProgress, setCached and setFilePath change the item
    // silently.
    if (listener != null)
    {
      listener.onStatusChange(fromUri, status);
    }
  }
  @Override //AudioCacheStore
  public final void setFilePath(final String fromUri, final String toPath)
  {
    item(fromUri).filePath = toPath;
  }
  @Override //AudioCacheStore
  public final boolean isCached(final String fromUri)
  {
    return getItem(fromUri).cached;
  }
  @Override //AudioCacheStore
  public final String getFilePath(final String fromUri)
  {
    return getItem(fromUri).filePath;
  }
  @Override //AudioCacheStore
  public final boolean containsItem(final String fromUri)
  {
    return items.containsKey(fromUri);
  }
  @Override //AudioCacheStore
  public final String generateFilePath(final String fromUri)
  {
    return new File(path, Uri.parse(fromUri).getLastPathSegment()).getPath();
  }
  @Override //AudioCacheStore
  public final String getPath()
  {
    return path;
  }
  /** The item of fromUri, made when the cache does not know it yet. */
  private CacheItem item(final String fromUri)
  {
    // computeIfAbsent stores the new item and returns it, so later setters find the same object.
    return items.computeIfAbsent(fromUri, uri -> new CacheItem());
  }
  /* Parcelable; the listener is not parcelled */
  @Override
  public int describeContents()
  {
    return 0;
  }
  @Override
  public void writeToParcel(final Parcel out, final int flags)
  {
    // The field order here must match createFromParcel exactly, or saved files read back wrong.
    out.writeString(path);
    out.writeInt(items.size());
    for (final Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      final CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.filePath);
      out.writeInt(item.cached ? 1 : 0);
      // Status is saved by name, so reordering DownloadStatus keeps old files readable. Renaming
      // or removing a constant makes valueOf throw on load.
      out.writeString(item.status.name());
      out.writeInt(item.progress);
    }
  }
  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(final Parcel in)
    {
      // Goes through item(), so a key that repeats in the parcel becomes one entry holding the
      // later values.
      final AudioCacheMap map = new AudioCacheMap(in.readString());
      for (int count = in.readInt(); count > 0; count--)
      {
        final CacheItem item = map.item(in.readString());
        item.filePath = in.readString();
        item.cached = in.readInt() != 0;
        item.status = DownloadStatus.valueOf(in.readString());
        item.progress = in.readInt();
      }
      return map;
    }
    @Override
    public AudioCacheMap[] newArray(final int size)
    {
      return new AudioCacheMap[size];
    }
  };
  private final String path;
  private final Map<String, CacheItem> items = new HashMap<>();
  private AudioCacheListener listener;
}
