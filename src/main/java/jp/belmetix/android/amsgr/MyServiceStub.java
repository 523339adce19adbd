package jp.belmetix.android.amsgr;

import android.os.Binder;
import android.os.IBinder;

/**
 * MyService2のBinder、サービスはアプリと同じプロセスで動く
 */
public abstract class MyServiceStub extends Binder implements MyService2 {

	public static MyService2 asInterface(IBinder binder) {
		return binder instanceof MyService2 ? (MyService2) binder : null;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
