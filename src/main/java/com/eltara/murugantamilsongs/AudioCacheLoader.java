/*
 * Reads a saved cache file back into an AudioCacheMap on an AsyncTask thread. It broadcasts the
 * map in a LOADED intent, or sends an ERROR intent when reading or unparcelling fails. Either
 * broadcast carries the filename, so AudioCacheLoaderReceiver can match it to the load that the
 * service asked for.
 */
package com.eltara.murugantamilsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/** Service that reads an AudioCacheMap back from the app's private file that AudioCacheSaver wrote, off the main thread.
 */
public class AudioCacheLoader extends Service
{
  @Override
  public IBinder onBind(final Intent intent)
  {
    return null;
  }
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    final String filename = intent.getStringExtra("com.eltara.murugantamilsongs.extra.FILENAME");
    AsyncTask.execute(() ->
    {
      final Intent intent1 = new Intent("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.LOADED");
      final Parcel parcel = Parcel.obtain();
      try (DataInputStream in = new DataInputStream(openFileInput(filename)))
      {
        // Sized from the file's length so that readFully takes the whole saved parcel at once.
        final byte[] data = new byte[(int) getFileStreamPath(filename).length()];
        in.readFully(data);
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        intent1.putExtra("com.eltara.murugantamilsongs.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
      }
      catch (IOException | RuntimeException e)
      {
        // This also catches what unparcelling throws, such as DownloadStatus.valueOf on an unknown
        // name; the intent then carries no map.
        intent1.setAction("com.eltara.murugantamilsongs.AudioCacheLoader.broadcast.ERROR");
      }
      parcel.recycle();
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
      sendBroadcast(intent1);
    });
    // START_NOT_STICKY means the system does not recreate the service with a null intent after a
    // kill.
    return START_NOT_STICKY;
  }
}
