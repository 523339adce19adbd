/*
 * Holds one received message as a byte buffer with a read cursor, plus the header values decoded
 * from it. readUntil and skipLine share readPos, so each call resumes where the last one stopped,
 * and setBuffer must come before any read. setFlags also derives kind, and the flag predicates
 * test bit masks against the stored flags.
 */
package jp.belmetix.android.amsgr;

public final class Packet {
	private long version = 1;
	private long id;
	private String userName;
	private String hostName;
	private String clientAddress;
	private String charset;

	private long flags;
	/**
	 * Always the low 8 bits of flags, set only through setFlags; for example flags 0x200121 gives
	 * kind 0x21.
	 */
	private int kind;

	/**
	 * Taken from the clock when the object is built, not read from the buffer.
	 */
	private long timestamp;

	/**
	 * Index of the next unread byte in buffer.
	 */
	private int readPos = 0;
	private byte[] buffer;

	public Packet() {
		this.flags = 0;
		this.timestamp = System.currentTimeMillis();
	}

	public long getVersion() {
		return version;
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public String getCharset() {
		return charset;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getFlags() {
		return flags;
	}

	public int getKind() {
		return kind;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setFlags(long flags) {
		this.flags = flags;
		this.kind = (int) (flags & 0xFF);
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * True only when every bit of the mask is set.
	 */
	private boolean hasFlag(long flag) {
		return (flags & flag) == flag;
	}

	public boolean isAbsent() {
		return hasFlag(0x100);
	}

	public boolean isSendCheck() {
		return hasFlag(0x100);
	}

	public boolean isSealed() {
		return hasFlag(0x200);
	}

	public boolean isMulticast() {
		return hasFlag(0x800);
	}

	public boolean isAutoReply() {
		return hasFlag(0x2000);
	}

	public boolean isLocked() {
		return hasFlag(0x8000);
	}

	public boolean isEncrypted() {
		return hasFlag(0x400000);
	}

	public boolean isReadCheck() {
		return hasFlag(0x100000);
	}

	public boolean hasAttachments() {
		return hasFlag(0x200000);
	}

	public boolean isUtf8() {
		return hasFlag(0x800000);
	}

	public boolean hasCharsetFlag() {
		return hasFlag(0x1000000);
	}

	/**
	 * Returns the bytes from readPos up to, but not including, the first byte equal to any
	 * delimiter, and moves readPos past that delimiter; for example "12:34" read from 0 with ':'
	 * gives "12" and leaves readPos at 3. The result is empty when the delimiter comes at once or
	 * when none is found, and in the not-found case readPos does not move. It never returns null.
	 */
	public byte[] readUntil(byte... delimiters) {
		byte[] result = new byte[0];
		int readStart = this.readPos;
		int length = buffer.length;
		int delen = delimiters.length;
		for (int i = readStart; i < length; i++) {
			for (int j = 0; j < delen; j++) {
				byte c = buffer[i];
				if (c == delimiters[j]) {
					if (readPos < i) {
						result = new byte[i - readPos];
						System.arraycopy(buffer, readPos, result, 0, i - readPos);
					}
					this.readPos = i + 1;
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Moves past the next '\n' and returns how many bytes follow it; with no newline it returns -1
	 * and readPos is left at the buffer end.
	 */
	public int skipLine() {
		int length = buffer.length;
		while (this.readPos < length && buffer[this.readPos] != '\n')
			this.readPos++;
		if (this.readPos == length) {
			return -1;
		}
		this.readPos++;
		return length - readPos;
	}
}
