/*
 * asInterface works only within the same process: it casts a binder that already implements
 * IMyService and returns null for any other binder.
 */
package jp.belmetix.android.amsgr;

import android.os.Binder;
import android.os.IBinder;

/**
 * IMyServiceのBinder、サービスはアプリと同じプロセスで動く
 */
public abstract class MyServiceStub extends Binder implements IMyService {

	public static IMyService asInterface(IBinder binder) {
		return binder instanceof IMyService ? (IMyService) binder : null;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
