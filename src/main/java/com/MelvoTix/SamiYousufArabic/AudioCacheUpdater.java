/*
 * Works even when the cache that asked is no longer registered: it then reads that cache's saved
 * file, or starts an empty map, and still writes the result back to that file. A registered map is
 * changed in place, so its status callback also fires. Requests run one at a time on the
 * IntentService worker thread.
 */
package com.MelvoTix.SamiYousufArabic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the cache that asked for it (AUDIO_CACHE_FILENAME) and saves that
 * cache, then broadcasts SAVED with the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Started with startForegroundService, so it has to enter the foreground at once.
    startForeground(R.id.audio_update_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.KEY");
    Intent result;
    try
    {
      File file = getFileStreamPath(fileName);
      AudioCacheMap cache = AudioCacheService.getCache(fileName);
      // A map read or created here is not registered, so only the file keeps the change.
      if (cache == null)
        cache = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getMaxCacheSize()) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

      cache.setPath(key, intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.PATH"));
      cache.setDownloaded(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      // Written after all three updates, so the file always holds the finished item.
      cache.writeTo(file);

      result = new Intent("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.SAVED");
      // Copies every request extra, including KEY and PATH, onto SAVED.
      result.putExtras(intent);
    }
    catch (Exception e)
    {
      result = new Intent("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.ERROR");
      result.putExtra("com.MelvoTix.SamiYousufArabic.extra.KEY", key);
    }

    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
