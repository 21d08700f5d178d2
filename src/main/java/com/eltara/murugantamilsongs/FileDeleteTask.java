/*
 * Deletes the file at its first path argument on a worker thread and reports the result on the
 * main thread.
 */
package com.eltara.murugantamilsongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback on the main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public FileDeleteTask(final FileDeleteCallback callback)
  {
    this.callback = callback;
  }
  @Override
  protected Boolean doInBackground(final String... paths)
  {
    final File file = new File(paths[0]);
    // True when the file was deleted or was already absent; for example, a file never written
    // counts as gone.
    return file.delete() || !file.exists();
  }
  @Override
  protected void onPostExecute(final Boolean gone)
  {
    callback.onFileDeleted(gone);
  }
  private final FileDeleteCallback callback;
}
