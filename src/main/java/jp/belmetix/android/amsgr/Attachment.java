package jp.belmetix.android.amsgr;

import java.io.File;

/**
 * 送信メッセージの添付(ファイルまたはフォルダ)
 * numberはファイルの長さ、sizeは更新日時、inlineはファイルならtrue
 */
public final class Attachment {

	private final String fileName;
	private final long number;
	private final String dir;
	private final long size;
	private final boolean inline;

	public Attachment(String fileName, long number, String dir, long size, boolean inline) {
		this.fileName = fileName;
		this.number = number;
		this.dir = dir;
		this.size = size;
		this.inline = inline;
	}

	public final String getFileName() {
		return fileName;
	}

	public final long getNumber() {
		return number;
	}

	public final String getDir() {
		return dir;
	}

	public final long getSize() {
		return size;
	}

	public final boolean isInline() {
		return inline;
	}

	public final File getFile() {
		return new File(dir, fileName);
	}
}
