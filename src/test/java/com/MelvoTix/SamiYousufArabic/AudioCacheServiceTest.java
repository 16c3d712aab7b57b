/*
 * Tests AudioCacheService end to end against a local HTTP server, with AndroidHost standing in for
 * Android's service delivery. Each test starts and binds the service and records every AudioCache
 * broadcast. Requests go either through startService, followed by host.run to handle them and any
 * services they start, or through direct calls on the bound service. Served paths map to a content
 * type and a body; any other path answers 404.
 */
package com.MelvoTix.SamiYousufArabic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final AndroidHost host = new AndroidHost();
  /**
   * Filled on the main thread whenever the looper is idled, in order of arrival.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      broadcasts.add(intent);
    }
  };
  /**
   * Maps a request path to its content type and body; concurrent because the server thread reads
   * it while tests write it.
   */
  private final Map<String, String[]> served = new ConcurrentHashMap<>();
  private HttpServer server;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException
  {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange ->
    {
      String[] answer = served.get(exchange.getRequestURI().getPath());
      byte[] body = (answer != null) ? answer[1].getBytes(StandardCharsets.UTF_8) : new byte[0];
      if (answer != null)
        exchange.getResponseHeaders().set("Content-Type", answer[0]);
      // A length of -1 tells HttpServer there is no body, so the 404 sends none.
      exchange.sendResponseHeaders((answer != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();

    IntentFilter filter = new IntentFilter();
    // Only AudioCache actions are recorded, not the downloader's or saver's own. DEFAULT is added
    // so intents that carry that category still match.
    for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
      filter.addAction("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast." + action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);

    // START is handled before binding, so bind returns the instance that is already running.
    context.startService(new Intent("com.MelvoTix.SamiYousufArabic.AudioCache.action.START").setClass(context, AudioCacheService.class));
    host.run();
    service = bind();
  }

  @After
  public void tearDown()
  {
    // Destroys any service still running, so the next test starts a fresh one.
    host.destroyAll();
    LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind()
  {
    // Unchecked cast: the binder is taken to be a ServiceBinder of AudioCacheService.
    return ((ServiceBinder<AudioCacheService>) host.bind(new Intent(context, AudioCacheService.class))).getService();
  }

  private String serve(String path, String type, String body)
  {
    served.put(path, new String[] { type, body });
    return url(path);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Starts the action with one string extra and delivers it, along with anything it starts, before
   * returning.
   */
  private void send(String action, String extra, String value)
  {
    context.startService(new Intent("com.MelvoTix.SamiYousufArabic.AudioCache.action." + action).setClass(context, AudioCacheService.class).putExtra("com.MelvoTix.SamiYousufArabic.extra." + extra, value));
    host.run();
  }

  private List<Intent> broadcasts(String action)
  {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : broadcasts)
    {
      if (("com.MelvoTix.SamiYousufArabic.AudioCache.broadcast." + action).equals(intent.getAction()))
        found.add(intent);
    }
    return found;
  }

  private String fileText(String path) throws IOException
  {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  private boolean inForeground()
  {
    // Reads the shadow's last foreground notification; null is taken to mean the service is not in
    // the foreground.
    return shadowOf(service).getLastForegroundNotification() != null;
  }

  // J1
  @Test
  public void startCreatesTheChannelAndBindingGivesTheStartedService()
  {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The START handled in setUp must have created the audio_cache channel.
    assertNotNull(manager.getNotificationChannel("audio_cache"));
    assertSame(service, host.service(AudioCacheService.class));
  }

  // J2
  @Test
  public void downloadCachesFilesSendsAutoplayAndLeavesTheForeground() throws IOException
  {
    String first = serve("/first.mp3", "audio/mpeg", "first audio");
    String second = serve("/second.mp3", "audio/mpeg", "second audio");
    // The recorder also listens for the autoplay broadcast on the global context.
    context.registerReceiver(recorder, new IntentFilter("play"));
    PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    // Started without host.run, so the run inside the next send delivers this request together
    // with the second download.
    context.startService(new Intent("com.MelvoTix.SamiYousufArabic.AudioCache.action.DOWNLOAD").setClass(context, AudioCacheService.class)
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI", first)
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY", true)
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.AUTOPLAY_INTENT", autoplay));
    send("DOWNLOAD", "FROM_URI", second);

    assertTrue(service.isCached(first) && service.isCached(second));
    assertEquals("first audio", fileText(service.getFilePath(first)));
    assertEquals("second audio", fileText(service.getFilePath(second)));
    // Both files sit directly in the service's cache folder.
    assertEquals(service.getCacheDirectory(), new File(service.getFilePath(first)).getParent());
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(second).getStatus());
    assertEquals(2, broadcasts("DOWNLOADED").size());
    // Only the first url asked for autoplay, and its PendingIntent must have fired.
    assertTrue(broadcasts.stream().anyMatch(intent -> "play".equals(intent.getAction())));
    assertFalse(inForeground());

    // A cached url is not fetched again, and the service stays out of the foreground.
    assertTrue(service.queueDownload(first));
    // The answer arrives as a broadcast, so idling the looper is enough and no host.run is needed.
    AndroidHost.idle();
    assertEquals(first, broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI"));
    assertFalse(inForeground());
  }

  @Test
  public void downloadWithOverwriteFetchesTheFileAgain() throws IOException
  {
    String url = serve("/track.mp3", "audio/mpeg", "old");
    service.queueDownload(url);
    host.run();
    // The server now answers the same path with new content.
    serve("/track.mp3", "audio/mpeg", "new");
    // Passing true as the second argument asks for an overwrite, so the new body must replace the
    // old file.
    service.download(url, true, false, null);
    host.run();

    assertEquals("new", fileText(service.getFilePath(url)));
    assertEquals(2, broadcasts("DOWNLOADED").size());
  }

  @Test
  public void refusedDownloadsReportErrorsAndLeaveNoFileOrForeground()
  {
    // Served as text/html with a charset; the error message must name the type.
    String page = serve("/page", "text/html; charset=utf-8", "<html></html>");
    // Never served, so the server answers 404.
    String missing = url("/missing.mp3");
    send("DOWNLOAD", "FROM_URI", page);
    send("DOWNLOAD", "FROM_URI", missing);

    List<Intent> errors = broadcasts("ERROR");
    assertEquals(2, errors.size());
    // ERROR carries the url in FILE, in request order.
    assertEquals(page, errors.get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILE"));
    assertTrue(errors.get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE").contains("text/html"));
    assertTrue(errors.get(1).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE").contains("404"));
    assertEquals(CacheItem.Status.ERROR, service.getItem(page).getStatus());
    assertFalse(service.isCached(page));
    // Nothing is left at the generated path, because the partial file was deleted and never
    // renamed.
    assertFalse(new File(service.getFilePath(page)).exists());
    assertFalse(inForeground());

    // An empty url is refused at once with false.
    assertFalse(service.download("", false, false, null));
    assertFalse(inForeground());
  }

  // J3
  @Test
  public void deleteRemovesTheCachedFile()
  {
    String url = serve("/gone.mp3", "audio/mpeg", "audio");
    service.queueDownload(url);
    host.run();
    String path = service.getFilePath(url);
    send("DELETE", "FROM_URI", url);
    // Deletion finishes later, so the test waits for the DELETED broadcast instead of relying on
    // one run.
    AndroidHost.waitFor(() -> !broadcasts("DELETED").isEmpty());

    assertFalse(new File(path).exists());
    assertFalse(service.isCached(url));
    // After deletion the item is back to READY, and DELETED carries the removed path in TO_PATH.
    assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
    assertEquals(path, broadcasts("DELETED").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH"));
    // A second delete of the same url returns false, since nothing is cached any more.
    assertFalse(service.deleteCache(url));

    // A folder that is not empty can't be deleted: that is reported as an error.
    File folder = new File(service.getCacheDirectory(), "busy");
    // mkdirs creates the folder with a child folder inside, so the folder is not empty.
    new File(folder, "inside").mkdirs();
    // setItemFlag makes the item count as cached without any download.
    service.setItemFlag("http://example/busy", true);
    service.currentCache.setPath("http://example/busy", folder.getPath());
    // deleteCache returns true here even though the delete then fails; the outcome comes later as
    // ERROR naming the folder.
    assertTrue(service.deleteCache("http://example/busy"));
    AndroidHost.waitFor(() -> !broadcasts("ERROR").isEmpty());
    assertEquals("Unable to delete file " + folder.getPath(), broadcasts("ERROR").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE"));
    // A failed delete leaves the item cached.
    assertTrue(service.isCached("http://example/busy"));
  }

  // J4, J5
  @Test
  public void savedIndexIsLoadedBackWhenTheCacheIsSelected()
  {
    service.switchToCache("saved", false);
    host.run();
    service.setItemFlag("http://example/one.mp3", true);
    service.setItemStatus("http://example/one.mp3", CacheItem.Status.DOWNLOADED);
    // The saver writes the registered map to the app's private file with this name.
    send("SAVE_CACHE", "FILENAME", "saved");

    assertTrue(context.getFileStreamPath("saved").exists());
    assertEquals("saved", broadcasts("SAVED").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME"));

    // Unregistering the map forces the next switch to read it back from the file.
    AudioCacheService.registerCache("saved", null);
    service.switchToCache("saved", true);
    // The load is queued but not yet run, so the cache just switched to is still empty.
    assertFalse(service.hasItem("http://example/one.mp3"));
    host.run();

    assertEquals("saved", broadcasts("LOADED").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME"));
    assertTrue(service.isCached("http://example/one.mp3"));
    // The status survives the trip through serialization.
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://example/one.mp3").getStatus());
  }

  @Test
  public void saveOnlyIfChangedSkipsAnUnchangedCacheAndLoadOfAMissingFileFails()
  {
    service.switchToCache("unchanged", false);
    host.run();
    // With ONLY_IF_CHANGED and nothing set since the switch, no file must be written.
    context.startService(new Intent("com.MelvoTix.SamiYousufArabic.AudioCache.action.SAVE_CACHE").setClass(context, AudioCacheService.class)
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.ONLY_IF_CHANGED", true));
    host.run();
    assertFalse(context.getFileStreamPath("unchanged").exists());

    int errors = broadcasts("ERROR").size();
    // A missing file ends in exactly one more ERROR broadcast.
    send("LOAD_CACHE", "FILENAME", "nowhere");
    assertEquals(errors + 1, broadcasts("ERROR").size());
  }

  // J6
  @Test
  public void mergeAndDeleteAddsASavedCacheToTheCurrentOne()
  {
    service.switchToCache("other", false);
    host.run();
    // READY is enough: setItemStatus adds the item, so it ends up in the saved file.
    service.setItemStatus("http://example/other.mp3", CacheItem.Status.READY);
    send("SAVE_CACHE", "FILENAME", "other");
    service.switchToCache("main", false);
    host.run();
    service.setItemStatus("http://example/main.mp3", CacheItem.Status.READY);

    // Started directly on the loader; MERGE_AND_DELETE travels on to its LOADED broadcast.
    context.startService(new Intent(context, AudioCacheLoader.class)
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME", "other")
      .putExtra("com.MelvoTix.SamiYousufArabic.extra.MERGE_AND_DELETE", true));
    host.run();
    // The file of other is removed only after the merge, so the test waits for it.
    AndroidHost.waitFor(() -> !context.getFileStreamPath("other").exists());

    assertTrue(service.hasItem("http://example/other.mp3") && service.hasItem("http://example/main.mp3"));
    // The current cache stays main, and other is no longer registered.
    assertSame(service.currentCache, AudioCacheService.getCache("main"));
    assertNull(AudioCacheService.getCache("other"));
    assertEquals("other", broadcasts("LOADED").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILENAME"));
  }

  // J7
  @Test
  public void lateDownloadIsRecordedInTheCacheThatAskedForIt() throws Exception
  {
    String url = serve("/late.mp3", "audio/mpeg", "late");
    service.switchToCache("asked", false);
    host.run();
    // queueDownload and the switch both happen before host.run, so the download finishes while
    // later is current.
    service.queueDownload(url);
    service.switchToCache("later", false);
    host.run();

    // The new current cache must not receive the url.
    assertFalse(service.hasItem(url));
    assertTrue(AudioCacheService.getCache("asked").isDownloaded(url));
    // Reads the saved file of asked back, with a limit of 10, more than it holds.
    AudioCacheMap saved = AudioCacheMap.readFrom(context.getFileStreamPath("asked"), 10);
    assertTrue(saved.isDownloaded(url));
    // The path recorded in the file leads to the downloaded body.
    assertEquals("late", fileText(saved.getPath(url)));
    assertEquals(url, broadcasts("DOWNLOADED").get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI"));
    assertFalse(inForeground());
  }

  // J8
  @Test
  public void boundClientSetsItemsAndEachStatusChangeIsBroadcast()
  {
    service.setItemStatus("http://example/a.mp3", CacheItem.Status.QUEUED);
    service.setItemProgressStatus("http://example/b.mp3", 40, CacheItem.Status.DOWNLOADING);
    // setItemFlag is not a status change, so only two STATUS_CHANGE broadcasts follow.
    service.setItemFlag("http://example/b.mp3", true);
    // LocalBroadcastManager delivers on the main looper, so the broadcasts arrive only once it is
    // idled.
    AndroidHost.idle();

    List<Intent> changes = broadcasts("STATUS_CHANGE");
    assertEquals(2, changes.size());
    assertEquals("http://example/a.mp3", changes.get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FILE"));
    assertEquals("QUEUED", changes.get(0).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.STATUS"));
    assertEquals("DOWNLOADING", changes.get(1).getStringExtra("com.MelvoTix.SamiYousufArabic.extra.STATUS"));
    assertEquals(40, service.getItem("http://example/b.mp3").getProgress());
    assertTrue(service.hasItem("http://example/a.mp3"));
    assertFalse(service.hasItem("http://example/c.mp3"));
    // The flag alone makes b cached, while a, only queued, is not.
    assertTrue(service.isCached("http://example/b.mp3"));
    assertFalse(service.isCached("http://example/a.mp3"));
  }
}
