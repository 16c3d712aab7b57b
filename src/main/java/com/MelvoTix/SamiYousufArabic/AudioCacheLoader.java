/*
 * Handles load requests one at a time on the IntentService worker thread. It answers through
 * LocalBroadcastManager, so only receivers in this app's process hear the result, and the result
 * names the same FILENAME. The MERGE_AND_DELETE flag is not used here; it is copied from request
 * to result for whoever receives LOADED.
 */
package com.MelvoTix.SamiYousufArabic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
    // Defaults to FILE_NOT_FOUND and is replaced only once the file is found.
    String action = "com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    File file = getFileStreamPath(fileName);
    if (file.exists())
    {
      try
      {
        // readFrom can throw for an unreadable or foreign file; the catch then leaves no map
        // registered.
        AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getMaxCacheSize()));
        action = "com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.LOADED";
      }
      catch (Exception e)
      {
        action = "com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.ERROR";
      }
    }

    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
    result.putExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
