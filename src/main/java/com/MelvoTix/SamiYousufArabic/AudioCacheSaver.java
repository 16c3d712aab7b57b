/*
 * Runs saves one at a time on the IntentService worker thread: it looks the map up by name through
 * AudioCacheService.getCache and answers through LocalBroadcastManager.
 */
package com.MelvoTix.SamiYousufArabic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Started with startForegroundService, so it has to enter the foreground at once.
    startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
    // IntentService then queues the intent for onHandleIntent and stops the service itself after
    // the last one.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
    String action = "com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.ERROR";
    // When no map is registered under that name, the result is ERROR, the same as for a failed
    // write.
    AudioCacheMap cache = AudioCacheService.getCache(fileName);
    if (cache != null)
    {
      try
      {
        // Each save replaces the whole file, in the format readFrom expects.
        cache.writeTo(getFileStreamPath(fileName));
        action = "com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.SAVED";
      }
      catch (IOException e)
      {
      }
    }

    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
