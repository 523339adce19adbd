/*
 * Each call may throw RemoteException, as Binder interfaces require. MyServiceStub provides the
 * binder object that implements it.
 */
package jp.belmetix.android.amsgr;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * MyServiceへの接続口、ホスト追加の通知先を登録する
 */
public interface IMyService extends IInterface {

	void register(MyServiceCallback cb) throws RemoteException;

	void unregister(MyServiceCallback cb) throws RemoteException;
}
