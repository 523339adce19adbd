package jp.belmetix.android.amsgr;

/**
 * 受信メッセージの添付エントリ、またはフォルダ転送中のエントリ
 * offsetはバイト数、sizeとextraは更新日時、flagsは1ファイル、2フォルダ、3親フォルダへ戻る
 */
public final class PacketInfo {

	private String shortTitle = "";
	private String kind = "";
	private long offset;
	private long size;
	private long extra;
	private long flags;

	/**
	 * 添付レコード"id:name:hexsize:hexmtime:hexattr:"を読む
	 */
	public static PacketInfo parseRecord(String record) {
		final String[] fields = record.split(":");
		final PacketInfo info = new PacketInfo();
		info.shortTitle = fields[0];
		info.kind = fields[1];
		info.offset = FormatUtils.parseHexLong(fields[2]);
		info.size = FormatUtils.parseHexLong(fields[3]);
		info.flags = FormatUtils.parseHexLong(fields[4]);
		return info;
	}

	/**
	 * フォルダ転送のヘッダ"name:hexsize:hexattr:14=hexmtime:"を読む
	 */
	public static PacketInfo parseHeader(String header) {
		final String[] fields = header.split(":");
		final PacketInfo info = new PacketInfo();
		info.kind = fields[0];
		info.offset = FormatUtils.parseHexLong(fields[1]);
		info.flags = FormatUtils.parseHexLong(fields[2]);
		for (int i = 3; i < fields.length; i++) {
			final String[] attr = fields[i].split("=");
			if (attr.length == 2 && "14".equals(attr[0])) {
				info.extra = FormatUtils.parseHexLong(attr[1]);
			}
		}
		return info;
	}

	public final String getShortTitle() {
		return shortTitle;
	}

	public final String getKind() {
		return kind;
	}

	public final long getOffset() {
		return offset;
	}

	public final long getSize() {
		return size;
	}

	public final long getExtra() {
		return extra;
	}

	public final long getFlags() {
		return flags;
	}

	public final boolean isFlag1() {
		return flags == 1L;
	}

	public final boolean isFlag2() {
		return flags == 2L;
	}

	public final boolean isFlag3() {
		return flags == 3L;
	}
}
