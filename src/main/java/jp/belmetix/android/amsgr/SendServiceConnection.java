/*
 * Binds the send screen to the service. On connect it wraps the binder as the service interface
 * and registers the screen's host listener, so discovered hosts arrive through SendHostListener.
 * On disconnect it unregisters the listener and clears the proxy.
 */
package jp.belmetix.android.amsgr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

final class SendServiceConnection implements ServiceConnection {
	final SendActivity activity;

	SendServiceConnection(SendActivity _activity){ this.activity = _activity;}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.serviceProxy = MyServiceStub.asInterface(service);
		try {
			// Registration failure is only printed. The proxy stays set, but no host notifications
			// will arrive.
			activity.serviceProxy.register(activity.listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		try {
			activity.serviceProxy.unregister(activity.listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Cleared even if unregistering failed, so the screen never keeps using a dead proxy.
		activity.serviceProxy = null;
	}
}
