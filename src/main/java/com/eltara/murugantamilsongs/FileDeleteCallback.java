/*
 * Runs on the main thread after FileDeleteTask. When the file is gone, the song becomes uncached
 * and READY and the deletion is broadcast; otherwise an error naming the path is broadcast.
 */
package com.eltara.murugantamilsongs;

/** Tells AudioCacheService how the deletion of a song's file went.
 */
public class FileDeleteCallback
{
  public FileDeleteCallback(final AudioCacheService service, final String fromUri, final String filePath)
  {
    this.service = service;
    this.fromUri = fromUri;
    this.filePath = filePath;
  }
  public void onFileDeleted(final boolean gone)
  {
    if (gone)
    {
      service.setCached(fromUri, false);
      service.setStatus(fromUri, DownloadStatus.READY);
      service.broadcastDeleted(fromUri, filePath);
    }
    else service.broadcastErrorMessage(fromUri, "Unable to delete " + filePath);
  }
  private final AudioCacheService service;
  private final String fromUri, filePath;
}
