/*
 * Immutable description of one file or folder attached to an outgoing message: its name, byte
 * length, parent folder path, modification time, and whether it is a regular file. getFile builds
 * a new File from the folder and the name on every call.
 */
package jp.belmetix.android.amsgr;

import java.io.File;

/**
 * 送信メッセージの添付(ファイルまたはフォルダ)
 */
public final class Attachment {

	private final String fileName;
	private final long length;
	private final String dir;
	private final long modified;
	private final boolean regularFile;

	public Attachment(String fileName, long length, String dir, long modified, boolean regularFile) {
		this.fileName = fileName;
		this.length = length;
		this.dir = dir;
		this.modified = modified;
		this.regularFile = regularFile;
	}

	public final String getFileName() {
		return fileName;
	}

	public final long getLength() {
		return length;
	}

	public final String getDir() {
		return dir;
	}

	public final long getModified() {
		return modified;
	}

	public final boolean isFile() {
		return regularFile;
	}

	public final File getFile() {
		return new File(dir, fileName);
	}
}
