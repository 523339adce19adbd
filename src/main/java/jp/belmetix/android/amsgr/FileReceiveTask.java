/*
 * Downloads the files offered in one received message over TCP and reports progress in a
 * status-bar notification. The constructor registers the task on its TransferInfo. onPreExecute
 * marks the transfer connected and builds the notification. doInBackground connects to the sender
 * once per queued entry and receives a single file or a folder tree into the save directory.
 * onPostExecute shows the totals. The TransferInfo is shared with the UI: it is used for the entry
 * queue and the connected flag, and its task reference lets stopTransfer be reached from a dialog.
 */
package jp.belmetix.android.amsgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

final class FileReceiveTask extends AsyncTask {
	final ReceiveActivity activity;

	private static final int READ_BUF_SIZE = 10240;

	/**
	 * When false, only the first queued entry is fetched; when true, entries are fetched until the
	 * queue is empty.
	 */
	private final boolean downloadAll;

	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;

	private Context activityContext;
	private ReceiveActivityHolder listener;// 転送状態の受信側表示用
	private int fileCount;
	private final TransferInfo transfer;

	// 結果、状態表示データ
	private int id;
	/**
	 * Running total across every file of the task. It feeds both the speed shown and the final
	 * total.
	 */
	private long bytesReceived;
	private long startTime;
	private String fileName;
	/**
	 * Volatile because stopTransfer is called on the UI thread while the background loop reads it.
	 */
	private volatile boolean cancelled;

	public FileReceiveTask(ReceiveActivity _activity, Context context, TransferInfo transfer, boolean downloadAll){
		this.activity = _activity;
		this.activityContext = context;
		this.transfer = transfer;
		this.downloadAll = downloadAll;

		// 自分をセット
		transfer.setTask(this);
	}

	/**
	 * 指定サイズ分のデータ転送、receiveTreeからも呼ばれる
	 */
	private boolean receiveFile(BufferedInputStream is, long size, String name, String dirPath, long modified, long attrModified) throws IOException {
		DebugLog.debugLog("jin", "start download:" + dirPath + "/" + name);

		fileCount++;
		this.fileName = name;

		// 2重ファイルチェック
		File file = new File(dirPath, name);
		// A name clash adds a counter before the last dot until a free name is found. For example,
		// "a.txt" becomes "a-1.txt", then "a-2.txt"; "x.tar.gz" becomes "x.tar-1.gz"; "readme"
		// becomes "readme-1".
		if (file.isFile()) {
			// 既存ファイルがある場合は連番を付ける
			String ext = "";
			int p = name.lastIndexOf(".");
			int count = 1;
			do {
				if (p != -1) {
					ext = name.substring(p);
					fileName = name.substring(0, p)
							+ "-" + count + ext;
				} else {
					fileName = name + "-" + count;
				}
				file = new File(dirPath, fileName);
				count++;
			} while(file.isFile());
		}

		// 保存先フォルダ外への書き込みは受け付けない
		if (!isInside(new File(dirPath), file)) {
			throw new IOException("Invalid file name: " + name);
		}

		// Elapsed seconds are clamped to at least 1, so the speed division never divides by zero.
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		if (elapsed < 1)elapsed = 1;

		// ファイル名だけ先に表示
		publishProgress(new Integer[]{0, (int)(bytesReceived / elapsed)});

		FileOutputStream fos = new FileOutputStream(file);
		// 転送進捗更新間隔の基準値
		long lastUpdate = System.currentTimeMillis();

		byte data[] = new byte[READ_BUF_SIZE];
		long read = 0;
		// Reads at most the remaining size, so bytes after this file stay in the stream for the
		// next header of a folder transfer.
		while (read < size) {
			if (cancelled) {
				// 転送中断
				break;
			}
			long len = size - read;
			if (len > READ_BUF_SIZE)len = READ_BUF_SIZE;// バッファサイズで抑える
			int rl = is.read(data, 0, (int)len);
			if (rl == -1)
				break;

			bytesReceived += rl;
			read += rl;
			fos.write(data, 0, rl);

			// 転送状態更新
			if (System.currentTimeMillis() - lastUpdate > 1000L) {
				// 進捗率と速度を通知
				lastUpdate = System.currentTimeMillis();
				if (read > 0) {
					long elapsed2 = (lastUpdate - startTime) / 1000;
					if (elapsed2 < 1)elapsed2 = 1;
					publishProgress(new Integer[]{
							(int)((100 * read) / size)
							, (int)(bytesReceived / elapsed2)});
				}
			}
		}

		fos.close();

		// Cancellation or end of stream leaves read short of size, and the partial file is
		// deleted.
		if (read < size) {
			// 中断または切断で途中までのファイルは残さない
			file.delete();
			return false;
		}

		// The header's modified time is preferred and the attribute time is the fallback.
		// Single-file downloads pass 0 for both, so their times are left as written.
		if (modified > 0) {
			// 転送元ファイル更新日時を保存
			file.setLastModified(modified);
		} else if (attrModified > 0) {
			file.setLastModified(attrModified);
		}

		DebugLog.debugLog("jin", "  end download:" + dirPath + "/" + fileName);

		return true;
	}

	/**
	 * フォルダ転送
	 */
	private boolean receiveTree(BufferedInputStream is, String cur) throws IOException {
		int level = 0;
		final String enc = transfer.getEncoding();
		File parent = new File(cur);

		do {
			final byte data[] = readChunk(is);
			// Headers are decoded with the sender's encoding recorded on the transfer.
			String str = new String(data, enc);
			final PacketInfo info = PacketInfo.parseHeader(str);

			if (info.isFile()) {
				if (!receiveFile(is, info.getFileSize(), info.getFileName(), parent.getPath(), info.getModified(), info.getAttrModified())) {
					return false;
				}

			} else if (info.isDirectory()) {
				final File child = new File(parent.getPath() + "/" + info.getFileName());
				if (!isInside(parent, child)) {
					throw new IOException("Invalid folder name: " + info.getFileName());
				}
				parent = child;
				if (!parent.exists()) {
					parent.mkdirs();
				}
				level++;
			} else if (info.isReturnToParent()) {
				parent = new File(parent.getParent());
				level--;
			}
		} while(level > 0);

		return true;
	}

	/**
	 * targetがbaseフォルダ配下にあるか
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * データチャンクの読み込み、フォルダ転送時用
	 */
	private static byte[] readChunk(BufferedInputStream is) throws IOException {
		// フォルダのヘッダ情報読み込み
		String str = "";
		// 読み込み済バイト数
		int size = 1;// "16進数サイズ+:"を含む
		while(true) {
			int b = is.read();
			if (b == -1) {
				// 異常。本来一度は":"で読み込みを停止するはず
				break;
			}
			if (b == ':') {
				// データのフォーマット"16進数サイズ+:":サイズ計算用
				break;
			}
			str += Character.toString((char)b);
			size++;
		}
		int chunkSize = Integer.parseInt(str, 16);
		byte data[] = new byte[chunkSize - size];
		new DataInputStream(is).readFully(data);

		return data;
	}

	/**
	 * ダウンロード処理本体
	 */
	private Boolean download(File... files) {
		DebugLog.debugLog("jin", "doInBackground");
		startTime = System.currentTimeMillis();

		// The first argument is the save folder. A null or nonexistent folder falls back to
		// external storage.
		final File dir = (files[0] != null && files[0].exists())
				? files[0] : Environment.getExternalStorageDirectory();
		final String path = dir.getPath();
		try {
			for (;;) {// リトライのためのループ
				Socket socket = null;

				BufferedInputStream is = null;
				BufferedOutputStream os = null;
				try {
					// One connection per queued entry, to the sender's address on port 2425. The
					// 10-second read timeout turns a stalled sender into an exception and a failed
					// result.
					socket = new Socket(transfer.getIpAddress(), 2425);
					// 念のためタイムアウト設定
					socket.setSoTimeout(10000);
					is = new BufferedInputStream(socket.getInputStream());
					os = new BufferedOutputStream(socket.getOutputStream());
					byte sendData[] = new byte[0];

					final PacketInfo info = transfer.getEntry(0);
					final long flags = info.getFlags();
					// Flag 1 is a single file and flag 2 is a folder. Any other flag sends an
					// empty request, leaves result false and ends the task as failed.
					if (flags == 1L) {
						sendData = MessageSender.buildFileRequest(transfer);

					} else if (flags == 2L) {
						sendData = MessageSender.buildDirectoryRequest(transfer);
					}

					// ファイル転送要求
					os.write(sendData, 0, sendData.length);
					os.flush();

					boolean result = false;
					if (flags == 1L) {
						// 単一ファイル
						result = receiveFile(is, info.getFileSize(), info.getFileName(), path, 0, 0);

					} else if (flags == 2L) {
						// フォルダ
						result = receiveTree(is, path);
					}
					if (result){
						// OK
						transfer.removeFirstEntry();

					} else {
						// NG
						return false;
					}

				} catch (Exception e) {
					// Any error, including a rejected path, ends the whole task as failed. The
					// remaining entries stay queued.
					return false;
				} finally {
					try {if (is != null) is.close();} catch (Exception e) {}
					try {if (os != null) os.close();} catch (Exception e) {}
					try {if (socket != null) socket.close();} catch (Exception e) {}
				}

				if (!downloadAll || !transfer.hasEntries()) {
					break;
				}
			}

			return true;
		} finally {
			// 進行中通知の消去と接続状態の解除
			notificationManager.cancel(id);
			transfer.setConnected(false);
			transfer.setTask(null);
		}
	}

	// Task実行
	@Override
	protected final Object doInBackground(Object... files) {
		return download((File[])files);
	}

	// 処理完了後呼び出し
	@Override
	protected final void onPostExecute(Object result) {
		final Boolean ret = (Boolean)result;
		DebugLog.debugLog("jin", "onPostExecute");
		// 成否で表示文字列変更
		final int msgId = ret ?
				R.string.download_notify_ok
				: R.string.download_notify_ng;
		// Average speed over the whole task, with the same clamp to at least 1 second.
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		if (elapsed < 1)elapsed = 1;

		final String contentTitle = activity.getString(msgId);
		// 総量とファイル数表示
		final String contentText = "Total: "
				+ FormatUtils.formatSize(bytesReceived)
				+ "("
				+ FormatUtils.formatSize(bytesReceived / elapsed)
				+ "/s)"
				+ " " + fileCount + "files";

		// 最終ステータス書き換え
		notification.setLatestEventInfo(activityContext, contentTitle, contentText, pendingIntent);
		notification.tickerText = activity.getString(R.string.download_finish_msg);
		notification.when = System.currentTimeMillis();
		// Replaces the ongoing flag with auto-cancel, so the final notification can be dismissed
		// by tapping it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(id, notification);

		if (listener != null) {
			listener.activity.updateDownloadButton();
		}
	}

	@Override
	protected final void onPreExecute() {
		DebugLog.debugLog("jin", "onPreExecute");
		// 接続状態をセット
		transfer.setConnected(true);
		if (listener != null) {
			listener.activity.updateDownloadButton();
		}

		// 通知UIのセットアップ
		notificationManager = (NotificationManager)activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon
				, activity.getString(R.string.download_start_msg), System.currentTimeMillis());

		// The transfer's id keys both the notification and the PendingIntent, so concurrent
		// downloads keep separate notifications.
		id = transfer.getId();

		final Intent notificationIntent = new Intent();
		pendingIntent = PendingIntent.getActivity(
				activityContext
				, id // 転送ごとに分けて作成
				, notificationIntent
				, 1048576);

		// このフラグがついている場合には、通知をクリックに消えずにずっと残る。主にプログレス表示や着信通知などで使うもの
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

	}

	@Override
	protected final void onProgressUpdate(Object... arg) {
		// Index 0 is the percent and index 1 is bytes per second, as published by receiveFile.
		final Integer data[] = (Integer[])arg;
		DebugLog.debugLog("oz", "onProgressUpdate:" + data[0]);
		final String contentText = data[0] + "% [" + FormatUtils.formatSize(data[1]) + "/s]";
		notification.setLatestEventInfo(activityContext, fileName, contentText, pendingIntent);

		notificationManager.notify(id, notification);
	}

	// 転送中断
	public final void stopTransfer()
		{cancelled = true;}

	public final void setListener(ReceiveActivityHolder listener)
		{this.listener = listener;}
}
