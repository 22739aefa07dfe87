/*
 * Builds a FileSendRequest from a prepared builder in one of two forms: the full file infos plus
 * thumbnail bytes, or trimmed copies without them. The trimmed copies are made once in the
 * constructor, and needsThumbnail tells the caller which form to pick.
 */
package app.share.transfer;

import com.google.protobuf.ByteString;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.Builder;
import com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfo;

import app.util2.MiShareLogger;

import java.util.ArrayList;

/**
 * 发送请求包装类
 */
public class SendRequestWrapper {
    private final Builder requestBuilder;
    private final ArrayList<FileInfo> fileInfos;
    private final byte[] thumbnail;
    /**
     * Copies that keep only id, name, size, hash, MIME type and the two times; any other FileInfo
     * field is left unset. The list stays empty when fileInfos is null or empty.
     */
    private final ArrayList<FileInfo> cachedFileInfos = new ArrayList<>();

    public SendRequestWrapper(Builder builder, ArrayList<FileInfo> fileInfos, byte[] thumbnail) {
        this.requestBuilder = builder;
        this.thumbnail = thumbnail;
        this.fileInfos = fileInfos;
        
        // 构建缓存的文件信息列表（用于不带缩略图的情况）
        if (fileInfos != null && !fileInfos.isEmpty()) {
            for (int i = 0; i < this.fileInfos.size(); i++) {
                FileInfo info = this.fileInfos.get(i);
                FileInfo fileInfo = FileInfo.newBuilder()
                        .setId(info.getId())
                        .setName(info.getName())
                        .setSize(info.getSize())
                        .setHash(info.getHash())
                        .setMimeType(info.getMimeType())
                        .setCreateTime(info.getCreateTime())
                        .setModifyTime(info.getModifyTime())
                        .build();
                cachedFileInfos.add(fileInfo);
            }
        }
    }

    /**
     * 构建请求协议消息
     * @param withThumbnail 是否包含缩略图
     * @return FileSendRequest 消息
     */
    public FileSendRequest build(boolean withThumbnail) {
        MiShareLogger.info("SendRequestWrapper", "add thumb:" + withThumbnail);
        if (withThumbnail) {
            // A null thumbnail leaves the builder's thumbnail unset, but the full file infos are
            // still added.
            if (thumbnail != null) {
                requestBuilder.setThumbnail(ByteString.copyFrom(thumbnail));
            }
            if (fileInfos != null) {
                requestBuilder.addAllFileInfo(fileInfos);
            }
        } else {
            // cachedFileInfos is never null, so this form always works and adds nothing when there
            // were no files.
            requestBuilder.addAllFileInfo(cachedFileInfos);
        }
        return requestBuilder.build();
    }

    /**
     * 检查是否需要发送缩略图
     */
    public boolean needsThumbnail(boolean forceInclude) {
        // True when forced, or when the builder holds no thumbnail yet and one is available. With
        // a thumbnail and only a prior build(false), this is true; once build(true) has set the
        // thumbnail, it is false.
        return forceInclude || 
               ((requestBuilder.getThumbnail() == null || requestBuilder.getThumbnail().isEmpty())
                        && thumbnail != null);
    }
}
