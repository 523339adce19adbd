/*
 * The service calls it with a new host's IP address as text. Each call may throw RemoteException.
 */
package jp.belmetix.android.amsgr;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * サービスからのホスト追加通知
 */
public interface MyServiceCallback extends IInterface {

	void onNotify(String hostIp) throws RemoteException;
}
