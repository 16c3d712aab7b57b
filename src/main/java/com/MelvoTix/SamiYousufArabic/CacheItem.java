/*
 * Serializable so whole maps of items can be stored in cache files; the fields are package-private
 * and set by AudioCacheMap, while other code reads them through the getters.
 */
package com.MelvoTix.SamiYousufArabic;

import java.io.Serializable;

/**
 * What the cache knows of one url: its file path, whether it is downloaded, its status and its
 * progress.
 */
public class CacheItem implements Serializable
{
  /**
   * Held fixed so saved files stay readable after compatible changes to this class.
   */
  private static final long serialVersionUID = 1L;

  public enum Status
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  String path = "";
  boolean downloaded;
  Status status = Status.READY;
  int progress;

  public static CacheItem empty()
  {
    return new CacheItem();
  }

  CacheItem copy()
  {
    CacheItem item = new CacheItem();
    item.path = path;
    item.downloaded = downloaded;
    item.status = status;
    item.progress = progress;
    return item;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isDownloaded()
  {
    return downloaded;
  }

  public Status getStatus()
  {
    return status;
  }

  public int getProgress()
  {
    return progress;
  }
}
