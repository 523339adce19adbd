/*
 * Base class that is its own Binder, so asBinder returns this and subclasses only implement
 * onNotify.
 */
package jp.belmetix.android.amsgr;

import android.os.Binder;
import android.os.IBinder;

/**
 * MyServiceCallbackのBinder、RemoteCallbackListに登録される
 */
public abstract class MyServiceCallbackStub extends Binder implements MyServiceCallback {

	@Override
	public IBinder asBinder() {
		return this;
	}
}
