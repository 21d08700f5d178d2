/*
 * Writes an AudioCacheMap to a private app file and broadcasts SAVED or ERROR with the filename,
 * for AudioCacheSaverReceiver. The map is marshalled to bytes on the calling thread; only the file
 * write runs on an AsyncTask thread.
 */
package com.eltara.murugantamilsongs;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Service that writes an AudioCacheMap, in its Parcelable form, to an app's private file off the main thread.
 */
public class AudioCacheSaver extends Service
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
    final AudioCacheMap cache = intent.getParcelableExtra("com.eltara.murugantamilsongs.extra.AUDIO_CACHE");
    // Marshalling before the task fixes the saved contents to the map as received, whatever
    // changes later.
    final Parcel parcel = Parcel.obtain();
    cache.writeToParcel(parcel, 0);
    final byte[] data = parcel.marshall();
    parcel.recycle();
    AsyncTask.execute(() ->
    {
      final Intent intent1 = new Intent("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.SAVED");
      // MODE_PRIVATE replaces any earlier file of that name.
      try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
      {
        out.write(data);
      }
      catch (IOException | RuntimeException e)
      {
        intent1.setAction("com.eltara.murugantamilsongs.AudioCacheSaver.broadcast.ERROR");
      }
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      intent1.putExtra("com.eltara.murugantamilsongs.extra.FILENAME", filename);
      sendBroadcast(intent1);
    });
    return START_NOT_STICKY;
  }
}
