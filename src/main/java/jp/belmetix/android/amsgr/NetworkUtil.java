/*
 * Static helpers for the network: they detect WiFi, send UDP packets through the service's socket
 * on port 2425, and probe whether that port is free for UDP and TCP. initWifi stores a WifiManager
 * only when WiFi is the active connection. isWifiEnabled, getIpAddress and sendPacket depend on
 * that stored manager, so they report false or an empty address until initWifi has succeeded.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jp.belmetix.android.amsgr.config.AppSettings;

public final class NetworkUtil {

	/** WiFi接続時に取得したWifiManager */
	private static WifiManager wifiManager;

	/**
	 * WifiManagerの参照を解放
	 */
	public static void releaseWifi() {
		wifiManager = null;
	}

	/**
	 * WiFi接続中であればWifiManagerを取得
	 *
	 * @param context 実行Context
	 * @return WiFi使用可否
	 */
	public static boolean initWifi(Context context) {
		// ネットワークマネージャ取得 | 接続中のネットワークコネクションがあるかを取得
		final ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Cleared first, so a failed check leaves no manager from an earlier WiFi session.
		wifiManager = null;
		if (mgr != null) {
			NetworkInfo netInfo = mgr.getActiveNetworkInfo();
			if (netInfo != null) {
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					// WiFi利用時のみWiFiマネージャオブジェクト生成
					wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				}
			}
		}
		return wifiManager != null;
	}

	/**
	 *
	 * @param sendTo 送信先IPアドレス
	 * @param data   送信データ
	 * @return 送信成功可否
	 */
	static synchronized boolean sendPacket(String sendTo, byte []data) {
		// 未開始なら開始処理のみ行い送信しない
		if (!AppSettings.isServiceStarted()) {
			AppSettings.startMyService();
			return false;
		}
		// WiFi無効の場合は送信しない
		if (!isWifiEnabled())
			return false;
		// 送信処理
		try {
			InetSocketAddress socketAddress = new InetSocketAddress(sendTo, 2425);
			DatagramPacket packet = new DatagramPacket(data, data.length, socketAddress);
			// 送信実行
			if (MyService.socket != null)
				MyService.socket.send(packet);
			else
				return false;
		} catch (Exception e) {
			// 例外捕捉の場合は送信FALSE扱い
			return false;
		}
		return true;
	}

	/**
	 * UDP 2425番ポートの空き確認
	 *
	 * @return boolean
	 */
	public static boolean isUdpPortFree() {
		try {
			// UDPポートの空き検査 | 空きがない場合は例外のはず
			DatagramSocket socket = new DatagramSocket(2425);
			try {socket.close();} catch (Exception e1) {}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * TCP 2425番ポートの空き確認
	 *
	 * @return boolean
	 */
	public static boolean isTcpPortFree() {
		try {
			// TCPポートの空き検査
			ServerSocket server = new ServerSocket(2425);
			try {server.close();} catch (Exception e) {}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 接続状態に関わらずステータスチェック
	 *
	 * @return WiFiが有効か
	 */
	public static boolean isWifiEnabled() {
		// False both when WiFi is off and when initWifi has not found an active WiFi connection.
		return wifiManager == null ? false : wifiManager.isWifiEnabled();
	}

	/**
	 *
	 * @return WiFiのIPアドレス、取得できない場合は空文字
	 */
	public static String getIpAddress() {
		if (wifiManager == null) return "";
		final WifiInfo info = wifiManager.getConnectionInfo();
		return (info != null) ? FormatUtils.formatIpAddress(info.getIpAddress()) : "";
	}
}
