/*
 * Tests AudioCacheMap on its own, with no services, covering eviction order and file deletion,
 * merge behaviour and generatePath; Robolectric lets getDirectory reach Environment.
 */
package com.MelvoTix.SamiYousufArabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
  // J9
  @Test
  public void mapPastItsLimitDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException
  {
    List<String> deleted = new ArrayList<>();
    // Limit 2, so a third key forces one eviction; the callback records name, path and result.
    AudioCacheMap map = new AudioCacheMap(2, (fileName, path, success) -> deleted.add(fileName + " " + path + " " + success));
    File first = File.createTempFile("first", ".mp3");
    File second = File.createTempFile("second", ".mp3");
    map.setPath("first", first.getPath());
    map.setDownloaded("first", true);
    map.setPath("second", second.getPath());
    map.setDownloaded("second", true);
    // Touching first makes second the least recently used, so second is the one evicted.
    map.getItem("first");
    // setStatus adds third through getOrAdd, which triggers the eviction.
    map.setStatus("third", CacheItem.Status.QUEUED);

    assertTrue(map.hasItem("first") && map.hasItem("third"));
    assertFalse(map.hasItem("second"));
    assertFalse(second.exists());
    assertTrue(first.exists());
    assertEquals(List.of("second " + second.getPath() + " true"), deleted);
  }

  @Test
  public void mergeCopiesTheOtherMapsItemsAndTheyWin()
  {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setStatus("both", CacheItem.Status.ERROR);
    map.setStatus("mine", CacheItem.Status.READY);
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setStatus("both", CacheItem.Status.DOWNLOADED);
    map.merge(other);
    // Changing other after the merge must not reach map, because merge stores copies.
    other.setStatus("both", CacheItem.Status.CANCELLED);

    assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").getStatus());
    assertTrue(map.hasItem("mine"));
    // Merge goes one way: items of map never flow into other.
    assertFalse(other.hasItem("mine"));
  }

  @Test
  public void generatedPathIsStablePerUrlAndKeepsTheFileName()
  {
    AudioCacheMap map = new AudioCacheMap(10, null);
    // The query string is cut, so the name part is 001.mp3.
    String path = map.generatePath("http://example/sura/001.mp3?token=1");

    assertEquals(path, map.generatePath("http://example/sura/001.mp3?token=1"));
    // The same file name under another url path gets another UUID prefix, so the paths differ.
    assertNotEquals(path, map.generatePath("http://example/other/001.mp3?token=1"));
    assertEquals(map.getDirectory(), new File(path).getParent());
    assertTrue(path.endsWith("001.mp3"));
    map.setPath("key", path);
    assertEquals(new File(path).getName(), map.getFileName("key"));
  }
}
