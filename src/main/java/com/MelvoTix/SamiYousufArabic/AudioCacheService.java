/*
 * Keeps an in-memory index of downloaded audio files keyed by URL, starts file downloads, and
 * saves or loads that index through separate helper services, coordinating them with local
 * broadcasts. A request arrives through onStartCommand or a bound call. download marks the item as
 * queued, starts FileDownloader and raises a foreground notification, and the four inner receivers
 * react to the helpers' broadcasts by updating item status, the pending set and the download
 * counter. Every status change stamps lastChangeTime, and when the last counted download ends the
 * index is saved if it changed and the foreground state is dropped. Maps are shared with the saver
 * and loader through a static name-to-map table, while savingFileName and loadingFileName allow
 * one save and one load in flight per name.
 */
package com.MelvoTix.SamiYousufArabic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started and bound Android service, and onCreate has to run before any public method,
 * because it sets localBroadcast, the notification manager and the receivers that the download,
 * save and broadcast paths use.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
  /**
   * Name of the index file the current map belongs to. It is written into each download request so
   * later downloader broadcasts can be matched against whichever index is current when they
   * arrive; it stays empty until switchToCache sets it.
   */
  String currentFileName = "";
  /**
   * Name of an index to load once the running save ends, whether that save succeeds, is cancelled
   * or fails. loadCache removes it from the queue when that same name is loaded directly.
   */
  private String queuedFileName = "";

  /**
   * Name whose load is in flight: loadCache refuses a second load of the same name, and the loader
   * receiver reports cancellations and errors only when they match it. It is null until onCreate
   * sets it to empty, which is harmless because equals is always called on the other string.
   */
  private String loadingFileName;
  /**
   * Name whose save is in flight: startSaving refuses a second save of that name, and the saver
   * receiver ignores results for any other name.
   */
  private String savingFileName;

  /**
   * Time of the last status change or merge, compared with lastSaveTime to decide whether the
   * index needs saving.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Taken when a save is launched and copied into lastSaveTime only when that save reports SAVED,
   * so a cancelled or failed save leaves earlier changes counted as unsaved.
   */
  private long saveStartTime;

  /**
   * Shared by all instances and by the saver and loader helpers: it maps index names to their
   * in-memory maps, so only the name has to travel in an intent. Created lazily by registerCache
   * and null until then.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * URLs with a download in progress, which download uses to refuse a second request for the same
   * URL. It is set to null whenever it becomes empty and is recreated by addPending.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads counted by startDownloadForeground. Each end event that finds its URL
   * pending lowers it, and reaching zero saves the index and removes the foreground notification.
   */
  private int activeDownloads;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheListener.ItemStatusCallback statusListener;

  LocalBroadcastManager localBroadcast;

  /**
   * Reports deletions done through the map: a successful deletion is broadcast as DELETED with its
   * path, and a failed one as ERROR with a localized message built from the path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
  {
    @Override
    public final void onFileDeleted(String fileName, String path, boolean deleted)
    {
      if (deleted)
        broadcastDeleted(fileName, path);
      else
        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Created with the instance; onCreate replaces it only when it is null or the shared EMPTY map,
   * and then attaches statusCallback, which this initializer does not do.
   */
  AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

  /**
   * Installed on every map that becomes current, so each item status change stamps lastChangeTime,
   * which hasUnsavedChanges compares later, and is broadcast as STATUS_CHANGE with the status
   * given by its enum name.
   */
  private AudioCacheListener.ItemStatusCallback statusCallback = new AudioCacheListener.ItemStatusCallback()
  {
    @Override
    public final void onStatusChanged(String fileName, CacheItem.Status status)
    {
      lastChangeTime = System.currentTimeMillis();
      // broadcast status change
      Intent intent = new Intent();
      intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.STATUS", status.name());
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILE", fileName);
      localBroadcast.sendBroadcast(intent);

      // notify listeners
      if (statusListener != null)
        statusListener.onStatusChanged(fileName, status);
    }
  };

  /**
   * Gets the maximum size of the cache (number of items)
   * @return The maximum size of the cache (number of items)
   */
  static int getMaxCacheSize()
  {
    // Item limit passed to every map this service creates, whether in the field initializer, in
    // onCreate or in switchToCache.
    return 1024;
  }

  /**
   * Queues a download for a specific url. If autoplay PendingIntent is not null, it will be sent once
   * the file is cached.
   * @param fileName
   * Url to download the file from
   * @param overwrite
   * true to overwrite the file
   * @param autoplay
   * true to autoplay once the file download is done
   * @param autoplayIntent
   * PendingIntent to send once the file is cached
   * @return
   * true if the request was successful
   */
  public final boolean download(final String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // An already pending URL counts as success without a second download starting, so the counter
    // is not raised twice for one URL.
    if (isPending(fileName))
      return true;

    // Check requirements
    if (currentCache == null || fileName == null || fileName.length() <= 0)
      return false;

    // BEGIN CHECK IF FILE IS ALREADY IN CACHE AND EXISTS
    if (!overwrite && currentCache.isDownloaded(fileName))
    {
      // Skipping the download needs both the downloaded flag and the file on disk. A flagged item
      // whose file is gone falls through and is downloaded again to a freshly generated path.
      String path = currentCache.getPath(fileName);

      // Check if the file really exists
      File file = new File(path);
      if (file.exists())
      {
        // The item is set READY rather than DOWNLOADED here, and ALREADY_IN_CACHE is broadcast
        // instead of DOWNLOADED.
        currentCache.setStatus(fileName, CacheItem.Status.READY);
        broadcastAlreadyInCache(fileName, path);
        return true;
      }
    }
    // END CHECK IF FILE IS ALREADY IN CACHE AND EXISTS

    // Check network connectivity
    if (ConnectivityChecker.isConnected())
    {
      // BEGIN DOWNLOAD FILE
      // Mark in cache as queued
      currentCache.setStatus(fileName, CacheItem.Status.QUEUED);

      // Download into cache directory
      new File(currentCache.getDirectory()).mkdirs();
      // Reached only when connected, since the offline branch returns false before anything is
      // marked queued. The directory is created first so the downloader can write into it, and the
      // generated path is stored on the item and then read back into the request, so the item and
      // the downloader agree on the target file.
      String path = currentCache.generatePath(fileName);
      currentCache.setPath(fileName, path);

      Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", fileName);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH", currentCache.getPath(fileName));
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY", autoplay);
      // The index name current at request time travels with the download. FileDownloaderReceiver
      // compares it with currentFileName to decide whether the result belongs to the current map
      // or must be forwarded to AudioCacheUpdater for another index.
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.AUDIO_CACHE_FILENAME", currentFileName);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TIMESTAMP", System.currentTimeMillis());
      // The autoplay PendingIntent is attached only when one is given; the receivers send it after
      // the download ends, and only when the AUTOPLAY flag is also true.
      if (autoplayIntent != null)
        intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY_INTENT", autoplayIntent);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.OVERWRITE", overwrite);

      ArrayList<String> unacceptableTypes = new ArrayList<String>();
      unacceptableTypes.add("text/html");
      // A text/html response is refused rather than saved as audio.
      intent.putStringArrayListExtra("com.MelvoTix.SamiYousufArabic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

      // FileDownloader is started as a plain service, and this service moves itself to the
      // foreground just below for as long as downloads are counted.
      startService(intent);
      // END DOWNLOAD FILE

      // Increase downloads and show notification
      Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
      // Each successful request raises activeDownloads by one through startDownloadForeground. The
      // empty content text clears any file name left on the shared builder by an earlier progress
      // update.
      startDownloadForeground(notification);

      // Mark file as pending download
      addPending(fileName);
    }
    else
      return false;

    return true;
  }

  /**
   * Queues a download for a specific url without overwriting and without autoplay
   * @param fileName
   * Url to download the file from
   * @return
   * true if the request was successful
   */
  public final boolean queueDownload(String fileName)
  {
    return download(fileName, false, false, null);
  }

  /**
   * Deletes the cached file of a specific url
   * @param fileName
   * Url of the cached file
   * @return
   * true if the file was cached
   */
  public final boolean deleteCache(final String fileName)
  {
    // The return value only says whether the item was flagged as downloaded. The deletion itself
    // runs asynchronously and its outcome arrives later as a DELETED or ERROR broadcast, and a
    // flagged item with an empty path returns true with nothing changed.
    if (currentCache == null || fileName == null || fileName.length() <= 0)
      return false;

    if (currentCache.isDownloaded(fileName))
    {
      final String path = currentCache.getPath(fileName);
      if (path != null && path.length() > 0)
      {
        // Check if the file really exists
        File file = new File(path);
        if (file.exists())
        {
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener()
          {
            @Override
            public final void onDeleteFinished(boolean success)
            {
              if (success)
              {
                // On success the item is unflagged and set READY before DELETED is broadcast, so
                // listeners reacting to the broadcast already see the updated item.
                currentCache.setDownloaded(fileName, false);
                currentCache.setStatus(fileName, CacheItem.Status.READY);
                broadcastDeleted(fileName, path);
              }
              else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
          });
          deleter.execute(path);
        }
        else
        {
          // The file is already gone, so the flag is cleared directly and no DELETED broadcast is
          // sent.
          currentCache.setDownloaded(fileName, false);
          currentCache.setStatus(fileName, CacheItem.Status.READY);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Gets the cache directory used to persistent data cache.
   * @return
   * The cache directory.
   */
  public final String getCacheDirectory()
  {
    // Without a current map these accessors return neutral values (an empty string, false or
    // CacheItem.empty()) and the setters below do nothing.
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  /**
   * Gets cached item that contains limited information about a file.
   *
   * @param fileName
   * The url of the file
   * @return
   * The cache item with information about the file
   */
  public final CacheItem getItem(String fileName)
  {
    return currentCache != null ? currentCache.getItem(fileName) :  CacheItem.empty();
  }

  /**
   * Checks if the cache has an item with the specified key
   * @param key
   * The key to look for
   * @return
   * true if cache has the item with the specified key
   */
  public final boolean hasItem(String key)
  {
    return (currentCache != null) ? currentCache.hasItem(key) : false;
  }

  public final boolean isCached(String fileName)
  {
    return (currentCache != null) ? currentCache.isDownloaded(fileName) : false;
  }

  public final String getFilePath(String fileName)
  {
    return (currentCache != null) ? currentCache.getPath(fileName) : "";
  }

  public final String getFileName(String fileName)
  {
    return (currentCache != null) ? currentCache.getFileName(fileName) : "";
  }

  public final void setItemFlag(String fileName, boolean downloaded)
  {
    if (currentCache != null)
      currentCache.setDownloaded(fileName, downloaded);
  }

  public final void setItemStatus(String fileName, CacheItem.Status status)
  {
    if (currentCache != null)
      currentCache.setStatus(fileName, status);
  }

  public final void setItemProgress(String fileName, int progress)
  {
    if (currentCache != null)
      currentCache.setProgress(fileName, progress);
  }

  public final void setItemProgressStatus(String fileName, int progress, CacheItem.Status status)
  {
    if (currentCache != null)
      currentCache.setProgressAndStatus(fileName, progress, status);
  }

  /**
   * Publishes or withdraws a map under an index name in the static table, creating the table on
   * first use. A null map removes the entry and a null or empty name is ignored; the null checks
   * matter because a ConcurrentHashMap accepts no null keys or values.
   */
  public static void registerCache(String filename, AudioCacheMap cache)
  {
    if (filename != null && filename.length() > 0)
    {
      if (AudioCacheService.caches == null)
        AudioCacheService.caches = new ConcurrentHashMap<>();

      if (AudioCacheService.caches != null)
      {
        if (cache != null)
          AudioCacheService.caches.put(filename, cache);
        else
          AudioCacheService.caches.remove(filename);
      }
    }
  }

  /**
   * Writes the value true into the private preferences file named AudioCacheService, under a key
   * made of notfound_ followed by the index name, so for a name x the key is notfound_x. apply
   * writes it to disk asynchronously.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if (fileName != null && fileName.length() > 0)
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null)
        {
          e.putBoolean("notfound_" + fileName, true);
          e.apply();
        }
      }
    }
  }

  /**
   * Saves the current map under whatever name is given, even one other than currentFileName;
   * onStartCommand relies on this when the intent names a file.
   */
  final void saveCache(String fileName)
  {
    startSaving(fileName, currentCache);
  }

  /**
   * The map is placed in the static table before the saver starts, since only the name goes into
   * the intent. ContextCompat.startForegroundService uses startForegroundService from Android O on
   * and startService before it. saveStartTime is taken at launch so that SAVED can later mark
   * changes up to that moment as saved.
   */
  private void startSaving(String fileName, AudioCacheMap oldCache)
  {
    // Check requirements
    if (fileName != null && fileName.length() > 0 && oldCache != null && !fileName.equals(savingFileName))
    {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      AudioCacheService.registerCache(fileName, oldCache);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
      savingFileName = fileName;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Saves under currentFileName only. With an empty name startSaving does nothing, so changes made
   * before any index was chosen are not written.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      // save cache if changed
      startSaving(currentFileName, currentCache);
    }
  }

  /**
   * The broadcast helpers send in-process intents through LocalBroadcastManager, each carrying
   * CATEGORY_DEFAULT and the URL and path, or the index name, as extras, so only receivers inside
   * this app see them.
   */
  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", fromUri);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH", toPath);
    localBroadcast.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", fromUri);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH", toPath);
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    // broadcast the end of file deletion
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", fromUri);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH", toPath);
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName)
  {
    // broadcast the cancellation of audio cache assignment
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE extra and no message, which is how it differs from broadcastErrorMessage
   * on the same ERROR action.
   */
  final void broadcastError()
  {
    // broadcast the error in audio cache assignment
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILE", "");
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String fileName, String message)
  {
    // broadcast the error in audio cache assignment
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILE", fileName);
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName)
  {
    // broadcast the effective assignment of the cache
    Intent intent = new Intent();
    intent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Unsaved means a status change was recorded after the last confirmed save started.
   */
  private boolean hasUnsavedChanges()
  {
    // Both timestamps start at 0, so nothing counts as unsaved until a status change. lastSaveTime
    // is the time the save that SAVED confirms started, so changes made during it stay unsaved.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Created once and reused, so every download and every progress update edits the same builder.
   * Its channel id has to match the channel created in onCreate, and setOnlyAlertOnce keeps later
   * updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Every download uses the same notification id, so one foreground notification stands for all
   * downloads, and progress updates posted under that id replace it.
   */
  private void startDownloadForeground(Notification notification)
  {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void addPending(String fileName)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();

    pendingDownloads.add(fileName);
  }

  /**
   * Returns false when the set has been cleared to null or the name is null; otherwise it is a
   * plain membership test.
   */
  final boolean isPending(String fileName)
  {
    return (pendingDownloads != null) && (fileName != null) ? pendingDownloads.contains(fileName) : false;
  }

  /**
   * Loads a cached audio list
   *
   * @param fileName
   * The audio list file name to load
   */
  final void loadCache(String fileName)
  {
    // Unlike the save, the load is started with startService. The in-flight name blocks a repeat
    // request for the same name until the loader reports back, and a name equal to queuedFileName
    // leaves the queue because this load already covers it.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
    {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);

      if (fileName.equals(queuedFileName))
        queuedFileName = "";
    }
  }

  /**
   * If no map is registered under the name, a fresh empty map becomes current at once, is
   * registered, and a load is started to fill it. If one is registered, it is adopted, and when
   * delete is true and it is another instance, the old current map is merged into it first. Either
   * way currentFileName changes at once, before any load completes.
   */
  final void switchToCache(String fileName, boolean delete)
  {
    AudioCacheMap newCache = getCache(fileName);
    if (newCache == null)
    {
      currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
      currentCache.statusCallback = statusCallback;
      AudioCacheService.registerCache(fileName, currentCache);
      loadCache(fileName);
    }
    else
    {
      newCache.deleteCallback = deleteCallback;
      newCache.statusCallback = statusCallback;

      // Migrate changes from current cache to new cache if it's not the same instance
      if (delete && currentCache != null && newCache != currentCache)
        newCache.merge(currentCache);

      currentCache = newCache;
    }

    currentFileName = fileName;
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when the name is
   * absent.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    AudioCacheMap cache = null;
    if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null)
      cache = AudioCacheService.caches.get(fileName);
    return cache;
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    /**
      Receives notifications about cache loads
    */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // MERGE_AND_DELETE marks a load whose result is folded into the current index instead of
      // replacing it; any other load takes effect only when it is for currentFileName.
      if ("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        if (fileName != null && fileName.length() > 0)
        {
          if (intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", false))
          {
            boolean merged = false;
            // Merge current cache into the loaded cache and switch to it
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
            {
              // Reached only for an index other than the current one, so a map is never merged
              // into itself. When no map is registered under the name, nothing is merged and no
              // LOADED is broadcast.
              AudioCacheMap cache = getCache(fileName);
              if (cache != null)
              {
                cache.deleteCallback = deleteCallback;
                cache.statusCallback = statusCallback;

                if (cache != currentCache && currentCache != null)
                  cache.merge(currentCache);
                currentCache = cache;

                // The merged map is registered under the current index name, so the loaded entries
                // now belong to currentFileName. The source index is then deleted from disk,
                // flagged as not found in preferences and dropped from the static table.
                AudioCacheService.registerCache(currentFileName, currentCache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // and the result of the deletion is ignored.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists())
                {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener()
                  {
                    @Override
                    public final void onDeleteFinished(boolean success)
                    {
                    }
                  });
                  deleter.execute(path);
                }

                markNotFound(AudioCacheService.this, fileName);

                // Remove left-over temp cache
                if (caches != null)
                  caches.remove(fileName);

                merged = true;
              }
            }

            if (merged)
            {
              // Stamping the change time makes hasUnsavedChanges true, so the next saveIfChanged
              // or ONLY_IF_CHANGED save writes the merged index under currentFileName.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else if (fileName.equals(currentFileName))
          {
            // With delete true, switchToCache adopts the map registered under the name and merges
            // the previous current map into it when the two differ.
            switchToCache(fileName, true);
            if (fileName.equals(queuedFileName))
              queuedFileName = "";

            // The index is marked as changed so that anything merged in by the switch gets saved
            // later. loadingFileName is cleared last, after LOADED is broadcast, so a new load of
            // the same name is accepted again.
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        // Only the load in flight is reported and released; results for any other name are
        // ignored.
        if (fileName != null && fileName.equals(loadingFileName))
        {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        // For a merge load, a missing file is only recorded in preferences: no error is broadcast
        // and loadingFileName is left unchanged.
        if (intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if (fileName != null && fileName.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        // Errors from merge loads are not broadcast; other errors are reported only when they
        // match the load in flight.
        if (!intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
    Receives notifications about cache saves
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // SAVED, CANCELLED and ERROR all release savingFileName and then start the queued load if
      // there is one, so a queued load waits for whichever end the running save reaches.
      if ("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        // keep track of last save timestamp
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        // The start time is used rather than the arrival time. If a save starts at 1000 ms, a
        // status changes at 1500 ms and SAVED arrives at 2000 ms, lastSaveTime becomes 1000, and
        // since 1500 > 1000 the index stays unsaved.
        if (fileName != null && fileName.equals(savingFileName))
        {
          // keep track of last save
          lastSaveTime = saveStartTime;

          // broadcast the end of cache save
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", fileName);
          localBroadcast.sendBroadcast(broadcastIntent);
          // Cleared after the SAVED broadcast so a later save of the same name is accepted again.
          savingFileName = "";

          // automatically switch to the next cache
          if (queuedFileName != null && queuedFileName.length() > 0)
          {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName))
        {
          broadcastCancelled(fileName);
          savingFileName = "";

          // automatically switch to the next cache
          if (queuedFileName != null && queuedFileName.length() > 0)
          {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName))
        {
          broadcastError();
          savingFileName = "";

          // automatically switch to the next cache
          if (queuedFileName != null && queuedFileName.length() > 0)
          {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
    Receives notifications about cache updates
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // AudioCacheUpdater reports a download it recorded for another index. The autoplay intent is
      // sent only when both the flag and the intent are present, and a cancelled PendingIntent is
      // ignored.
      if ("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.KEY");
        if (key != null && key.length() > 0)
        {
          String path = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.PATH");
          if (intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
              // Send autoplay intent to start playing
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }

          // DOWNLOADED is broadcast whether or not the key was pending, but only a pending key
          // lowers the counter, so keys that were never counted cannot end the foreground state
          // early.
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            // broadcast the end of file download
            broadcastDownloaded(key, path);

            // Decrease downloads
            activeDownloads--;
            // Clamping to zero keeps the counter from going negative when more endings than starts
            // are counted. Reaching zero saves the current index if it changed, and
            // stopForeground(true) also removes the notification.
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              // Update audio cache index
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
            broadcastDownloaded(key, path);
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.KEY");
        // Cancelled and failed updates send no broadcast; they only release the pending key and
        // lower the counter the same way a finished update does.
        if (key != null && key.length() > 0 && isPending(key))
        {
          // remove pending download
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          // Decrease downloads
          activeDownloads--;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            // Update audio cache index
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key))
        {
          // remove pending download
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          // Decrease downloads
          activeDownloads--;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            // Update audio cache index
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioFileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.AUDIO_CACHE_FILENAME");
      // Decided on arrival: a download counts as current only when it was requested for the index
      // that is still current, so switching indexes while it runs sends its result down the
      // forwarding path.
      boolean isCurrent = audioFileName != null && audioFileName.equals(currentFileName);

      if ("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          // Events that belong to another index are still applied to the current map when it also
          // holds the URL.
          if (isCurrent || currentCache.hasItem(fromUri))
          {
            // A DOWNLOADING event marks the item and adds the URL to the pending set but does not
            // raise activeDownloads; only download does that.
            String toPath = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH");

            // Mark file as downloading
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

            // Mark file as pending download
            addPending(fromUri);

            // broadcast the start of file download
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH", toPath);
            localBroadcast.sendBroadcast(broadcastIntent);
          }
        }
      }

      // Begins a new if chain rather than continuing the previous one, but each action matches
      // only one constant, so at most one branch runs.
      if ("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrent || currentCache.hasItem(fromUri))
          {
            String toPath = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH");

            // Mark file as downloaded
            currentCache.setDownloaded(fromUri, true);
            // The flag and the DOWNLOADED status are set before autoplay fires, so whatever the
            // autoplay intent starts finds the item already marked.
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            if (intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
              {
                // Send autoplay intent to start playing once download is done
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                }
              }
            }

            // Computed before the URL leaves the set, because isPending would return false
            // afterwards and the counter would then never drop.
            boolean isPending = isCurrent || isPending(fromUri);
            // Remove pending
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            // broadcast the end of file download
            broadcastDownloaded(fromUri, toPath);

            if (isPending)
            {
              // Decrease downloads
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                // Update audio cache index
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Runs for every download of another index, including one whose URL the current map also
          // holds and that was just marked above. All extras of the original broadcast, the
          // autoplay flag and intent among them, are copied into a SET_DOWNLOADED request to
          // AudioCacheUpdater for the index named by AUDIO_CACHE_FILENAME. Nothing is forwarded
          // when the name, URL or path is missing.
          if (!isCurrent)
          {
            // save new file into another audio cache
            String toPath = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH");
            if (audioFileName != null && audioFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
            {
              Intent updaterIntent = new Intent("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updaterIntent.putExtras(intent.getExtras());

              updaterIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.AUDIO_CACHE_FILENAME", audioFileName);
              updaterIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.KEY", fromUri);
              updaterIntent.putExtra("com.MelvoTix.SamiYousufArabic.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrent || currentCache.hasItem(fromUri))
          {
            // Missing byte counts default to 0. The name shown is the part after the last slash,
            // or after the last backslash when there is no slash: /cache/audio/a.mp3 gives a.mp3,
            // and a path with neither separator is shown whole.
            long bytesReceived = intent.getLongExtra("com.MelvoTix.SamiYousufArabic.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.MelvoTix.SamiYousufArabic.extra.TOTAL_BYTES", 0);
            String filePath = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH");
            String fileName = "";
            if (filePath != null)
            {
              fileName = filePath;
              int lastSlash = fileName.lastIndexOf('/');
              if (lastSlash < 0)
                lastSlash = fileName.lastIndexOf('\\');

              if (lastSlash >= 0)
                fileName = fileName.substring(lastSlash + 1);
            }

            // Update progress notification
            Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) bytesReceived, false)
              .build();
            // Posted with notify rather than startForeground; because it uses the same id, it
            // replaces the foreground notification.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          // Any matching item is set to CANCELLED, but the counter drops only when the download is
          // current or its URL is pending.
          if (isCurrent || currentCache.hasItem(fromUri))
          {
            currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

            if (isCurrent || isPending(fromUri))
            {
              // Remove pending
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              // Decrease downloads
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                // Update audio cache index
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrent || currentCache.hasItem(fromUri))
          {
            // A message from the downloader is forwarded together with the URL; without one, the
            // generic error with an empty FILE extra is sent.
            currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

            String errorMessage = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              // broadcast the error message
              broadcastErrorMessage(fromUri, errorMessage);
            }
            else
              broadcastError();

            if (isCurrent || isPending(fromUri))
            {
              // Remove pending
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              // Decrease downloads
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                // Update audio cache index
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new ServiceBinder that holds this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind when clients bind again after all of them had
    // unbound.
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Everything the broadcast helpers and receivers need is set up here, before the first command
    // is delivered.
    localBroadcast = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O on, and the id audio_cache must match the
    // one used by getNotificationBuilder. The channel has low importance, no lights, vibration or
    // badge, and is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already created a map, so this replaces only a map that is null or is
    // the shared EMPTY instance, compared by identity.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
    {
      currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
    }

    currentCache.statusCallback = statusCallback;

    // Each receiver is registered only once, guarded by its null field, and with
    // LocalBroadcastManager, so only in-process broadcasts reach it. Each filter includes
    // CATEGORY_DEFAULT, which lets broadcasts carrying that category match.
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter = new IntentFilter("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (saverReceiver == null)
    {
      IntentFilter saverFilter = new IntentFilter("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcast.registerReceiver(saverReceiver, saverFilter);
        // The in-flight names start out empty once their receivers are in place.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter = new IntentFilter("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter updaterFilter = new IntentFilter("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.MelvoTix.SamiYousufArabic.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Each action is compared against a constant; START and SET_ITEM are accepted but do nothing.
    String action = intent.getAction();

    if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.START"))
    {
    }
    else if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.SAVE_CACHE"))
    {
      // pick passed filename or use default
      String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
      // An intent without a name falls back to the current index; if that is empty too,
      // startSaving ignores the request.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      // ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges; without it the save always
      // starts.
      if (!intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
        saveCache(fileName);
    }
    else if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.LOAD_CACHE"))
    {
      // pick passed filename or use default
      String fileName = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;

      loadCache(fileName);
    }
    else if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.SET_ITEM"))
    {
    }
    else if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.DOWNLOAD"))
    {
      String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY_INTENT");
      // The result of download is not reported back to the sender, so a refusal such as no
      // connectivity goes unnoticed here.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.MelvoTix.SamiYousufArabic.AudioCache.action.DELETE"))
    {
      String fromUri = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI");
      deleteCache(fromUri);
    }

    // START_NOT_STICKY means that after the process is killed, the service is not recreated unless
    // new start intents are delivered.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first so no helper broadcast reaches the service while it is
    // being torn down.
    if (downloaderReceiver != null)
    {
      localBroadcast.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      localBroadcast.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null)
    {
      localBroadcast.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null)
    {
      localBroadcast.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The save has to start before currentCache is cleared, because startSaving needs a non-null
    // map. The map stays registered in the static table, so the saver can still reach it after
    // this instance is gone.
    saveIfChanged();

    if (currentCache != null)
    {
      // The callbacks are detached because the map can outlive the service in the static table and
      // would otherwise call back into a destroyed instance.
      currentCache.statusCallback = null;
      currentCache.deleteCallback = null;
    }

    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    // Only forwards to the base class; no cached maps are released here.
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }
}
