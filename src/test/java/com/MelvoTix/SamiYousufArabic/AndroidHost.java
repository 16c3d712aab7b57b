/*
 * Drives Robolectric by hand: services start only when run takes the queued intents off the shadow
 * application. Controllers are kept by class name, so later starts and binds reach the same
 * instance. Tests call run after each startService to see its effects, and destroyAll in teardown.
 */
package com.MelvoTix.SamiYousufArabic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: delivers the intents that startService and
 * startForegroundService queue to their services, binds clients and idles the main looper.
 */
final class AndroidHost
{
  /**
   * One live controller per service class name; an IntentService is removed after each start it
   * finishes.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private int startId;

  /**
   * Delivers every queued start, and the starts that those cause, as Android does. An
   * IntentService gets a new instance that is destroyed once it has stopped itself.
   */
  void run()
  {
    idle();
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      ServiceController<? extends Service> controller = controller(intent);
      controller.withIntent(intent).startCommand(0, ++startId);
      Service service = controller.get();
      if (service instanceof IntentService)
      {
        // An IntentService works on its own thread, so the main looper is idled until stopSelf
        // follows its last intent.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        running.remove(service.getClass().getName());
      }
      // Idling after each start lets broadcasts and posted work run, and these may queue further
      // starts that this loop picks up.
      idle();
    }
  }

  <T extends Service> T service(Class<T> type)
  {
    return type.cast(running.get(type.getName()).get());
  }

  void destroyAll()
  {
    for (ServiceController<? extends Service> controller : running.values())
      controller.destroy();
    running.clear();
    idle();
  }

  IBinder bind(Intent intent)
  {
    IBinder binder = controller(intent).get().onBind(intent);
    idle();
    return binder;
  }

  private ServiceController<? extends Service> controller(Intent intent)
  {
    String name = intent.getComponent().getClassName();
    // A service is created on first use by a start or a bind, built with the intent that first
    // named it.
    if (!running.containsKey(name))
    {
      try
      {
        running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
      }
      catch (ClassNotFoundException e)
      {
        throw new AssertionError(e);
      }
    }
    return running.get(name);
  }

  /**
   * Idles the main looper until the condition holds, while other threads do their work.
   */
  static void waitFor(BooleanSupplier condition)
  {
    // Fails with an assertion after ten seconds.
    long deadline = System.currentTimeMillis() + 10000;
    idle();
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
      idle();
    }
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
