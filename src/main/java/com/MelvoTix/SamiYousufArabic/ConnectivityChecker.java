/*
 * Reports whether any non-loopback network interface is up, using only java.net and no Android
 * Context.
 */
package com.MelvoTix.SamiYousufArabic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker
{
  /**
   * Checks if a network interface other than loopback is up
   * @return
   * true if the device has a network connection
   */
  public static boolean isConnected()
  {
    try
    {
      // Stops at the first match; a SocketException while listing is treated as no connection.
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          return true;
      }
    }
    catch (SocketException e)
    {
    }

    return false;
  }
}
