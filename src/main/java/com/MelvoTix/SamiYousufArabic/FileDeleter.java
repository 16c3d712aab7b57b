/*
 * Uses AudioCacheMap.deleteFile for every path, so a file that is already missing counts as
 * deleted, and a null listener is allowed.
 */
package com.MelvoTix.SamiYousufArabic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its listener on the main thread whether all of them
 * are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteListener
  {
    void onDeleteFinished(boolean success);
  }

  private final DeleteListener listener;

  public FileDeleter(DeleteListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    // The non-short-circuit &= keeps deleting after a failure; a single failure makes the result
    // false.
    for (String path : paths)
      success &= AudioCacheMap.deleteFile(path);
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (listener != null)
      listener.onDeleteFinished(success);
  }
}
