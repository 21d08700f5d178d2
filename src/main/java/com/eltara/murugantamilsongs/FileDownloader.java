/*
 * Downloads each requested URI to TO_PATH on a thread of its own and reports DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED as broadcasts for FileDownloaderReceiver. The downloads map links
 * a URI to its live connection. CANCEL removes the entry, and the copy loop stops once the entry
 * no longer holds its own connection. The final remove tells a cancelled run from a finished one.
 * Any result but DOWNLOADED deletes the target file.
 */
package com.eltara.murugantamilsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Service that downloads each song over HTTP on a thread of its own, and broadcasts how the download goes.
 */
public class FileDownloader extends Service
{
  @Override
  public IBinder onBind(final Intent intent)
  {
    return null;
  }
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if ("com.eltara.murugantamilsongs.FileDownloader.action.CANCEL".equals(intent.getAction()))
    {
      downloads.remove(intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI")); //Its transfer stops at its next read
    }
    else new Thread(() -> download(intent), "FileDownloader").start();
    return START_NOT_STICKY;
  }
  private void download(final Intent intent)
  {
    final String fromUri = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FROM_URI");
    final String toPath = intent.getStringExtra("com.eltara.murugantamilsongs.extra.TO_PATH");
    HttpURLConnection connection = null;
    Intent result;
    try
    {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra("com.eltara.murugantamilsongs.extra.ACCEPT_HEADER"));
      // Registered before waiting for the response, so a CANCEL from then on takes effect. A
      // second download of the same URI replaces this entry, which stops the first download at its
      // next read.
      downloads.put(fromUri, connection);
      // Any response code other than 200 ends in ERROR carrying the code and message.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      // Keeps the media type alone: "audio/mpeg; charset=x" gives "audio/mpeg", and a missing
      // Content-Type gives "null".
      final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.eltara.murugantamilsongs.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type))
      {
        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
      }
      sendBroadcast(broadcast("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADING", fromUri)
        .putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath));
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath))
      {
        final byte[] buffer = new byte[8192];
        // Checked each round, so a cancel stops the copy after the read in progress returns. The
        // code then falls through to DOWNLOADED, which the cancel check below replaces.
        for (int count = in.read(buffer); count >= 0 && downloads.get(fromUri) == connection; count = in.read(buffer))
        {
          out.write(buffer, 0, count);
        }
      }
      result = broadcast("com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADED", fromUri)
        .putExtra("com.eltara.murugantamilsongs.extra.TO_PATH", toPath)
        .putExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", intent.getBooleanExtra("com.eltara.murugantamilsongs.extra.AUTOPLAY", false));
    }
    catch (IOException | RuntimeException e)
    {
      result = broadcast("com.eltara.murugantamilsongs.FileDownloader.broadcast.ERROR", fromUri)
        .putExtra("com.eltara.murugantamilsongs.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
    }
    if (connection != null && !downloads.remove(fromUri, connection)) //CANCEL took it
    {
      // Overrides DOWNLOADED or ERROR whenever the entry was taken, for example by a cancel in the
      // middle of the copy.
      result = broadcast("com.eltara.murugantamilsongs.FileDownloader.broadcast.CANCELLED", fromUri);
    }
    if (!"com.eltara.murugantamilsongs.FileDownloader.broadcast.DOWNLOADED".equals(result.getAction()) && toPath != null)
    {
      new File(toPath).delete(); //Keep no partial or refused file
    }
    sendBroadcast(result);
  }
  /**
   * Every broadcast carries CATEGORY_DEFAULT and the source URI, which the receiver uses to find
   * the song.
   */
  private static Intent broadcast(final String action, final String fromUri)
  {
    final Intent intent1 = new Intent(action);
    intent1.addCategory(Intent.CATEGORY_DEFAULT);
    intent1.putExtra("com.eltara.murugantamilsongs.extra.FROM_URI", fromUri);
    return intent1;
  }
  /* The connections of the downloads going on, by the URI that they come from; CANCEL takes a download's out */
  private final Map<String, HttpURLConnection> downloads = new ConcurrentHashMap<>();
}
