/*
 * Builds Packet objects from datagrams or socket reads and runs the request handlers on them.
 * parseHeader reads five colon-terminated header fields and picks the charset, leaving the cursor
 * at the start of the body, which each handler then reads with further readUntil calls.
 * handleMessage logs an incoming message, can send a receipt and queue an auto-reply;
 * handleReceiveConfirm and handleFileRequest update a MailTask's recipients in MessageStore and
 * remove the task once it is done; updateAccount stores sender details in AccountRegistry. The
 * synchronized handlers are serialised against each other on the class lock.
 */
package jp.belmetix.android.amsgr;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.crypto.CryptoHelper;

public final class PacketHandler {

	/*
	 * ネットワークからパケットを読み取る関数群
	 */

	public static Packet parseDatagram(DatagramPacket packet) throws UnsupportedEncodingException {
		Packet requestPacket = new Packet();
		requestPacket.setBuffer(packet.getData());
		requestPacket.setClientAddress(packet.getAddress().getHostAddress());
		parseHeader(requestPacket);
		return requestPacket;
	}

	public static Packet readFromSocket(Socket socket) throws IOException {
		Packet requestPacket = new Packet();
		requestPacket.setClientAddress(socket.getInetAddress().getHostAddress());
		BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		{
			// Takes a single read of at most 4096 bytes; the packet holds whatever that read
			// returned.
			byte[] buffer = new byte[4096];
			int length = bis.read(buffer, 0, buffer.length);
			bas.write(buffer, 0, length);
		}
		requestPacket.setBuffer(bas.toByteArray());
		parseHeader(requestPacket);
		return requestPacket;
	}

	/*
	 * 各種リクエストを処理する関数群
	 */

	public static synchronized void handleReceiveConfirm(Packet packet) throws UnsupportedEncodingException {
		// The body is the task id as decimal text ending in a NUL, decoded with the header's
		// charset.
		byte[] taskId = packet.readUntil((byte) 0);
		long id = Long.parseLong(new String(taskId, packet.getCharset()));
		MailTask task = MessageStore.get(id);
		if (task != null) {
			task.removeRecipient(packet.getClientAddress());
			if (task.isDone()) {
				MessageStore.remove(id);
			}
		}
	}

	public static void handleFileRequest(Packet packet, Socket socket, long kind)
			throws UnsupportedEncodingException {
		// The body is "requestId:fileIndex:fileSize:"; the first two are hexadecimal, so "1a:2:"
		// selects task 26 and attachment 2. The size field is read only to move the cursor past
		// it.
		byte[] requestId = packet.readUntil((byte) ':');
		byte[] fileIndex = packet.readUntil((byte) ':');
		byte[] fileSize = packet.readUntil((byte) ':');

		String sRequestId = new String(requestId, packet.getCharset());
		String sFileIndex = new String(fileIndex, packet.getCharset());
		new String(fileSize, packet.getCharset());

		long reqId = Long.parseLong(sRequestId, 16);

		MailTask task = MessageStore.get(reqId);
		boolean sent = false;
		if (task != null
				&& task.isPending(packet.getClientAddress())) {
			Attachment attachment = task.getAttachment(Integer.parseInt(sFileIndex, 16));
			File file = attachment != null ? attachment.getFile() : null;
			if (file != null) {
				// Kind 96 sends a regular file and 98 a directory; any other kind, or a path of
				// the wrong type, leaves sent false.
				if (kind == 96L) {
					if (file.exists() && file.isFile()) {
						sent = MessageSender.sendFileOverSocket(socket, file);
					}
				} else if (kind == 98L) {
					if (file.exists() && file.isDirectory()) {
						sent = MessageSender.sendDirectoryOverSocket(socket, file);
					}
				}
			}
		}

		// 送信しきったか確認
		synchronized (socket) {
			// Because sent is tested first, task is never touched when it was null. The address
			// stops being pending only once its remaining count reaches zero.
			if (sent && task.countRemaining(packet.getClientAddress()) <= 0) {
				task.removePending(packet.getClientAddress());
				if (task.isDone()) {
					MessageStore.remove(reqId);
				}
			}
		}

	}

	public static synchronized String handleMessage(Packet requestPacket) throws UnsupportedEncodingException {
		String charset = requestPacket.getCharset();
		MailAccount account = AccountRegistry
				.getAccount(requestPacket.getClientAddress());
		// An unknown sender gets user info sent back and null returned, and the body is never
		// read.
		if (account == null) {
			MessageSender.sendUserInfo(requestPacket.getClientAddress());
			return null;
		}

		if (requestPacket.isSendCheck()) {
			MessageSender.sendReceiveConfirm(requestPacket.getId(),
					account.getCharset(), requestPacket.getClientAddress());
		}

		byte[] messageBuffer;
		if (requestPacket.isEncrypted()) {
			// An encrypted body is "kind:key:ciphertext" ending in a NUL, with kind in
			// hexadecimal. Only the two kinds below are decrypted; any other kind leaves the raw
			// ciphertext as the message.
			byte[] rawCryptKind = requestPacket.readUntil((byte) ':');
			byte[] rawKey = requestPacket.readUntil((byte) ':');
			byte[] encrypted = requestPacket.readUntil((byte) 0);
			messageBuffer = encrypted;
			long cryptKind = Long.parseLong(new String(rawCryptKind), 16);
			if (cryptKind == 1048580L
					|| cryptKind == 131074L) {
				byte[] decrypted;
				if (cryptKind == 1048580L) {
					decrypted = CryptoHelper.decryptPayload(
							2048, "AES",
							rawKey, encrypted);
				} else {
					decrypted = CryptoHelper.decryptPayload(
							1024, "Blowfish",
							rawKey, encrypted);
				}
				int l = decrypted.length;
				// One trailing NUL is dropped so it does not land in the string; six bytes ending
				// in 0 become five.
				if (l > 0 && decrypted[l - 1] == 0) {
					byte[] untrimmed = decrypted;
					decrypted = new byte[untrimmed.length - 1];
					System.arraycopy(untrimmed, 0, decrypted, 0, decrypted.length);
				}
				messageBuffer = decrypted;
			}
		} else {
			messageBuffer = requestPacket.readUntil((byte) 0);
		}
		String message = new String(messageBuffer, charset);
		ArrayList<PacketInfo> attachments = new ArrayList<PacketInfo>();
		if (requestPacket.hasAttachments()) {
			byte[] attachRecord;
			// Each attachment record ends at byte 7 or a NUL. The loop stops at the first record
			// shorter than two bytes, which includes the empty array readUntil returns once no
			// delimiter remains.
			while ((attachRecord = requestPacket.readUntil(
							(byte) 7,
							(byte) 0)
					) != null && attachRecord.length >= 2) {
				String attachText = new String(attachRecord, charset);
				PacketInfo info = PacketInfo.parseRecord(attachText);
				attachments.add(info);
			}
		}
		LogRecord record;
		TransferInfo tinfo = new TransferInfo();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(requestPacket.getTimestamp());
		// The seal value is 2 for locked, 1 for sealed, otherwise 0; the month gets 1 added
		// because Calendar months count from 0.
		record = new LogRecord(account.getNickName(), account.getUser(),
				account.getHost(), account.getGroupName(),
				requestPacket.getClientAddress(), 1,
				requestPacket.isMulticast() ? 1 : 0,
				requestPacket.isLocked() ? 2 : requestPacket.isSealed() ? 1 : 0,
				requestPacket.hasAttachments() ? 1 : 0, requestPacket.getTimestamp(),
				message,
				requestPacket.getId(), cal.get(Calendar.YEAR),
				(cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));
		// TODO: 性能低下の恐れあり
		int size = attachments.size();
		if (size > 0) {
			// Joins the file names with commas, for example "a.txt,b.png".
			String attachList = attachments.get(0).getFileName();
			for (int i = 1; i < size; i++)
				attachList += "," + attachments.get(i).getFileName();
			record.setAttach(attachList);
		}
		// A locked message is not written to the log here; its record travels in tinfo instead.
		if (!requestPacket.isLocked()) {
			LogDatabase.insert(record);
		} else {
			tinfo.setLogRecord(record);
		}
		// No auto-reply is queued for a message that is itself an auto-reply, so replies cannot
		// trigger each other.
		if (AppSettings.isAbsenceEnabled() && !requestPacket.isAutoReply()) {
			MailTask msg = new MailTask();
			msg.makeAutoReply(requestPacket.getClientAddress(), AppSettings.getAbsenceMessage());
			MessageStore.sendLater(MessageStore.addMessage(msg));
		}
		tinfo.initialize(requestPacket.getVersion(), requestPacket.getId(),
				requestPacket.getFlags(), account.getUser(), account.getHost(), account
				.getNickName(),
				account.getGroupName(), requestPacket.getClientAddress(), message, attachments,
				requestPacket.isSealed(), requestPacket.isLocked(), requestPacket
				.isMulticast(), requestPacket.isReadCheck(), account.getCharset());
		return MessageStore.addNamedMessage(requestPacket.getClientAddress(),
				requestPacket.getId(), tinfo);
	}

	public static boolean updateAccount(Packet packet)
			throws UnsupportedEncodingException {
		// The body is nickname NUL group NUL, both decoded as Windows-31J; an empty nickname falls
		// back to the header user name.
		byte[] bNickName = packet.readUntil((byte) 0);
		byte[] bGroupName = packet.readUntil((byte) 0);

		boolean utf8 = true;
		String nickName = new String(bNickName, "Windows-31J");
		if (TextUtils.isEmpty(nickName)) {
			nickName = packet.getUserName();
		}
		String groupName = new String(bGroupName, "Windows-31J");
		// With the charset flag, the cursor skips to the next line and then reads UTF-8
		// "KEY:VALUE" lines ending in newline or NUL, so "NN:foo" sets the nickname. Lines without
		// exactly one colon, and unknown keys, are ignored. The loop ends at the first empty line
		// or when no delimiter remains.
		if (packet.hasCharsetFlag()) {
			packet.skipLine();
			byte[] accountInfo;
			while ((accountInfo = packet.readUntil(
					(byte) 10, (byte) 0
					)).length != 0) {
				String account = new String(accountInfo, "UTF-8");
				String[] chunks = account.split(":");
				if (chunks.length == 2) {
					String key, value;
					key = chunks[0];
					value = chunks[1];
					if ("UN".equals(key)) {
						packet.setUserName(value);
						continue;
					}
					if ("HN".equals(key)) {
						packet.setHostName(value);
						continue;
					}
					if ("NN".equals(key)) {
						nickName = value;
						continue;
					}
					if ("GN".equals(key)) {
						groupName = value;
						continue;
					}
				}
			}
		} else {
			utf8 = false;
		}
		MailAccount account = AccountRegistry.getAccount(packet
				.getClientAddress());
		// An existing account for the address is updated in place; otherwise a new one is filled
		// in.
		if (account == null) {
			account = new MailAccount();
		}
		account.setAccount(packet.getHostName(), packet.getUserName(),
				nickName, groupName, packet.getClientAddress(), utf8,
				packet.isAbsent(), packet.isEncrypted());
		return AccountRegistry.addAccount(account);
	}

	private static void parseHeader(Packet requestPacket) throws UnsupportedEncodingException {
		byte[] version, id, userName, computerName, flags;
		// The header order is version:id:user:host:flags. Flags are decoded first because the
		// charset used for the other fields depends on them.
		version = requestPacket.readUntil((byte) ':');
		id = requestPacket.readUntil((byte) ':');
		userName = requestPacket.readUntil((byte) ':');
		computerName = requestPacket
				.readUntil((byte) ':');
		flags = requestPacket.readUntil((byte) ':');
		String stringFlags = new String(flags, "Windows-31J");
		requestPacket.setFlags(Long.parseLong(stringFlags));
		String charset = "Windows-31J";
		// UTF-8 is chosen only when both flag bits are set; otherwise Windows-31J.
		if (requestPacket.hasCharsetFlag() && requestPacket.isUtf8()) {
			charset = "UTF-8";
		}
		requestPacket.setCharset(charset);
		String stringVersion = new String(version, charset);
		// Version and id must be decimal text; an empty or non-numeric field makes Long.parseLong
		// throw NumberFormatException out of the parse call.
		requestPacket.setVersion(Long.parseLong(stringVersion));
		String stringId = new String(id, charset);
		requestPacket.setId(Long.parseLong(stringId));
		String stringUserName = new String(userName, charset);
		requestPacket.setUserName(stringUserName);
		String stringComputerName = new String(computerName, charset);
		requestPacket.setHostName(stringComputerName);
	}
}
