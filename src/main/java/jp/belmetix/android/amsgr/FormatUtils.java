package jp.belmetix.android.amsgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 文字列フォーマットユーティリティクラス
 */
public final class FormatUtils {

	/** 16進数パターン */
	private static Pattern HEX_PATTERN = Pattern.compile("[a-fA-F0-9]*");

	/** ファイルサイズ単位 */
	private static String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** 日時フォーマット */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat();

	/**
	 * ファイルサイズを文字列に変換する
	 * 
	 * @param size ファイルサイズ
	 * @return ファイルサイズ文字列
	 */
	public static String formatSize(long size) {
		String ret;
		// Below 1000 the byte count is shown whole. Above that it is divided by 1000 per unit,
		// e.g. 1500 gives "1.5KB" and 2500000 gives "2.5MB".
		if (size < 1000) {
			ret = size + SIZE_UNITS[0];
		} else {
			double scaledSize = size;
			int i = 0;
			while (i < SIZE_UNITS.length && scaledSize > 1000) {
				scaledSize /= 1000;
				i++;
			}
			ret = String.format("%.1f" + SIZE_UNITS[i], scaledSize);
		}
		return ret;
	}

	/**
	 * int整数をIPアドレス文字列に変換する
	 * 
	 * @param n int整数
	 * @return IPアドレス文字列
	 */
	public static String formatIpAddress(int n) {
		final StringBuilder sb = new StringBuilder();
		sb.append((n >> (8 * 0)) & 0xff).append(".");
		sb.append((n >> (8 * 1)) & 0xff).append(".");
		sb.append((n >> (8 * 2)) & 0xff).append(".");
		sb.append((n >> (8 * 3)) & 0xff);
		return sb.toString();
	}

	/**
	 * epoch時間を日時文字列に変換する
	 * 
	 * @param time epoch時間
	 * @param fmt 日時フォーマットパターン
	 * @return 日時文字列
	 */
	public static String formatDate(long time, String fmt) {
		// The one shared formatter gets the caller's pattern on every call.
		DATE_FORMAT.applyPattern(fmt);
		return DATE_FORMAT.format(new Date(time));
	}

	/**
	 * バイト列を16進数の文字列に変換する
	 * 
	 * @param bytes バイト列
	 * @return 16進数の文字列
	 */
	public static String bytesToHex(byte[] bytes) {
		final StringBuffer ret = new StringBuffer();
		int unsignedByte;
		for (int i = 0; i < bytes.length; i++) {
			// Negative bytes are lifted to 0..255 and each byte becomes two upper-case digits,
			// e.g. {0x0A, -1} gives "0AFF".
			unsignedByte = bytes[i] < 0 ? bytes[i] + 0x100 : bytes[i];
			ret.append(Integer.toString(unsignedByte / 16, 16).toUpperCase());
			ret.append(Integer.toString(unsignedByte % 16, 16).toUpperCase());
		}
		return ret.toString();
	}

	/**
	 * 16進数文字列かどうかを判定する
	 * 
	 * @param hex 16進数文字列
	 * @return 16進数文字列の場合 true
	 */
	public static boolean isHex(String hex) {
		// The pattern allows zero characters, so an empty string counts as hex.
		return HEX_PATTERN.matcher(hex).matches();
	}

	/**
	 * long型整数を16進数文字列のバイト列に変換する
	 * 
	 * @param num long型整数
	 * @return 16進数文字列のバイト列
	 */
	public static byte[] toHexBytes(long num) {
		// Gives lower-case digits without leading zeros, e.g. 255 gives the bytes of "ff".
		return Long.toHexString(num).getBytes();
	}

	/**
	 * 16進数文字列をlong型整数にパースする
	 * 
	 * @param hexStr 16進数文字列
	 * @return 変換後のlong型整数
	 */
	public static long parseHexLong(String hexStr) {
		return Long.parseLong(hexStr, 16);
	}

	/**
	 * 16進数文字列をバイト列に変換する
	 * 
	 * @param hexStr 16進数文字列
	 * @return 変換後のバイト列
	 */
	public static byte[] hexToBytes(String hexStr) {
		// Odd lengths are rejected. Each pair makes one byte, and values above 127 wrap to
		// negatives, e.g. "FF" gives -1.
		if (hexStr.length() % 2 != 0) {
			throw new IllegalArgumentException();
		}
		final byte[] ret = new byte[hexStr.length() / 2];
		int index = 0;
		while(index < hexStr.length()) {
			final int n = index + 2 > hexStr.length() ? hexStr.length() : index + 2;
			int b = Integer.parseInt(hexStr.substring(index, n), 16);
			b = b > 127 ? b - 256 : b;
			ret[index / 2] = (byte) b;
			index += 2;
		}
		return ret;
	}
}
