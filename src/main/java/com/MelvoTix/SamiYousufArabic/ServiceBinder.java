/*
 * Usable only within one process, where clients receive this same Binder object and cast it.
 */
package com.MelvoTix.SamiYousufArabic;

import android.os.Binder;

/**
 * Gives a bound client the service instance it is bound to.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
