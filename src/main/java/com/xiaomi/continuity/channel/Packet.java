/*
 * Defines the packet that channels carry and the static factories that build one from bytes,
 * files, streams, URIs, messages or native pointers. Each factory hands off to NPacket, so the
 * Java side only picks defaults and opens streams. The default methods for traffic class, packet
 * id and extra flags return fixed values and have setters that do nothing, so an implementation
 * that does not override them always reports TRAFFIC_BE, id 0 and flags 0.
 */
package com.xiaomi.continuity.channel;

import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.util.UriUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public interface Packet {
    /**
     * Log tag built from the interface's simple name.
     */
    String TAG = Packet.class.getSimpleName();

    /**
     * Traffic classes run from 1 to 4; TRAFFIC_BE is the default that getTrafficClass returns
     * unless it is overridden.
     */
    int TRAFFIC_BK = 1;
    int TRAFFIC_BE = 2; // 默认
    int TRAFFIC_VI = 3;
    int TRAFFIC_VO = 4;

    default int getTrafficClass() {
        return TRAFFIC_BE;
    }

    default void setTrafficClass(int trafficClass) {
    }

    /**
     * get packet id.
     * @return packet 的id
     */
    default int getPacketId() {
        return 0;
    }

    /**
     * 设置packet id.
     * @param packetId packet id
     */
    default void setPacketId(int packetId) {
    }

    /**
     * get extra flags.
     * @return flag
     */
    default int getExFlag() {
        return 0;
    }

    /**
     * set extra flags.
     * @param id flag
     */
    default void setExFlag(int id) {
    }

    int GetMsgId();

    @PacketType
    int getPacketType();

    int getMsgType();

    long getContentLength();

    String getFilename();

    String getTag();

    void asFile(File file);

    /**
     * Only the URI's path is used, so this suits file-path URIs; a URI with no path gives a null
     * path, and File rejects it with NullPointerException.
     */
    default void asFile(Uri target) {
        asFile(new File(target.getPath()));
    }

    default void asFile(FileDescriptor fileDescriptor) {
        // Wraps the descriptor in a FileOutputStream and relies on asOutput to write the content.
        asOutput(new FileOutputStream(fileDescriptor));
    }

    void asOutput(OutputStream output);

    byte[] asBytes();

    InputStream asInputStream();

    void setPreferSharedMemory(boolean prefer);

    Bundle getExtras();

    void putExtras(Bundle extras);

    void discard();

    void setSecurity(boolean encrypt);

    boolean isDiscarded();

    boolean isReceived();

    long asNativePointer();

    static Packet fromBytes(byte[] bytes) {
        // Uses the whole array; a null array throws NullPointerException when its length is read.
        return NPacket.fromBytes(bytes, 0, bytes.length);
    }

    static Packet fromBytes(byte[] bytes, int len) {
        // Reads the first len bytes, starting at offset 0.
        return NPacket.fromBytes(bytes, 0, len);
    }

    static Packet fromBytes(byte[] bytes, int offset, int len) {
        return NPacket.fromBytes(bytes, offset, len);
    }

    static Packet fromFile(File file) {
        // Uses an empty tag.
        return NPacket.fromFile(file, "");
    }

    static Packet fromFile(File file, String tag) {
        return NPacket.fromFile(file, tag);
    }

    static Packet fromFileStream(InputStream fileStream) {
        // Passes -1 as the length with empty MIME type, filename and tag, unlike fromUri, which
        // passes values parsed from the URI.
        return NPacket.fromInputStream(fileStream, -1, "", "", "");
    }

    static Packet fromFileStream(InputStream fileStream, String tag) {
        return NPacket.fromInputStream(fileStream, -1, "", "", tag);
    }

    static Packet fromFileStream(InputStream fileStream, String filename, String tag) {
        return NPacket.fromInputStream(fileStream, -1, "", filename, tag);
    }

    static Packet fromFile(FileDescriptor fileDescriptor) {
        // Opens a FileInputStream on the descriptor and builds the packet from that stream.
        return fromFileStream(new FileInputStream(fileDescriptor));
    }

    static Packet fromFile(FileDescriptor fileDescriptor, String tag) {
        return fromFileStream(new FileInputStream(fileDescriptor), tag);
    }

    static Packet fromMessage(byte[] bytes) {
        // Uses packet type 0, which is PacketType.UNKNOWN.
        return fromMessage(bytes, 0);
    }

    static Packet fromMessage(byte[] bytes, int packetType) {
        return NPacket.fromMessage(bytes, packetType);
    }

    static Packet fromUri(Uri fileUri) {
        return fromUri(fileUri, "");
    }

    static Packet fromUri(Uri fileUri, String tag) {
        Log.i(TAG, "fromUri:fileUri = " + fileUri + ", tag = " + tag);
        try {
            // Filename, MIME type and size are read from the URI before any stream is opened, and
            // the stream-based factory receives all three.
            String filename = UriUtils.parseFileNameByUri(fileUri);
            String mimeType = UriUtils.parseMimeTypeByUri(fileUri);
            long length = UriUtils.parseFileSizeByUri(fileUri);
            // A "file" URI is opened directly from its path; any other scheme goes through
            // UriUtils to get a stream.
            if ("file".equals(fileUri.getScheme())) {
                return NPacket.fromInputStream(new FileInputStream(fileUri.getPath()), length, mimeType, filename, tag);
            } else {
                InputStream inputStream = UriUtils.uriToInputStream(fileUri);
                return NPacket.fromInputStream(inputStream, length, mimeType, filename, tag);
            }
        } catch (FileNotFoundException e) {
            // A missing file is logged and gives null instead of throwing, so callers must check
            // for null.
            Log.e(TAG, "fromUri:" + e.getMessage());
            return null;
        }
    }

    static Packet fromNaiveBytes(long ptr, int len) {
        return NPacket.fromNaiveBytes(ptr, len);
    }

    /**
     * 由native消息指针创建Packet
     * @param ptr 消息指针
     * @param id 消息id
     * @return Packet实例对象
     */
    static Packet fromNaiveMessage(long ptr, int id) {
        // Uses priority 0.
        return fromNaiveMessage(ptr, id, 0);
    }

    /**
     * 由native消息指针创建Packet
     * @param ptr 消息指针
     * @param id 消息id
     * @param priority 传输优先级
     * @return Packet实例对象
     */
    static Packet fromNaiveMessage(long ptr, int id, int priority) {
        // Delegates to NPacket.fromNativeMessage with the pointer, id and priority unchanged.
        return NPacket.fromNativeMessage(ptr, id, priority);
    }

}
