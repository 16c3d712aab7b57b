/*
 * Handles requests one after another on the IntentService worker thread. A target that already
 * exists is answered at once with DOWNLOADED, unless OVERWRITE is set. Only a 200 response with an
 * allowed content type is saved. Any failure, whether in the connection, the checks or the final
 * rename, ends in a single ERROR that carries the exception message.
 */
package com.MelvoTix.SamiYousufArabic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR.
 * Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String toPath = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.TO_PATH");
    File file = new File(toPath);
    if (file.exists() && !intent.getBooleanExtra("com.MelvoTix.SamiYousufArabic.extra.OVERWRITE", false))
    {
      broadcast(intent, new Intent("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADED"));
      return;
    }

    broadcast(intent, new Intent("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADING"));

    // The transfer goes to a temporary file, so a failed one leaves nothing at TO_PATH.
    File partFile = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.FROM_URI")).openConnection();
      String accept = intent.getStringExtra("com.MelvoTix.SamiYousufArabic.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);

      // Any response other than 200 is an error whose message includes the code, for example HTTP
      // 404 Not Found.
      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());

      String contentType = connection.getContentType();
      ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.MelvoTix.SamiYousufArabic.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared, so text/html; charset=utf-8 becomes text/html before the
      // lookup. The list must therefore hold lowercase types without parameters.
      if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
        throw new IOException("Unacceptable MIME type " + contentType);

      // Is -1 when the server sends no length, and that value is passed on as TOTAL_BYTES.
      long totalBytes = connection.getContentLengthLong();
      long bytesReceived = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
      {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end. One PROGRESS broadcast goes out for each buffer of up to
        // 8192 bytes.
        while ((count = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, count);
          bytesReceived += count;
          Intent progress = new Intent("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.PROGRESS");
          progress.putExtra("com.MelvoTix.SamiYousufArabic.extra.PROGRESS_BYTES", bytesReceived);
          progress.putExtra("com.MelvoTix.SamiYousufArabic.extra.TOTAL_BYTES", totalBytes);
          broadcast(intent, progress);
        }
      }

      // Runs only after the try block has closed both streams, so the renamed file holds the whole
      // body.
      if (!partFile.renameTo(file))
        throw new IOException("Unable to write " + toPath);

      broadcast(intent, new Intent("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.DOWNLOADED"));
    }
    catch (Exception e)
    {
      // Removes partial data only; TO_PATH is untouched, so a file that was there before an
      // OVERWRITE request survives a failure.
      partFile.delete();
      Intent error = new Intent("com.MelvoTix.SamiYousufArabic.FileDownloader.broadcast.ERROR");
      error.putExtra("com.MelvoTix.SamiYousufArabic.extra.ERROR_MESSAGE", e.getMessage());
      broadcast(intent, error);
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  private void broadcast(Intent request, Intent result)
  {
    // Request extras are added last, so they overwrite result extras that use the same key.
    result.putExtras(request);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
