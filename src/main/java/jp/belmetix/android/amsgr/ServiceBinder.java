/*
 * Binder stub through which clients add or remove MyServiceCallback objects in the service's
 * callbacks list, the list ServiceHandler walks when broadcasting. Null callbacks are ignored.
 */
package jp.belmetix.android.amsgr;

final class ServiceBinder extends MyServiceStub {
  final MyService service;

  ServiceBinder(final MyService service) {
    this.service = service;
  }

  @Override
  public final void register(MyServiceCallback cb) {
    if (cb != null) {
      service.callbacks.register(cb);
    }
  }

  @Override
  public final void unregister(MyServiceCallback cb) {
    if (cb != null) {
      service.callbacks.unregister(cb);
    }
  }
}
