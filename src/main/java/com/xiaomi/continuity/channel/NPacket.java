package com.xiaomi.continuity.channel;

import android.os.Bundle;

import com.xiaomi.continuity.netbus.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The Packet implementation behind Packet's static factories. A packet holds exactly one content
 * source: a byte array (bytes and messages), a file, an input stream, or memory owned by the
 * native channel layer (packets it received and hands up as a pointer).
 *
 * <p>Stream content can be consumed only once: asBytes, asInputStream, asFile and asOutput all read
 * the same stream. After discard() the content is gone and the accessors return nothing.
 */
final class NPacket implements Packet {
    private static final String TAG = "NPacket";
    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    @PacketType
    private final int mPacketType;
    private final String mFilename;
    private final String mMimeType;
    private final String mTag;
    private final boolean mReceived;

    private byte[] mBytes;
    private File mFile;
    private InputStream mStream;
    private long mLength;
    /**
     * Address of native memory holding the content, 0 for packets built in Java.
     */
    private long mNativePtr;
    private int mMsgId;
    private int mMsgType;

    private int mTrafficClass = TRAFFIC_BE;
    private int mPacketId;
    private int mExFlag;
    private boolean mPreferSharedMemory;
    private boolean mSecurity;
    private boolean mDiscarded;
    private final Bundle mExtras = new Bundle();

    private NPacket(@PacketType int packetType, String filename, String mimeType, String tag,
                    boolean received) {
        mPacketType = packetType;
        mFilename = filename != null ? filename : "";
        mMimeType = mimeType != null ? mimeType : "";
        mTag = tag != null ? tag : "";
        mReceived = received;
    }

    /**
     * Copies len bytes from offset, so later changes to the caller's array don't reach the packet.
     */
    static Packet fromBytes(byte[] bytes, int offset, int len) {
        if (offset < 0 || len < 0 || offset + len > bytes.length) {
            throw new IndexOutOfBoundsException("offset=" + offset + ", len=" + len
                    + ", size=" + bytes.length);
        }
        NPacket packet = new NPacket(PacketType.BYTES, "", "", "", false);
        packet.mBytes = Arrays.copyOfRange(bytes, offset, offset + len);
        packet.mLength = len;
        return packet;
    }

    /**
     * A file packet whose content is read from the stream when the packet is sent.
     *
     * @param length the content length, or -1 when unknown
     */
    static Packet fromInputStream(InputStream inputStream, long length, String mimeType,
                                  String filename, String tag) {
        if (inputStream == null) {
            throw new NullPointerException("inputStream must not be null");
        }
        NPacket packet = new NPacket(PacketType.FILE, filename, mimeType, tag, false);
        packet.mStream = inputStream;
        packet.mLength = length;
        return packet;
    }

    /**
     * A file packet named after the file; the length is read when the packet is built.
     */
    static Packet fromFile(File file, String tag) {
        if (file == null) {
            throw new NullPointerException("file must not be null");
        }
        NPacket packet = new NPacket(PacketType.FILE, file.getName(), "", tag, false);
        packet.mFile = file;
        packet.mLength = file.length();
        return packet;
    }

    /**
     * A message packet. The type is the message's own type (0 is UNKNOWN), kept as the message
     * type; the packet type is MESSAGE.
     */
    static Packet fromMessage(byte[] bytes, int packetType) {
        NPacket packet = new NPacket(PacketType.MESSAGE, "", "", "", false);
        packet.mBytes = bytes != null ? bytes.clone() : new byte[0];
        packet.mLength = packet.mBytes.length;
        packet.mMsgType = packetType;
        return packet;
    }

    /**
     * Wraps len bytes of native memory handed up by the native channel layer. The bytes are
     * copied out only when the content is first read.
     */
    static Packet fromNaiveBytes(long ptr, int len) {
        if (ptr == 0) {
            throw new IllegalArgumentException("null native pointer");
        }
        NPacket packet = new NPacket(PacketType.BYTES, "", "", "", true);
        packet.mNativePtr = ptr;
        packet.mLength = len;
        return packet;
    }

    /**
     * Wraps a message held by the native channel layer.
     *
     * @param id       the message id
     * @param priority the transfer priority; TRAFFIC_BK to TRAFFIC_VO become the traffic class,
     *                 any other value (such as the default 0) keeps TRAFFIC_BE
     */
    static Packet fromNativeMessage(long ptr, int id, int priority) {
        if (ptr == 0) {
            throw new IllegalArgumentException("null native pointer");
        }
        NPacket packet = new NPacket(PacketType.MESSAGE, "", "", "", true);
        packet.mNativePtr = ptr;
        packet.mLength = -1;
        packet.mMsgId = id;
        if (priority >= TRAFFIC_BK && priority <= TRAFFIC_VO) {
            packet.mTrafficClass = priority;
        }
        return packet;
    }

    /**
     * Copies len bytes (or, with len < 0, the whole message) out of native memory. Provided by
     * the channel's native library, which is the only producer of such pointers.
     */
    private static native byte[] nativeCopy(long ptr, int len);

    @Override
    public int getTrafficClass() {
        return mTrafficClass;
    }

    @Override
    public void setTrafficClass(int trafficClass) {
        mTrafficClass = trafficClass;
    }

    @Override
    public int getPacketId() {
        return mPacketId;
    }

    @Override
    public void setPacketId(int packetId) {
        mPacketId = packetId;
    }

    @Override
    public int getExFlag() {
        return mExFlag;
    }

    @Override
    public void setExFlag(int exFlag) {
        mExFlag = exFlag;
    }

    @Override
    public int GetMsgId() {
        return mMsgId;
    }

    @PacketType
    @Override
    public int getPacketType() {
        return mPacketType;
    }

    @Override
    public int getMsgType() {
        return mMsgType;
    }

    /**
     * The content length in bytes; -1 while it is unknown (a stream of unknown size, or a native
     * message not read yet).
     */
    @Override
    public synchronized long getContentLength() {
        if (mLength < 0 && mNativePtr != 0 && !mDiscarded) {
            mLength = loadNativeBytes().length;
        }
        return mLength;
    }

    @Override
    public String getFilename() {
        return mFilename;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    String getMimeType() {
        return mMimeType;
    }

    /**
     * Writes the content to the file, replacing it. A file packet that already is this file is
     * left as it is.
     */
    @Override
    public void asFile(File file) {
        if (mFile != null && mFile.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            asOutput(out);
        } catch (IOException e) {
            Log.e(TAG, "asFile: " + e.getMessage());
        }
    }

    /**
     * Copies the content into output and flushes it. The stream stays open: it belongs to the
     * caller.
     */
    @Override
    public void asOutput(OutputStream output) {
        InputStream in = asInputStream();
        if (in == null) {
            return;
        }
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } catch (IOException e) {
            Log.e(TAG, "asOutput: " + e.getMessage());
        } finally {
            closeQuietly(in);
            synchronized (this) {
                if (in == mStream) {
                    mStream = null;
                }
            }
        }
    }

    /**
     * The whole content as bytes, or null after discard() or when it cannot be read. A file or
     * stream packet is read fully into memory.
     */
    @Override
    public byte[] asBytes() {
        synchronized (this) {
            if (mDiscarded) {
                return null;
            }
            if (mBytes != null) {
                return mBytes;
            }
            if (mNativePtr != 0) {
                return loadNativeBytes();
            }
        }
        InputStream in = asInputStream();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                mLength > 0 && mLength < Integer.MAX_VALUE ? (int) mLength : COPY_BUFFER_SIZE);
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "asBytes: " + e.getMessage());
            return null;
        } finally {
            closeQuietly(in);
        }
        byte[] content = out.toByteArray();
        synchronized (this) {
            // A consumed stream is replaced by what was read, so the content stays readable.
            if (in == mStream) {
                mStream = null;
                mBytes = content;
                mLength = content.length;
            }
        }
        return content;
    }

    /**
     * A stream over the content, or null after discard(). For a stream packet this is the
     * packet's own stream, which can be read only once.
     */
    @Override
    public synchronized InputStream asInputStream() {
        if (mDiscarded) {
            return null;
        }
        if (mBytes != null) {
            return new ByteArrayInputStream(mBytes);
        }
        if (mNativePtr != 0) {
            return new ByteArrayInputStream(loadNativeBytes());
        }
        if (mFile != null) {
            try {
                return new FileInputStream(mFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "asInputStream: " + e.getMessage());
                return null;
            }
        }
        return mStream;
    }

    /**
     * Whether the sender should hand the content over in shared memory rather than copy it.
     */
    @Override
    public void setPreferSharedMemory(boolean prefer) {
        mPreferSharedMemory = prefer;
    }

    boolean isPreferSharedMemory() {
        return mPreferSharedMemory;
    }

    @Override
    public synchronized Bundle getExtras() {
        return mExtras;
    }

    /**
     * Adds the entries of extras to the packet's extras; a key already present is replaced.
     */
    @Override
    public synchronized void putExtras(Bundle extras) {
        if (extras != null) {
            mExtras.putAll(extras);
        }
    }

    /**
     * Drops the content and closes a pending stream. The packet keeps its type, name and tag.
     */
    @Override
    public synchronized void discard() {
        if (mDiscarded) {
            return;
        }
        mDiscarded = true;
        closeQuietly(mStream);
        mStream = null;
        mBytes = null;
        mFile = null;
        mNativePtr = 0;
    }

    /**
     * Whether the content must be encrypted on the channel.
     */
    @Override
    public void setSecurity(boolean encrypt) {
        mSecurity = encrypt;
    }

    boolean isSecurity() {
        return mSecurity;
    }

    @Override
    public synchronized boolean isDiscarded() {
        return mDiscarded;
    }

    /**
     * True for packets handed up by the native channel layer, false for packets built to be sent.
     */
    @Override
    public boolean isReceived() {
        return mReceived;
    }

    @Override
    public synchronized long asNativePointer() {
        return mNativePtr;
    }

    private byte[] loadNativeBytes() {
        if (mBytes == null) {
            byte[] content = nativeCopy(mNativePtr, mLength >= 0 ? (int) mLength : -1);
            mBytes = content != null ? content : new byte[0];
        }
        return mBytes;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "NPacket{type=" + mPacketType + ", length=" + mLength + ", filename=" + mFilename
                + ", tag=" + mTag + ", received=" + mReceived + ", discarded=" + mDiscarded + '}';
    }
}
