/*
 * Background service that owns a UDP heartbeat thread, a TCP listener thread, a binder stub and a
 * callback list, each built around this instance. postMessage hands a dispatch type and a Bundle
 * to ServiceHandler as a Message. onStart restarts stopped threads only while Wi-Fi is enabled,
 * then marks the service started. onDestroy broadcasts an exit, closes any running receiver and
 * clears that mark.
 */
package jp.belmetix.android.amsgr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;

import java.net.DatagramSocket;

import jp.belmetix.android.amsgr.config.AppSettings;

public class MyService extends Service {
	
	public static DatagramSocket socket = null;
	protected Context appContext;
	
	final RemoteCallbackList callbacks;
	final UdpReceiveThread heartbeat;
	final TcpReceiveThread listener;
	private final MyServiceStub binder;
	private final Handler messageHandler;
	
	/**
	 * Synchronized on the service, so concurrent callers obtain and send messages one at a time.
	 * arg1 and arg2 are always zero; only what and the Bundle carry data.
	 */
	final synchronized void postMessage(int dispatchType, Bundle data) {
		Message msg = Message.obtain();
		msg.what = dispatchType;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}

	/**
	 * Threads, binder and handler all get this service at construction; the threads are restarted
	 * only from onStart.
	 */
	public MyService() {
		this.callbacks = new RemoteCallbackList<MyServiceCallback>();
		this.heartbeat = new UdpReceiveThread(this);
		this.listener = new TcpReceiveThread(this);
		this.binder = new ServiceBinder(this);
		this.messageHandler = new ServiceHandler(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	@Override
	public void onDestroy() {
		MessageSender.broadcastExit();
		if (heartbeat.isRunning()) {
			// The heartbeat is closed through a static closeSocket, while the listener closes
			// through its own instance.
			UdpReceiveThread.closeSocket();
		}
		if (listener.isRunning()) {
			listener.close();
		}
		AppSettings.setServiceStarted(false);
		super.onDestroy();
	}

	/**
	 * サービス開始。
	 * サービス開始指示のメッセージを受け取る度に呼び出される。
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DebugLog.debugLog("jin", "onStart");
		if (NetworkUtil.isWifiEnabled()) {
			// ハートビートスレッド / リスニングスレッド が停止している場合は開始する。
			if (!heartbeat.isRunning()) {
				heartbeat.restart();
			}
			if (!listener.isRunning()) {
				listener.restart();
			}
		}
		// Set even when Wi-Fi is off and no thread was restarted.
		AppSettings.setServiceStarted(true);
	}

}
