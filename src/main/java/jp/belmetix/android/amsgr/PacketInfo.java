/*
 * Parsed form of one colon-separated file description, built by one of two static parsers: one for
 * an entry in a received message, one for an entry inside a folder transfer. Numbers arrive as hex
 * text and are turned into longs by FormatUtils. Fields that the chosen format lacks keep their
 * defaults. The flags value alone decides isFile, isDirectory and isReturnToParent.
 */
package jp.belmetix.android.amsgr;

/**
 * 受信メッセージの添付エントリ、またはフォルダ転送中のエントリ
 * flagsは1ファイル、2フォルダ、3親フォルダへ戻る
 */
public final class PacketInfo {

	private String fileId = "";
	private String fileName = "";
	private long fileSize;
	private long modified;
	private long attrModified;
	private long flags;

	/**
	 * 添付レコード"id:name:hexsize:hexmtime:hexattr:"を読む
	 */
	public static PacketInfo parseRecord(String record) {
		// split drops trailing empty fields, and fewer than five fields throw
		// ArrayIndexOutOfBoundsException. For example, "3:a.txt:a:5f:1:" gives the name a.txt,
		// size 10 and flags 1, so isFile is true.
		final String[] fields = record.split(":");
		final PacketInfo info = new PacketInfo();
		info.fileId = fields[0];
		info.fileName = fields[1];
		info.fileSize = FormatUtils.parseHexLong(fields[2]);
		info.modified = FormatUtils.parseHexLong(fields[3]);
		info.flags = FormatUtils.parseHexLong(fields[4]);
		return info;
	}

	/**
	 * フォルダ転送のヘッダ"name:hexsize:hexattr:14=hexmtime:"を読む
	 */
	public static PacketInfo parseHeader(String header) {
		final String[] fields = header.split(":");
		final PacketInfo info = new PacketInfo();
		info.fileName = fields[0];
		info.fileSize = FormatUtils.parseHexLong(fields[1]);
		info.flags = FormatUtils.parseHexLong(fields[2]);
		// Fields from index 3 on are key=value pairs. Only the key "14" is kept, as attrModified,
		// and other or malformed pairs are skipped.
		for (int i = 3; i < fields.length; i++) {
			final String[] attr = fields[i].split("=");
			if (attr.length == 2 && "14".equals(attr[0])) {
				info.attrModified = FormatUtils.parseHexLong(attr[1]);
			}
		}
		return info;
	}

	public final String getFileId() {
		return fileId;
	}

	public final String getFileName() {
		return fileName;
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final long getModified() {
		return modified;
	}

	public final long getAttrModified() {
		return attrModified;
	}

	public final long getFlags() {
		return flags;
	}

	public final boolean isFile() {
		return flags == 1L;
	}

	public final boolean isDirectory() {
		return flags == 2L;
	}

	public final boolean isReturnToParent() {
		return flags == 3L;
	}
}
