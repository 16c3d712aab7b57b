/*
 * Callback a cache map calls whenever an item's status changes.
 */
package com.MelvoTix.SamiYousufArabic;

public interface AudioCacheListener
{
  interface ItemStatusCallback
  {
    void onStatusChanged(String fileName, CacheItem.Status status);
  }
}
