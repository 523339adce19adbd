/*
 * Builds the colon-separated packets of a messaging protocol, sends them as single packets, and
 * streams files and directory trees over TCP sockets. Every packet builder writes version 1, a
 * packet number, user name, host name and a decimal command, most add an extra field, and all
 * encode the text in one charset before calling NetworkUtil.sendPacket or returning the bytes. An
 * encoding failure makes the senders return false and the request builders an empty array, while
 * encodePacket throws. All packet numbers except encodePacket's come from uniqueTimestamp, whose
 * shared lastStamp makes each one larger than the one before. writeDirectoryTree,
 * writeHeaderAndFile and buildEntryHeader together frame a directory tree as length-prefixed
 * entries, each file's bytes following its entry.
 */
package jp.belmetix.android.amsgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.crypto.CryptoHelper;

public final class MessageSender
{
    /**
     * Last value returned by uniqueTimestamp, in seconds since the epoch; starting at 1 lets the
     * first call return the current second without waiting.
     */
    private static long lastStamp = 1L;

    /**
     * Where announcements go: the limited broadcast address, unless the system property
     * amsgr.broadcast names another (the tests and the README's run point it at 127.0.0.1).
     */
    private static final String BROADCAST_ADDRESS =
        System.getProperty("amsgr.broadcast", "255.255.255.255");

    /**
     * Writes an optional header and then the whole file. An IOException ends the write and goes
     * to the caller. The input file is closed on every path; the output is left open for the
     * caller.
     */
    private static void writeHeaderAndFile(BufferedOutputStream out, byte[] header, File attach)
        throws IOException
    {
        // Stays null until the file is opened, so the finally block closes only a stream that was
        // actually opened.
        BufferedInputStream in = null;

        try {
            if (header != null && header.length > 0) {
                out.write(header, 0, header.length);
            }
            // A null attach, or one that is not a regular file, writes only the header; directory
            // entries and closing entries are sent this way.
            if (attach != null && attach.isFile()) {
                in = new BufferedInputStream(new FileInputStream(attach));
                byte[] data = new byte[10 * 1024];
                int len;
                while ((len = in.read(data)) != -1) {
                    out.write(data, 0, len);
                }
                // Only file copies are flushed here; header-only writes stay in the buffer until a
                // later flush, such as the one in sendDirectoryOverSocket.
                out.flush();
            }
        } finally {
            if (in != null) {
                // A failed close is swallowed so that it cannot replace an IOException thrown by
                // the copy.
                try { in.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * Writes an entry for dir, then each regular file's entry followed by its bytes, then each
     * subdirectory recursively, and finally a "." entry that closes dir, so the entries nest like
     * brackets. For a tree d holding f.txt and sub/g.txt the order is d, f.txt, sub, g.txt, ".",
     * ".".
     */
    private static void writeDirectoryTree(String charset, BufferedOutputStream out, File dir)
        throws IOException
    {
        // A missing path or a regular file writes nothing at all; sendDirectoryOverSocket then
        // still flushes and returns true.
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        writeHeaderAndFile(out, buildEntryHeader(charset, dir), null);
        File[] list = dir.listFiles();
        // listFiles returns null on an I/O error; treating that as empty still gives the directory
        // its opening and closing entries.
        if (list == null) {
            list = new File[0];
        }

        // Subdirectories are deferred so that all files of a directory come before any nested
        // directory, whatever order listFiles returns.
        ArrayList<File> subdirectories = new ArrayList<File>();
        for (File f : list) {
            if (f.isFile()) {
                writeHeaderAndFile(out, buildEntryHeader(charset, f), f);
            } else if (f.isDirectory()) {
                subdirectories.add(f);
            }
        }
        for (File f : subdirectories) {
            writeDirectoryTree(charset, out, f);
        }
        // A null file makes buildEntryHeader produce the type 3 "." entry stamped with the current
        // time.
        writeHeaderAndFile(out, buildEntryHeader(charset, null), null);
    }

    /**
     * Broadcasts ver, timestamp, user, host and command 0x1000002, written as the decimal text
     * 16777218, each followed by ':', with no extra field. The charset is always Windows-31J, and
     * any exception while building returns false without sending.
     */
    public static boolean broadcastExit()
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes("Windows-31J");
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes("Windows-31J");
            byte[] command = String.valueOf(0x1000002L).getBytes("Windows-31J");
            byte[] sender = AppSettings.getUserNameBytes("Windows-31J");
            byte[] host = AppSettings.getHostNameBytes("Windows-31J");
            out = new ByteArrayOutputStream(1000);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(host);
            out.write(':');
            out.write(command);
            out.write(':');
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        // Returns whatever sendPacket reports; this line is reached only when the whole packet was
        // built.
        result = NetworkUtil.sendPacket(BROADCAST_ADDRESS, data);
        return result;
    }

    /**
     * Sends id in decimal as the extra field with no trailing ':'. For example, id 42 in a
     * non-UTF-8 charset ends the packet with ":16777249:42".
     */
    public static boolean sendReceiveConfirm(long id, String charset, String host)
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            // The two commands differ only by bit 0x800000, the same UTF-8 flag used by the other
            // builders.
            long cmd = (charset == "UTF-8" ? 0x1800021L : 0x1000021L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            byte[] opt = String.valueOf(id).getBytes(charset);
            out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(opt);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        // The packet goes to host alone, never to the broadcast address.
        result = NetworkUtil.sendPacket(host, data);
        return result;
    }

    /**
     * Announces this user either to one host or, when host is null, to the broadcast address. The
     * main fields are in Windows-31J, and four UTF-8 name entries follow the extra field.
     */
    public static boolean sendUserInfo(final String host)
    {
        boolean result = false;
        final String endpoint = ((host != null)? host: BROADCAST_ADDRESS);
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes("Windows-31J");
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes("Windows-31J");
            // Turning absence on adds bit 0x100 (0x1600101 vs 0x1600001).
            byte[] command = String.valueOf(AppSettings.isAbsenceEnabled() ? 0x1600101L: 0x1600001L).getBytes("Windows-31J");
            byte[] sender = AppSettings.getUserNameBytes("Windows-31J");
            byte[] hostName = AppSettings.getHostNameBytes("Windows-31J");
            byte[] nick = AppSettings.getDisplayNameBytes("Windows-31J");
            byte[] group = AppSettings.getGroupNameBytes("Windows-31J");

            /* name entries in UTF-8 */
            byte[] un = ("UN:" + AppSettings.getUserName()).getBytes("UTF-8");
            byte[] hn = ("HN:" + AppSettings.getHostName()).getBytes("UTF-8");
            byte[] nn = ("NN:" + AppSettings.getDisplayName()).getBytes("UTF-8");
            byte[] gn = ("GN:" + AppSettings.getGroupName()).getBytes("UTF-8");
            out = new ByteArrayOutputStream(1000);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(nick);
            // One NUL closes the nick; an empty group puts a second NUL in its place, so the field
            // is nick NUL group NUL, or nick NUL NUL NUL when there is no group.
            out.write(0x00);
            if (group.length > 0) {
                out.write(group);
            } else {
                out.write(0x00);
            }
            out.write(0x00);
            // Each UTF-8 entry is preceded by a newline and the last one is followed by one; a
            // user name "u" appears as "UN:u" between two 0x0a bytes.
            out.write(0x0a);
            out.write(un);
            out.write(0x0a);
            out.write(hn);
            out.write(0x0a);
            out.write(nn);
            out.write(0x0a);
            out.write(gn);
            out.write(0x0a);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        // endpoint was fixed before the try, so a null host is never passed to sendPacket.
        result = NetworkUtil.sendPacket(endpoint, data);
        return result;
    }

    /**
     * Command 0x1600003 gains 0x100 when absence is on and 0x800000 for UTF-8. With both, it
     * becomes 0x1e00103. The extra field is nick, one NUL, then group, with no terminator.
     */
    public static boolean answerUserInfo(String charset, String endpoint)
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = 0x1600003L;
            if (AppSettings.isAbsenceEnabled()) {
                cmd = 0x1600103L;
            }
            if (charset == "UTF-8") {
                cmd |= 0x0800000L;
            }
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            byte[] nick = AppSettings.getDisplayNameBytes(charset);
            byte[] group = AppSettings.getGroupNameBytes(charset);
            out = new ByteArrayOutputStream(200);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(nick);
            out.write(0);
            // The group is written even when empty, so with no group the packet ends with the nick
            // and a single NUL.
            out.write(group);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        result = NetworkUtil.sendPacket(endpoint, data);
        return result;
    }

    /**
     * keyType chooses which key is sent: 0x100004 sends this device's 2048-bit key and 0x20002 its
     * 1024-bit key. keyType is compared for equality, so any other value, including 0x120006,
     * sends an empty key field.
     */
    public static boolean sendPublicKey(String charset, String endpoint, long keyType)
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = (charset == "UTF-8" ? 0x1e00073L: 0x1600073L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            // sendFlags reports which keys are loaded, whatever keyType asks for; with both keys
            // loaded it is 0x100004 | 0x20002 = 0x120006.
            long sendFlags = 0x0;
            if (AppSettings.isPrivateKeyLoaded()) {
                sendFlags |= 0x100004L;
            }
            if (AppSettings.isKey1024Loaded()) {
                sendFlags |= 0x20002L;
            }
            String publicKey = "";
            // The key field is the exponent in hex, '-', then the modulus in hex, from the
            // 2048-bit pair or the 1024-bit pair.
            if (keyType == 0x100004L) {
                publicKey = AppSettings.getPublicExponent().toString(16) + "-" +
                          AppSettings.getPublicModulus().toString(16);
            } else if (keyType == 0x20002L) {
                publicKey = AppSettings.getPublicExponent1024().toString(16) + "-" +
                          AppSettings.getModulus1024().toString(16);
            }
            out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(FormatUtils.toHexBytes(sendFlags));
            out.write(':');
            out.write(publicKey.getBytes(charset));
            // Unlike requestPublicKey, the packet ends with ':' after the key field, even when the
            // field is empty.
            out.write(':');
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        result = NetworkUtil.sendPacket(endpoint, data);
        return result;
    }

    /**
     * Returns false without sending anything while Wi-Fi is off; otherwise returns sendPacket's
     * result.
     */
    public static boolean sendIfEnabled(String host, byte[] data)
    {
        return (NetworkUtil.isWifiEnabled()? NetworkUtil.sendPacket(host, data): false);
    }

    /**
     * Copies the whole file to the socket in 10 KiB chunks and returns true once the copy has been
     * flushed. Any IOException, including a missing file, returns false, and both streams are
     * closed on every path.
     */
    public static boolean sendFileOverSocket(Socket socket, File file)
    {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] data = new byte[10 * 1024];
            int len;
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
            out.flush();
            // Returning inside the try still runs the finally block, so the streams are closed
            // after a success too.
            return true;
        } catch (IOException e) {
            /* ignore */
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { /* ignore */ }
            }
            if (out != null) {
                // Closing out also closes the socket's output stream, and for a java.net.Socket
                // that closes the socket, so the caller cannot reuse it.
                try { out.close(); } catch (Exception e) { /* ignore */ }
            }
        }
        return false;
    }

    /**
     * Sends the packet id, in decimal, to info's host. The command is 0x1000061, or 0x1800061
     * for UTF-8.
     */
    public static boolean sendReleaseFiles(TransferInfo info)
    {
        // The transfer's own encoding is used for every field, so the same charset is used
        // throughout the exchange for that transfer.
        String charset = info.getEncoding();
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = (charset == "UTF-8" ? 0x1800061L : 0x1000061L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            byte[] option = String.valueOf(info.getPacketId()).getBytes(charset);
            out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(option);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        // The notice goes to the address stored in info.
        result = NetworkUtil.sendPacket(info.getIpAddress(), data);
        return result;
    }

    /**
     * Builds one tree entry: a 4-digit hex total length and ':', then name, size as 9 hex digits,
     * hex type, and "14=" plus the hex modified time, each followed by ':'. A null file gives the
     * type 3 "." closing entry, a file type 1, a directory type 2 with size 0, and any other path
     * type 0 with an empty name.
     */
    private static byte[] buildEntryHeader(String charset, File file)
    {
        String filename = "";
        long size = 0L;
        long type = 0L;
        long modified = 0L;

        if (file == null) {
            type = 0x3L;
            filename = ".";
            modified = System.currentTimeMillis();
        } else if (file.isFile()) {
            type = 0x1L;
            filename = file.getName();
            size = file.length();
            modified = file.lastModified();
        } else if (file.isDirectory()) {
            type = 0x2L;
            filename = file.getName();
            modified = file.lastModified();
        }

        byte[] result = new byte[0];
        try {
            byte[] longname = filename.getBytes(charset);
            byte[] filesize = String.format("%09x", size).getBytes(charset);
            byte[] filetype = Long.toHexString(type).getBytes();
            byte[] timestamp = String.format("%x=%x",
                                             20L, modified).getBytes(charset);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            out.write(longname);
            out.write(':');
            out.write(filesize);
            out.write(':');
            out.write(filetype);
            out.write(':');
            out.write(timestamp);
            out.write(':');
            byte[] data = out.toByteArray();
            // The 5 extra bytes count the "xxxx:" prefix, so the length covers the whole entry.
            // For file "a.txt" of 10 bytes with an 11-digit hex time, the data is 33 bytes,
            // dataLen is 38 and the prefix is "0026:".
            int dataLen = data.length + 5;
            byte[] lengthPrefix = String.format("%04x:", dataLen).getBytes(charset);

            result = new byte[dataLen];
            // Exactly five prefix bytes are copied, leaving room for the data right after them.
            System.arraycopy(lengthPrefix, 0, result, 0, 5);
            System.arraycopy(data, 0, result, 5, data.length);
            out.close();
        } catch (Exception e) { /* ignore */ }
        return result;
    }

    /**
     * The packet number is the task's msgNo, not uniqueTimestamp. Flags added to the command:
     * UTF-8 0x800000, attachments 0x200000, multiple recipients 0x800, sealed 0x200, locked
     * 0x8000, auto-reply 0x2000, encrypted 0x400000. For example, UTF-8 with attachments gives
     * 0x1a00120. Unlike the other builders, this one throws IOException instead of returning
     * empty.
     */
    public static byte[] encodePacket(MailAccount account, MailTask task) throws IOException
    {
        String charset = account.getCharset();
        byte[] ver = String.valueOf(1L).getBytes(charset);
        byte[] msgno = String.valueOf(task.getMsgNo()).getBytes(charset);
        byte[] sender = AppSettings.getUserNameBytes(charset);
        byte[] hostName = AppSettings.getHostNameBytes(charset);

        /* encrypt subject part. */
        long cmd = 0x1000120L;
        byte[] subject = null;
        // Starts from 0x1000120, or 0x1800120 for UTF-8, and ORs in one flag for each property of
        // the task that holds.
        if (charset == "UTF-8") {
            cmd = 0x1800120L;
        }
        if (task.hasAttachments()) {
            cmd |= 0x0200000L;
        }
        if (task.hasMultipleRecipients()) {
            cmd |= 0x0000800L;
        }
        if (task.isSealed()) {
            cmd |= 0x0000200L;
        }
        if (task.isLocked()) {
            cmd |= 0x0008000L;
        }
        if (task.isAutoReply()) {
            cmd |= 0x0002000L;
        }
        // With the recipient's public key the subject bytes come from CryptoHelper; without it the
        // subject is ended by a NUL, so either way the attachment list follows the subject.
        if (account.hasPublicKey()) {
            subject = CryptoHelper.encryptPayload(account.getKeyInfo(), task.getSubject(), charset);
            cmd |= 0x0400000L;
        } else {
            subject = (task.getSubject() + "\0").getBytes(charset);
        }
        byte[] command = String.valueOf(cmd).getBytes(charset);

        ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
        out.write(ver);
        out.write(':');
        out.write(msgno);
        out.write(':');
        out.write(sender);
        out.write(':');
        out.write(hostName);
        out.write(':');
        out.write(command);
        out.write(':');
        out.write(subject);
        if (task.hasAttachments()) {
            // A NUL separates the subject from the attachment list; it is written on top of any
            // NUL already ending the plain subject.
            out.write(0);
            int counter = 0;
            // Each entry is a decimal index counting from 0 in list order, name, hex length, hex
            // modified time, then hex type (1 file, 2 otherwise), each followed by ':', and the
            // entry closes with byte 0x07.
            for (Attachment attach : (ArrayList<Attachment>) task.getAttachments()) {
                // The index is plain digits, so the default charset is enough for it.
                out.write(String.valueOf(counter++).getBytes());
                out.write(':');
                out.write(attach.getFileName().getBytes(charset));
                out.write(':');
                out.write(FormatUtils.toHexBytes(attach.getLength()));
                out.write(':');
                out.write(FormatUtils.toHexBytes(attach.getModified()));
                out.write(':');
                if (attach.isFile()) {
                    out.write(FormatUtils.toHexBytes(0x1L));
                } else {
                    out.write(FormatUtils.toHexBytes(0x2L));
                }
                out.write(':');
                out.write(0x07);
            }
        }
        byte[] data = out.toByteArray();
        out.close();

        return data;
    }

    /**
     * Same layout as sendUserInfo, but with command 0x1600004 (0x1600104 in absence) and always
     * broadcast.
     */
    public static boolean broadcastUserInfo()
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes("Windows-31J");
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes("Windows-31J");
            byte[] command = String.valueOf(AppSettings.isAbsenceEnabled() ? 0x1600104L: 0x1600004L).getBytes("Windows-31J");
            byte[] sender = AppSettings.getUserNameBytes("Windows-31J");
            byte[] hostName = AppSettings.getHostNameBytes("Windows-31J");
            byte[] nick = AppSettings.getDisplayNameBytes("Windows-31J");
            byte[] group = AppSettings.getGroupNameBytes("Windows-31J");

            /* name entries in UTF-8 */
            byte[] un = ("UN:" + AppSettings.getUserName()).getBytes("UTF-8");
            byte[] hn = ("HN:" + AppSettings.getHostName()).getBytes("UTF-8");
            byte[] nn = ("NN:" + AppSettings.getDisplayName()).getBytes("UTF-8");
            byte[] gn = ("GN:" + AppSettings.getGroupName()).getBytes("UTF-8");
            out = new ByteArrayOutputStream(1000);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(nick);
            out.write(0x00);
            if (group.length > 0) {
                out.write(group);
            } else {
                out.write(0x00);
            }
            out.write(0x00);
            out.write(0x0a);
            out.write(un);
            out.write(0x0a);
            out.write(hn);
            out.write(0x0a);
            out.write(nn);
            out.write(0x0a);
            out.write(gn);
            out.write(0x0a);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        // Always broadcast, whatever hosts are known.
        result = NetworkUtil.sendPacket(BROADCAST_ADDRESS, data);
        return result;
    }

    /**
     * Same layout as sendReceiveConfirm, but with command 0x1000030 (0x1800030 for UTF-8).
     */
    public static boolean sendReadNotice(long id, String charset, String host)
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            // The int literals widen to long, giving 16777264, or 25165872 for UTF-8, in the
            // packet.
            long cmd = (charset == "UTF-8"? 0x1800030: 0x1000030);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            byte[] opt = String.valueOf(id).getBytes(charset);
            out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(opt);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        result = NetworkUtil.sendPacket(host, data);
        return result;
    }

    /**
     * Sends the hex flags of the keys this device has loaded, then a single NUL, with command
     * 0x1600072 or 0x1e00072 for UTF-8. With only the 1024-bit key loaded the flags are 0x20002,
     * and with no key loaded they are 0.
     */
    public static boolean requestPublicKey(String charset, String endpoint)
    {
        boolean result = false;
        ByteArrayOutputStream out;
        byte[] data;
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = (charset == "UTF-8" ? 0x1e00072L: 0x1600072L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            long keyFlags = 0x0L;
            if (AppSettings.isPrivateKeyLoaded()) {
                keyFlags |= 0x100004L;
            }
            if (AppSettings.isKey1024Loaded()) {
                keyFlags |= 0x20002L;
            }
            byte[] keyFlagsHex = FormatUtils.toHexBytes(keyFlags);
            out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(keyFlagsHex);
            out.write(0);
            data = out.toByteArray();
            out.close();
        } catch (Exception e) {
            return result;
        }
        result = NetworkUtil.sendPacket(endpoint, data);
        return result;
    }

    /**
     * The charset comes from the account registered for the socket's local address. A write error
     * anywhere in the tree, including the flush of its closing entries, returns false.
     */
    public static boolean sendDirectoryOverSocket(Socket socket, File file)
    {
        BufferedOutputStream out = null;

        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            // The charset comes from the account whose key is the socket's local IP address text,
            // so entry names match what was agreed for that address.
            final String charset = AccountRegistry.getAccount(
                        socket.getLocalAddress().getHostAddress()).getCharset();
            writeDirectoryTree(charset, out, file);
            // This flush pushes out the header-only entries, such as the final "." entries, that
            // writeHeaderAndFile leaves in the buffer.
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e) { /* ignore */ }
            }
        }
        return true;
    }

    /**
     * The extra field is hex packet id ":" hex of the first entry's file id read as decimal ":"
     * "0" ":". For example, packet id 4096 and file id "12" give "1000:c:0:". A non-numeric file
     * id makes parseLong throw, and the result is then empty.
     */
    public static byte[] buildFileRequest(TransferInfo info)
    {
        String charset = info.getEncoding();
        byte[] result = new byte[0];
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = (charset == "UTF-8" ? 0x1800060L: 0x1000060L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            // Only the first entry of the transfer is requested.
            byte[] opt = String.valueOf(
                        Long.toHexString(info.getPacketId()) + ":" +
                        Long.toHexString(Long.parseLong(info.getEntry(0).getFileId())) + ":" +
                        Long.toHexString(0) + ":").getBytes(charset);
            ByteArrayOutputStream out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(opt);
            result = out.toByteArray();
            out.close();
        } catch (Exception e) { /* ignore */ }
        return result;
    }

    /** Generates timestamp in epoch format */
    public static synchronized long uniqueTimestamp()
    {
        // The result is in whole seconds since the epoch, so only one value is available per
        // second.
        long uniqStamp;
        while (true) {
            uniqStamp = System.currentTimeMillis() / 1000L;
            /* spins until the second advances past the last one returned */
            if (lastStamp < uniqStamp) {
                break;
            }
        }
        // Recording the value before returning is what makes the next call's result strictly
        // larger.
        lastStamp = uniqStamp;
        return uniqStamp;
    }

    /**
     * Builds a simple message header.
     *
     * @param info TransferInfo data
     * @return built header data
     */
    public static byte[] buildDirectoryRequest(TransferInfo info)
    {
        // Like buildFileRequest without the trailing "0:" field, using command 0x1000062
        // (0x1800062 for UTF-8). Packet id 4096 and file id "12" give "1000:c:".
        String charset = info.getEncoding();
        byte[] result = new byte[0];
        try {
            byte[] ver = String.valueOf(1L).getBytes(charset);
            byte[] packet = String.valueOf(uniqueTimestamp()).getBytes(charset);
            long cmd = (charset == "UTF-8" ? 0x1800062L: 0x1000062L);
            byte[] command = String.valueOf(cmd).getBytes(charset);
            byte[] sender = AppSettings.getUserNameBytes(charset);
            byte[] hostName = AppSettings.getHostNameBytes(charset);
            // The file id must parse as a decimal long; otherwise parseLong throws and the empty
            // array is returned.
            byte[] opt = String.valueOf(
                        Long.toHexString(info.getPacketId()) + ":" +
                        Long.toHexString(Long.parseLong(info.getEntry(0).getFileId())) + ":").getBytes(charset);
            ByteArrayOutputStream out = new ByteArrayOutputStream(100);
            out.write(ver);
            out.write(':');
            out.write(packet);
            out.write(':');
            out.write(sender);
            out.write(':');
            out.write(hostName);
            out.write(':');
            out.write(command);
            out.write(':');
            out.write(opt);
            result = out.toByteArray();
            out.close();
        } catch (Exception e) { /* ignore */ }
        // The bytes are returned for the caller to send; this method transmits nothing.
        return result;
    }
}
