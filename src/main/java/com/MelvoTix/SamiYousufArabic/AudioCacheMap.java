/*
 * Holds per-url cache state and stores it with Java serialization, so the loader, saver and
 * updater services exchange maps through private files. Every read or write of items synchronizes
 * on the map itself. merge takes the other map's lock and this one's in turn, never both at once.
 * setStatus and setProgressAndStatus call statusCallback after leaving the lock, on whatever
 * thread made the change.
 */
package com.MelvoTix.SamiYousufArabic;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per url, at most maxSize of them. Adding an item past that limit
 * drops the least recently used one and deletes its downloaded file.
 */
public class AudioCacheMap
{
  public interface DeleteCallback
  {
    void onFileDeleted(String fileName, String path, boolean deleted);
  }

  /**
   * With a limit of 0, every put is evicted at once by removeEldestEntry, so this map never keeps
   * an item.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Package-private and null unless assigned; while null, status changes go unreported.
   */
  AudioCacheListener.ItemStatusCallback statusCallback;
  DeleteCallback deleteCallback;

  private final int maxSize;
  // Access order: every get or put moves the item to the end, so the first one is the least
  // recently used.
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
    {
      // Called by LinkedHashMap after each put, inside the caller's lock. With maxSize 2, adding a
      // third key makes the size 3 and drops the first key in access order.
      if (size() <= maxSize)
        return false;

      CacheItem item = eldest.getValue();
      // Only a downloaded item with a recorded path has a file to remove; the entry is dropped
      // either way, and deleteCallback still runs under the lock.
      if (item.downloaded && item.path.length() > 0)
      {
        boolean deleted = deleteFile(item.path);
        if (deleteCallback != null)
          deleteCallback.onFileDeleted(eldest.getKey(), item.path, deleted);
      }
      return true;
    }
  };

  public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
  {
    this.maxSize = maxSize;
    this.deleteCallback = deleteCallback;
  }

  static boolean deleteFile(String path)
  {
    File file = new File(path);
    // Counts as success when the file is already absent, so a missing file never reports failure.
    return file.delete() || !file.exists();
  }

  public synchronized boolean hasItem(String key)
  {
    return key != null && items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key)
  {
    CacheItem item = (key != null) ? items.get(key) : null;
    // Never returns null: an unknown or null key gives a fresh empty item that is not added. A hit
    // moves the item to most recently used.
    return (item != null) ? item : CacheItem.empty();
  }

  /**
   * Caller must hold this map's lock; adding a new item may evict the eldest one.
   */
  private CacheItem getOrAdd(String key)
  {
    CacheItem item = items.get(key);
    if (item == null)
    {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public boolean isDownloaded(String key)
  {
    return getItem(key).downloaded;
  }

  public String getPath(String key)
  {
    return getItem(key).path;
  }

  public String getFileName(String key)
  {
    String path = getPath(key);
    // Takes the text after the last slash. Without a slash, lastIndexOf gives -1 and the whole
    // path comes back; an empty path gives an empty name.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public synchronized void setPath(String key, String path)
  {
    getOrAdd(key).path = (path != null) ? path : "";
  }

  public synchronized void setDownloaded(String key, boolean downloaded)
  {
    getOrAdd(key).downloaded = downloaded;
  }

  public void setStatus(String key, CacheItem.Status status)
  {
    synchronized (this)
    {
      getOrAdd(key).status = status;
    }
    if (statusCallback != null)
      statusCallback.onStatusChanged(key, status);
  }

  public synchronized void setProgress(String key, int progress)
  {
    getOrAdd(key).progress = progress;
  }

  public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
  {
    synchronized (this)
    {
      CacheItem item = getOrAdd(key);
      item.progress = progress;
      item.status = status;
    }
    if (statusCallback != null)
      statusCallback.onStatusChanged(key, status);
  }

  /**
   * Copies the items of another map into this one; the other map's items win.
   */
  public void merge(AudioCacheMap other)
  {
    // Copies are taken under the other map's lock, so later changes to the other map never reach
    // this one.
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    synchronized (other)
    {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        copy.put(entry.getKey(), entry.getValue().copy());
    }
    synchronized (this)
    {
      items.putAll(copy);
    }
  }

  /**
   * The cache folder: the map has no Context, so it is a fixed folder on the external storage.
   */
  public String getDirectory()
  {
    return new File(Environment.getExternalStorageDirectory(), "SamiYousufArabic/audio_cache").getAbsolutePath();
  }

  /**
   * The file for a url in the cache folder: a name derived from the whole url, followed by the
   * url's own file name.
   */
  public String generatePath(String url)
  {
    // A url ending in /sura/001.mp3?token=1 gives 001.mp3. Query and fragment are cut, and any
    // character other than a letter, digit, dot, underscore or hyphen becomes an underscore.
    String name = url.replaceAll("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    // The name-based UUID depends on the full url bytes, so one url always maps to one path, while
    // urls that share a file name still get different paths.
    return new File(getDirectory(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + "-" + name).getAbsolutePath();
  }

  /**
   * Writes the items, least recently used first, to a file. The saver, the loader and the updater
   * all use this format.
   */
  synchronized void writeTo(File file) throws IOException
  {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      // Written as a plain LinkedHashMap copy, least recently used first. The anonymous subclass
      // holds a reference to this AudioCacheMap, which is not Serializable.
      out.writeObject(new LinkedHashMap<>(items));
    }
  }

  @SuppressWarnings("unchecked")
  static AudioCacheMap readFrom(File file, int maxSize) throws IOException, ClassNotFoundException
  {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      // The new map has no callbacks, so reading more items than maxSize evicts them and deletes
      // their files without notice.
      AudioCacheMap map = new AudioCacheMap(maxSize, null);
      map.items.putAll((Map<String, CacheItem>) in.readObject());
      return map;
    }
  }
}
