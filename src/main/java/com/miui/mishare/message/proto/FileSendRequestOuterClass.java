package com.miui.mishare.message.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class FileSendRequestOuterClass {
    private FileSendRequestOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistry) {
    }

    public static final class FileSendRequest extends GeneratedMessageLite<FileSendRequest, FileSendRequest.Builder> implements FileSendRequestOrBuilder {
        public static final int ACTIONV2_FIELD_NUMBER = 15;
        public static final int ACTION_FIELD_NUMBER = 6;
        public static final int ANDROIDACTION_FIELD_NUMBER = 7;
        private static final FileSendRequest DEFAULT_INSTANCE;
        public static final int DEVICENAME_FIELD_NUMBER = 2;
        public static final int EXTENDPARAM_FIELD_NUMBER = 8;
        public static final int FILEINFO_FIELD_NUMBER = 5;
        public static final int JOBID_FIELD_NUMBER = 3;
        public static final int LINK_FIELD_NUMBER = 16;
        public static final int PARAM_FIELD_NUMBER = 13;
        private static volatile Parser<FileSendRequest> PARSER = null;
        public static final int PKGNAME_FIELD_NUMBER = 10;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int SUBTITLE_FIELD_NUMBER = 12;
        public static final int TEXT_FIELD_NUMBER = 9;
        public static final int THUMBNAIL_FIELD_NUMBER = 4;
        public static final int TITLE_FIELD_NUMBER = 11;
        public static final int VERSION_FIELD_NUMBER = 14;
        private String action_ = "";
        private String actionV2_ = "";
        private String androidAction_ = "";
        private String deviceName_ = "";
        private String extendParam_ = "";
        private Internal.ProtobufList<FileInfo> fileInfo_ = GeneratedMessageLite.emptyProtobufList();
        private String jobId_ = "";
        private String link_ = "";
        private String param_ = "";
        private String pkgName_ = "";
        private int requestId_;
        private String subTitle_ = "";
        private String text_ = "";
        private ByteString thumbnail_ = ByteString.EMPTY;
        private String title_ = "";
        private int version_;

        private FileSendRequest() {
        }

        public interface ThumbInfoOrBuilder extends MessageLiteOrBuilder {
            @Override
            MessageLite getDefaultInstanceForType();

            boolean getIsSupport();

            ByteString getThumb();

            @Override
            boolean isInitialized();
        }

        public interface FileInfoOrBuilder extends MessageLiteOrBuilder {
            long getCreateTime();

            @Override
            MessageLite getDefaultInstanceForType();

            String getHash();

            ByteString getHashBytes();

            String getId();

            ByteString getIdBytes();

            boolean getIsSupport();

            String getMimeType();

            ByteString getMimeTypeBytes();

            long getModifyTime();

            String getName();

            ByteString getNameBytes();

            long getSize();

            ByteString getThumb();

            ThumbInfo getThumbInfo(int index);

            int getThumbInfoCount();

            List<ThumbInfo> getThumbInfoList();

            @Override
            boolean isInitialized();
        }

        public static final class ThumbInfo extends GeneratedMessageLite<ThumbInfo, ThumbInfo.Builder> implements ThumbInfoOrBuilder {
            public static final int ISSUPPORT_FIELD_NUMBER = 2;
            private static final ThumbInfo DEFAULT_INSTANCE;
            private static volatile Parser<ThumbInfo> PARSER = null;
            public static final int THUMB_FIELD_NUMBER = 1;
            private boolean isSupport_;
            private ByteString thumb_ = ByteString.EMPTY;

            public static final class Builder extends GeneratedMessageLite.Builder<ThumbInfo, Builder> implements ThumbInfoOrBuilder {
                private Builder() {
                    super(ThumbInfo.DEFAULT_INSTANCE);
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.ThumbInfoOrBuilder
                public ByteString getThumb() {
                    return this.instance.getThumb();
                }

                public Builder setThumb(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setThumb(byteString);
                    return this;
                }

                public Builder clearThumb() {
                    copyOnWrite();
                    this.instance.clearThumb();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.ThumbInfoOrBuilder
                public boolean getIsSupport() {
                    return this.instance.getIsSupport();
                }

                public Builder setIsSupport(boolean value) {
                    copyOnWrite();
                    this.instance.setIsSupport(value);
                    return this;
                }

                public Builder clearIsSupport() {
                    copyOnWrite();
                    this.instance.clearIsSupport();
                    return this;
                }
            }

            private ThumbInfo() {
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.ThumbInfoOrBuilder
            public ByteString getThumb() {
                return this.thumb_;
            }

            private void setThumb(ByteString byteString) {
                Objects.requireNonNull(byteString);
                this.thumb_ = byteString;
            }

            private void clearThumb() {
                this.thumb_ = getDefaultInstance().getThumb();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.ThumbInfoOrBuilder
            public boolean getIsSupport() {
                return this.isSupport_;
            }

            private void setIsSupport(boolean value) {
                this.isSupport_ = value;
            }

            private void clearIsSupport() {
                this.isSupport_ = false;
            }

            public static ThumbInfo parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
            }

            public static ThumbInfo parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
            }

            public static ThumbInfo parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
            }

            public static ThumbInfo parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
            }

            public static ThumbInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static ThumbInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static ThumbInfo parseFrom(InputStream inputStream) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
            }

            public static ThumbInfo parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
            }

            public static ThumbInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
            }

            public static ThumbInfo parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
            }

            public static ThumbInfo parseFrom(CodedInputStream codedInputStream) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
            }

            public static ThumbInfo parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
            }

            public static Builder newBuilder() {
                return (Builder) DEFAULT_INSTANCE.createBuilder();
            }

            public static Builder newBuilder(ThumbInfo thumbInfo) {
                return DEFAULT_INSTANCE.createBuilder(thumbInfo);
            }

            @Override // com.google.protobuf.GeneratedMessageLite
            protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
                switch (methodToInvoke) {
                    case NEW_MUTABLE_INSTANCE:
                        return new ThumbInfo();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\n\u0002\u0007", new Object[]{"thumb_", "isSupport_"});
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        Parser<ThumbInfo> parser = PARSER;
                        if (parser == null) {
                            synchronized (ThumbInfo.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                ThumbInfo thumbInfo = new ThumbInfo();
                DEFAULT_INSTANCE = thumbInfo;
                GeneratedMessageLite.registerDefaultInstance(ThumbInfo.class, thumbInfo);
            }

            public static ThumbInfo getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<ThumbInfo> parser() {
                return (Parser) DEFAULT_INSTANCE.getParserForType();
            }
        }

        public static final class FileInfo extends GeneratedMessageLite<FileInfo, FileInfo.Builder> implements FileInfoOrBuilder {
            public static final int CREATETIME_FIELD_NUMBER = 6;
            private static final FileInfo DEFAULT_INSTANCE;
            public static final int HASH_FIELD_NUMBER = 4;
            public static final int ID_FIELD_NUMBER = 3;
            public static final int ISSUPPORT_FIELD_NUMBER = 9;
            public static final int MIMETYPE_FIELD_NUMBER = 5;
            public static final int MODIFYTIME_FIELD_NUMBER = 7;
            public static final int NAME_FIELD_NUMBER = 1;
            private static volatile Parser<FileInfo> PARSER = null;
            public static final int SIZE_FIELD_NUMBER = 2;
            public static final int THUMBINFO_FIELD_NUMBER = 10;
            public static final int THUMB_FIELD_NUMBER = 8;
            private long createTime_;
            private String hash_ = "";
            private String id_ = "";
            private boolean isSupport_;
            private String mimeType_ = "";
            private long modifyTime_;
            private String name_ = "";
            private long size_;
            private ByteString thumb_ = ByteString.EMPTY;
            private Internal.ProtobufList<ThumbInfo> thumbInfo_ = GeneratedMessageLite.emptyProtobufList();

            private FileInfo() {
            }

            public static final class Builder extends GeneratedMessageLite.Builder<FileInfo, Builder> implements FileInfoOrBuilder {
                private Builder() {
                    super(FileInfo.DEFAULT_INSTANCE);
                }

                public Builder addAllThumbInfo(Iterable<? extends ThumbInfo> iterable) {
                    copyOnWrite();
                    this.instance.addAllThumbInfo(iterable);
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ThumbInfo getThumbInfo(int index) {
                    return this.instance.getThumbInfo(index);
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public List<ThumbInfo> getThumbInfoList() {
                    return Collections.unmodifiableList(this.instance.getThumbInfoList());
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public int getThumbInfoCount() {
                    return this.instance.getThumbInfoCount();
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public String getName() {
                    return this.instance.getName();
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ByteString getNameBytes() {
                    return this.instance.getNameBytes();
                }

                public Builder setName(String value) {
                    copyOnWrite();
                    this.instance.setName(value);
                    return this;
                }

                public Builder setNameBytes(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setNameBytes(byteString);
                    return this;
                }

                public Builder clearName() {
                    copyOnWrite();
                    this.instance.clearName();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public long getSize() {
                    return this.instance.getSize();
                }

                public Builder setSize(long value) {
                    copyOnWrite();
                    this.instance.setSize(value);
                    return this;
                }

                public Builder clearSize() {
                    copyOnWrite();
                    this.instance.clearSize();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public String getId() {
                    return this.instance.getId();
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ByteString getIdBytes() {
                    return this.instance.getIdBytes();
                }

                public Builder setId(String value) {
                    copyOnWrite();
                    this.instance.setId(value);
                    return this;
                }

                public Builder setIdBytes(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setIdBytes(byteString);
                    return this;
                }

                public Builder clearId() {
                    copyOnWrite();
                    this.instance.clearId();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public String getHash() {
                    return this.instance.getHash();
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ByteString getHashBytes() {
                    return this.instance.getHashBytes();
                }

                public Builder setHash(String value) {
                    copyOnWrite();
                    this.instance.setHash(value);
                    return this;
                }

                public Builder setHashBytes(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setHashBytes(byteString);
                    return this;
                }

                public Builder clearHash() {
                    copyOnWrite();
                    this.instance.clearHash();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public String getMimeType() {
                    return this.instance.getMimeType();
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ByteString getMimeTypeBytes() {
                    return this.instance.getMimeTypeBytes();
                }

                public Builder setMimeType(String value) {
                    copyOnWrite();
                    this.instance.setMimeType(value);
                    return this;
                }

                public Builder setMimeTypeBytes(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setMimeTypeBytes(byteString);
                    return this;
                }

                public Builder clearMimeType() {
                    copyOnWrite();
                    this.instance.clearMimeType();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public long getCreateTime() {
                    return this.instance.getCreateTime();
                }

                public Builder setCreateTime(long value) {
                    copyOnWrite();
                    this.instance.setCreateTime(value);
                    return this;
                }

                public Builder clearCreateTime() {
                    copyOnWrite();
                    this.instance.clearCreateTime();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public long getModifyTime() {
                    return this.instance.getModifyTime();
                }

                public Builder setModifyTime(long value) {
                    copyOnWrite();
                    this.instance.setModifyTime(value);
                    return this;
                }

                public Builder clearModifyTime() {
                    copyOnWrite();
                    this.instance.clearModifyTime();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public ByteString getThumb() {
                    return this.instance.getThumb();
                }

                public Builder setThumb(ByteString byteString) {
                    copyOnWrite();
                    this.instance.setThumb(byteString);
                    return this;
                }

                public Builder clearThumb() {
                    copyOnWrite();
                    this.instance.clearThumb();
                    return this;
                }

                @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
                public boolean getIsSupport() {
                    return this.instance.getIsSupport();
                }

                public Builder setIsSupport(boolean value) {
                    copyOnWrite();
                    this.instance.setIsSupport(value);
                    return this;
                }

                public Builder clearIsSupport() {
                    copyOnWrite();
                    this.instance.clearIsSupport();
                    return this;
                }

                public Builder addThumbInfo(int index, ThumbInfo thumbInfo) {
                    copyOnWrite();
                    this.instance.addThumbInfo(index, thumbInfo);
                    return this;
                }

                public Builder setThumbInfo(int index, ThumbInfo thumbInfo) {
                    copyOnWrite();
                    this.instance.setThumbInfo(index, thumbInfo);
                    return this;
                }

                public Builder addThumbInfo(int index, ThumbInfo.Builder builder) {
                    copyOnWrite();
                    this.instance.addThumbInfo(index, builder.build());
                    return this;
                }

                public Builder setThumbInfo(int index, ThumbInfo.Builder builder) {
                    copyOnWrite();
                    this.instance.setThumbInfo(index, builder.build());
                    return this;
                }

                public Builder addThumbInfo(ThumbInfo thumbInfo) {
                    copyOnWrite();
                    this.instance.addThumbInfo(thumbInfo);
                    return this;
                }

                public Builder addThumbInfo(ThumbInfo.Builder builder) {
                    copyOnWrite();
                    this.instance.addThumbInfo(builder.build());
                    return this;
                }

                public Builder clearThumbInfo() {
                    copyOnWrite();
                    this.instance.clearThumbInfo();
                    return this;
                }

                public Builder removeThumbInfo(int index) {
                    copyOnWrite();
                    this.instance.removeThumbInfo(index);
                    return this;
                }
            }

            @Override // com.google.protobuf.GeneratedMessageLite
            protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
                switch (methodToInvoke) {
                    case NEW_MUTABLE_INSTANCE:
                        return new FileInfo();
                    case NEW_BUILDER:
                        return new Builder();
                    case BUILD_MESSAGE_INFO:
                        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\n\u0000\u0000\u0001\n\n\u0000\u0001\u0000\u0001\u0208\u0002\u0003\u0003\u0208\u0004\u0208\u0005\u0208\u0006\u0003\u0007\u0003\b\n\t\u0007\n\u001b", new Object[]{"name_", "size_", "id_", "hash_", "mimeType_", "createTime_", "modifyTime_", "thumb_", "isSupport_", "thumbInfo_", ThumbInfo.class});
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        Parser<FileInfo> parser = PARSER;
                        if (parser == null) {
                            synchronized (FileInfo.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            static {
                FileInfo fileInfo = new FileInfo();
                DEFAULT_INSTANCE = fileInfo;
                GeneratedMessageLite.registerDefaultInstance(FileInfo.class, fileInfo);
            }

            public static FileInfo getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public String getName() {
                return this.name_;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ByteString getNameBytes() {
                return ByteString.copyFromUtf8(this.name_);
            }

            private void setName(String value) {
                Objects.requireNonNull(value);
                this.name_ = value;
            }

            private void setNameBytes(ByteString byteString) {
                AbstractMessageLite.checkByteStringIsUtf8(byteString);
                this.name_ = byteString.toStringUtf8();
            }

            private void clearName() {
                this.name_ = getDefaultInstance().getName();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public long getSize() {
                return this.size_;
            }

            private void setSize(long value) {
                this.size_ = value;
            }

            private void clearSize() {
                this.size_ = 0;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public String getId() {
                return this.id_;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ByteString getIdBytes() {
                return ByteString.copyFromUtf8(this.id_);
            }

            private void setId(String value) {
                Objects.requireNonNull(value);
                this.id_ = value;
            }

            private void setIdBytes(ByteString byteString) {
                AbstractMessageLite.checkByteStringIsUtf8(byteString);
                this.id_ = byteString.toStringUtf8();
            }

            private void clearId() {
                this.id_ = getDefaultInstance().getId();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public String getHash() {
                return this.hash_;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ByteString getHashBytes() {
                return ByteString.copyFromUtf8(this.hash_);
            }

            private void setHash(String value) {
                Objects.requireNonNull(value);
                this.hash_ = value;
            }

            private void setHashBytes(ByteString byteString) {
                AbstractMessageLite.checkByteStringIsUtf8(byteString);
                this.hash_ = byteString.toStringUtf8();
            }

            private void clearHash() {
                this.hash_ = getDefaultInstance().getHash();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public String getMimeType() {
                return this.mimeType_;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ByteString getMimeTypeBytes() {
                return ByteString.copyFromUtf8(this.mimeType_);
            }

            private void setMimeType(String value) {
                Objects.requireNonNull(value);
                this.mimeType_ = value;
            }

            private void setMimeTypeBytes(ByteString byteString) {
                AbstractMessageLite.checkByteStringIsUtf8(byteString);
                this.mimeType_ = byteString.toStringUtf8();
            }

            private void clearMimeType() {
                this.mimeType_ = getDefaultInstance().getMimeType();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public long getCreateTime() {
                return this.createTime_;
            }

            private void setCreateTime(long value) {
                this.createTime_ = value;
            }

            private void clearCreateTime() {
                this.createTime_ = 0;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public long getModifyTime() {
                return this.modifyTime_;
            }

            private void setModifyTime(long value) {
                this.modifyTime_ = value;
            }

            private void clearModifyTime() {
                this.modifyTime_ = 0;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ByteString getThumb() {
                return this.thumb_;
            }

            private void setThumb(ByteString byteString) {
                Objects.requireNonNull(byteString);
                this.thumb_ = byteString;
            }

            private void clearThumb() {
                this.thumb_ = getDefaultInstance().getThumb();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public boolean getIsSupport() {
                return this.isSupport_;
            }

            private void setIsSupport(boolean value) {
                this.isSupport_ = value;
            }

            private void clearIsSupport() {
                this.isSupport_ = false;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public List<ThumbInfo> getThumbInfoList() {
                return this.thumbInfo_;
            }

            public List<? extends ThumbInfoOrBuilder> getThumbInfoOrBuilderList() {
                return this.thumbInfo_;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public int getThumbInfoCount() {
                return this.thumbInfo_.size();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequest.FileInfoOrBuilder
            public ThumbInfo getThumbInfo(int index) {
                return this.thumbInfo_.get(index);
            }

            public ThumbInfoOrBuilder getThumbInfoOrBuilder(int index) {
                return this.thumbInfo_.get(index);
            }

            private void ensureThumbInfoIsMutable() {
                if (!this.thumbInfo_.isModifiable()) {
                    this.thumbInfo_ = GeneratedMessageLite.mutableCopy(this.thumbInfo_);
                }
            }

            private void setThumbInfo(int index, ThumbInfo thumbInfo) {
                Objects.requireNonNull(thumbInfo);
                ensureThumbInfoIsMutable();
                this.thumbInfo_.set(index, thumbInfo);
            }

            private void addThumbInfo(ThumbInfo thumbInfo) {
                Objects.requireNonNull(thumbInfo);
                ensureThumbInfoIsMutable();
                this.thumbInfo_.add(thumbInfo);
            }

            private void addThumbInfo(int index, ThumbInfo thumbInfo) {
                Objects.requireNonNull(thumbInfo);
                ensureThumbInfoIsMutable();
                this.thumbInfo_.add(index, thumbInfo);
            }

            private void addAllThumbInfo(Iterable<? extends ThumbInfo> iterable) {
                ensureThumbInfoIsMutable();
                AbstractMessageLite.addAll(iterable, this.thumbInfo_);
            }

            private void clearThumbInfo() {
                this.thumbInfo_ = GeneratedMessageLite.emptyProtobufList();
            }

            private void removeThumbInfo(int index) {
                ensureThumbInfoIsMutable();
                this.thumbInfo_.remove(index);
            }

            public static FileInfo parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
            }

            public static FileInfo parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
            }

            public static FileInfo parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
            }

            public static FileInfo parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
            }

            public static FileInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static FileInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static FileInfo parseFrom(InputStream inputStream) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
            }

            public static FileInfo parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
            }

            public static FileInfo parseDelimitedFrom(InputStream inputStream) throws IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
            }

            public static FileInfo parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
            }

            public static FileInfo parseFrom(CodedInputStream codedInputStream) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
            }

            public static FileInfo parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
            }

            public static Builder newBuilder() {
                return (Builder) DEFAULT_INSTANCE.createBuilder();
            }

            public static Builder newBuilder(FileInfo fileInfo) {
                return DEFAULT_INSTANCE.createBuilder(fileInfo);
            }

            public static Parser<FileInfo> parser() {
                return (Parser) DEFAULT_INSTANCE.getParserForType();
            }
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendRequest, Builder> implements FileSendRequestOrBuilder {
            private Builder() {
                super(FileSendRequest.DEFAULT_INSTANCE);
            }

            public Builder addAllFileInfo(Iterable<? extends FileInfo> iterable) {
                copyOnWrite();
                this.instance.addAllFileInfo(iterable);
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public FileInfo getFileInfo(int index) {
                return this.instance.getFileInfo(index);
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public List<FileInfo> getFileInfoList() {
                return Collections.unmodifiableList(this.instance.getFileInfoList());
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public int getFileInfoCount() {
                return this.instance.getFileInfoCount();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public int getRequestId() {
                return this.instance.getRequestId();
            }

            public Builder setRequestId(int value) {
                copyOnWrite();
                this.instance.setRequestId(value);
                return this;
            }

            public Builder clearRequestId() {
                copyOnWrite();
                this.instance.clearRequestId();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getDeviceName() {
                return this.instance.getDeviceName();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getDeviceNameBytes() {
                return this.instance.getDeviceNameBytes();
            }

            public Builder setDeviceName(String value) {
                copyOnWrite();
                this.instance.setDeviceName(value);
                return this;
            }

            public Builder setDeviceNameBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setDeviceNameBytes(byteString);
                return this;
            }

            public Builder clearDeviceName() {
                copyOnWrite();
                this.instance.clearDeviceName();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getJobId() {
                return this.instance.getJobId();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getJobIdBytes() {
                return this.instance.getJobIdBytes();
            }

            public Builder setJobId(String value) {
                copyOnWrite();
                this.instance.setJobId(value);
                return this;
            }

            public Builder setJobIdBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setJobIdBytes(byteString);
                return this;
            }

            public Builder clearJobId() {
                copyOnWrite();
                this.instance.clearJobId();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getThumbnail() {
                return this.instance.getThumbnail();
            }

            public Builder setThumbnail(ByteString byteString) {
                copyOnWrite();
                this.instance.setThumbnail(byteString);
                return this;
            }

            public Builder clearThumbnail() {
                copyOnWrite();
                this.instance.clearThumbnail();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getAction() {
                return this.instance.getAction();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getActionBytes() {
                return this.instance.getActionBytes();
            }

            public Builder setAction(String value) {
                copyOnWrite();
                this.instance.setAction(value);
                return this;
            }

            public Builder setActionBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setActionBytes(byteString);
                return this;
            }

            public Builder clearAction() {
                copyOnWrite();
                this.instance.clearAction();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getAndroidAction() {
                return this.instance.getAndroidAction();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getAndroidActionBytes() {
                return this.instance.getAndroidActionBytes();
            }

            public Builder setAndroidAction(String value) {
                copyOnWrite();
                this.instance.setAndroidAction(value);
                return this;
            }

            public Builder setAndroidActionBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setAndroidActionBytes(byteString);
                return this;
            }

            public Builder clearAndroidAction() {
                copyOnWrite();
                this.instance.clearAndroidAction();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getExtendParam() {
                return this.instance.getExtendParam();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getExtendParamBytes() {
                return this.instance.getExtendParamBytes();
            }

            public Builder setExtendParam(String value) {
                copyOnWrite();
                this.instance.setExtendParam(value);
                return this;
            }

            public Builder setExtendParamBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setExtendParamBytes(byteString);
                return this;
            }

            public Builder clearExtendParam() {
                copyOnWrite();
                this.instance.clearExtendParam();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getText() {
                return this.instance.getText();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getTextBytes() {
                return this.instance.getTextBytes();
            }

            public Builder setText(String value) {
                copyOnWrite();
                this.instance.setText(value);
                return this;
            }

            public Builder setTextBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setTextBytes(byteString);
                return this;
            }

            public Builder clearText() {
                copyOnWrite();
                this.instance.clearText();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getPkgName() {
                return this.instance.getPkgName();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getPkgNameBytes() {
                return this.instance.getPkgNameBytes();
            }

            public Builder setPkgName(String value) {
                copyOnWrite();
                this.instance.setPkgName(value);
                return this;
            }

            public Builder setPkgNameBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setPkgNameBytes(byteString);
                return this;
            }

            public Builder clearPkgName() {
                copyOnWrite();
                this.instance.clearPkgName();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getTitle() {
                return this.instance.getTitle();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getTitleBytes() {
                return this.instance.getTitleBytes();
            }

            public Builder setTitle(String value) {
                copyOnWrite();
                this.instance.setTitle(value);
                return this;
            }

            public Builder setTitleBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setTitleBytes(byteString);
                return this;
            }

            public Builder clearTitle() {
                copyOnWrite();
                this.instance.clearTitle();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getSubTitle() {
                return this.instance.getSubTitle();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getSubTitleBytes() {
                return this.instance.getSubTitleBytes();
            }

            public Builder setSubTitle(String value) {
                copyOnWrite();
                this.instance.setSubTitle(value);
                return this;
            }

            public Builder setSubTitleBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setSubTitleBytes(byteString);
                return this;
            }

            public Builder clearSubTitle() {
                copyOnWrite();
                this.instance.clearSubTitle();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getParam() {
                return this.instance.getParam();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getParamBytes() {
                return this.instance.getParamBytes();
            }

            public Builder setParam(String value) {
                copyOnWrite();
                this.instance.setParam(value);
                return this;
            }

            public Builder setParamBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setParamBytes(byteString);
                return this;
            }

            public Builder clearParam() {
                copyOnWrite();
                this.instance.clearParam();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public int getVersion() {
                return this.instance.getVersion();
            }

            public Builder setVersion(int value) {
                copyOnWrite();
                this.instance.setVersion(value);
                return this;
            }

            public Builder clearVersion() {
                copyOnWrite();
                this.instance.clearVersion();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getActionV2() {
                return this.instance.getActionV2();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getActionV2Bytes() {
                return this.instance.getActionV2Bytes();
            }

            public Builder setActionV2(String value) {
                copyOnWrite();
                this.instance.setActionV2(value);
                return this;
            }

            public Builder setActionV2Bytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setActionV2Bytes(byteString);
                return this;
            }

            public Builder clearActionV2() {
                copyOnWrite();
                this.instance.clearActionV2();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public String getLink() {
                return this.instance.getLink();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
            public ByteString getLinkBytes() {
                return this.instance.getLinkBytes();
            }

            public Builder setLink(String value) {
                copyOnWrite();
                this.instance.setLink(value);
                return this;
            }

            public Builder setLinkBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setLinkBytes(byteString);
                return this;
            }

            public Builder clearLink() {
                copyOnWrite();
                this.instance.clearLink();
                return this;
            }

            public Builder addFileInfo(int index, FileInfo fileInfo) {
                copyOnWrite();
                this.instance.addFileInfo(index, fileInfo);
                return this;
            }

            public Builder setFileInfo(int index, FileInfo fileInfo) {
                copyOnWrite();
                this.instance.setFileInfo(index, fileInfo);
                return this;
            }

            public Builder addFileInfo(int index, FileInfo.Builder builder) {
                copyOnWrite();
                this.instance.addFileInfo(index, builder.build());
                return this;
            }

            public Builder setFileInfo(int index, FileInfo.Builder builder) {
                copyOnWrite();
                this.instance.setFileInfo(index, builder.build());
                return this;
            }

            public Builder addFileInfo(FileInfo fileInfo) {
                copyOnWrite();
                this.instance.addFileInfo(fileInfo);
                return this;
            }

            public Builder addFileInfo(FileInfo.Builder builder) {
                copyOnWrite();
                this.instance.addFileInfo(builder.build());
                return this;
            }

            public Builder clearFileInfo() {
                copyOnWrite();
                this.instance.clearFileInfo();
                return this;
            }

            public Builder removeFileInfo(int index) {
                copyOnWrite();
                this.instance.removeFileInfo(index);
                return this;
            }
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendRequest();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0010\u0000\u0000\u0001\u0010\u0010\u0000\u0001\u0000\u0001\u000b\u0002\u0208\u0003\u0208\u0004\n\u0005\u001b\u0006\u0208\u0007\u0208\b\u0208\t\u0208\n\u0208\u000b\u0208\f\u0208\r\u0208\u000e\u000b\u000f\u0208\u0010\u0208", new Object[]{"requestId_", "deviceName_", "jobId_", "thumbnail_", "fileInfo_", FileInfo.class, "action_", "androidAction_", "extendParam_", "text_", "pkgName_", "title_", "subTitle_", "param_", "version_", "actionV2_", "link_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<FileSendRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            FileSendRequest fileSendRequest = new FileSendRequest();
            DEFAULT_INSTANCE = fileSendRequest;
            GeneratedMessageLite.registerDefaultInstance(FileSendRequest.class, fileSendRequest);
        }

        public static FileSendRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getDeviceName() {
            return this.deviceName_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getDeviceNameBytes() {
            return ByteString.copyFromUtf8(this.deviceName_);
        }

        private void setDeviceName(String value) {
            Objects.requireNonNull(value);
            this.deviceName_ = value;
        }

        private void setDeviceNameBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.deviceName_ = byteString.toStringUtf8();
        }

        private void clearDeviceName() {
            this.deviceName_ = getDefaultInstance().getDeviceName();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getJobId() {
            return this.jobId_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getJobIdBytes() {
            return ByteString.copyFromUtf8(this.jobId_);
        }

        private void setJobId(String value) {
            Objects.requireNonNull(value);
            this.jobId_ = value;
        }

        private void setJobIdBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.jobId_ = byteString.toStringUtf8();
        }

        private void clearJobId() {
            this.jobId_ = getDefaultInstance().getJobId();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getThumbnail() {
            return this.thumbnail_;
        }

        private void setThumbnail(ByteString byteString) {
            Objects.requireNonNull(byteString);
            this.thumbnail_ = byteString;
        }

        private void clearThumbnail() {
            this.thumbnail_ = getDefaultInstance().getThumbnail();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public List<FileInfo> getFileInfoList() {
            return this.fileInfo_;
        }

        public List<? extends FileInfoOrBuilder> getFileInfoOrBuilderList() {
            return this.fileInfo_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public int getFileInfoCount() {
            return this.fileInfo_.size();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public FileInfo getFileInfo(int index) {
            return this.fileInfo_.get(index);
        }

        public FileInfoOrBuilder getFileInfoOrBuilder(int index) {
            return this.fileInfo_.get(index);
        }

        private void ensureFileInfoIsMutable() {
            if (!this.fileInfo_.isModifiable()) {
                this.fileInfo_ = GeneratedMessageLite.mutableCopy(this.fileInfo_);
            }
        }

        private void setFileInfo(int index, FileInfo fileInfo) {
            Objects.requireNonNull(fileInfo);
            ensureFileInfoIsMutable();
            this.fileInfo_.set(index, fileInfo);
        }

        private void addFileInfo(FileInfo fileInfo) {
            Objects.requireNonNull(fileInfo);
            ensureFileInfoIsMutable();
            this.fileInfo_.add(fileInfo);
        }

        private void addFileInfo(int index, FileInfo fileInfo) {
            Objects.requireNonNull(fileInfo);
            ensureFileInfoIsMutable();
            this.fileInfo_.add(index, fileInfo);
        }

        private void addAllFileInfo(Iterable<? extends FileInfo> iterable) {
            ensureFileInfoIsMutable();
            AbstractMessageLite.addAll(iterable, this.fileInfo_);
        }

        private void clearFileInfo() {
            this.fileInfo_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void removeFileInfo(int index) {
            ensureFileInfoIsMutable();
            this.fileInfo_.remove(index);
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getAction() {
            return this.action_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getActionBytes() {
            return ByteString.copyFromUtf8(this.action_);
        }

        private void setAction(String value) {
            Objects.requireNonNull(value);
            this.action_ = value;
        }

        private void setActionBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.action_ = byteString.toStringUtf8();
        }

        private void clearAction() {
            this.action_ = getDefaultInstance().getAction();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getAndroidAction() {
            return this.androidAction_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getAndroidActionBytes() {
            return ByteString.copyFromUtf8(this.androidAction_);
        }

        private void setAndroidAction(String value) {
            Objects.requireNonNull(value);
            this.androidAction_ = value;
        }

        private void setAndroidActionBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.androidAction_ = byteString.toStringUtf8();
        }

        private void clearAndroidAction() {
            this.androidAction_ = getDefaultInstance().getAndroidAction();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getExtendParam() {
            return this.extendParam_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getExtendParamBytes() {
            return ByteString.copyFromUtf8(this.extendParam_);
        }

        private void setExtendParam(String value) {
            Objects.requireNonNull(value);
            this.extendParam_ = value;
        }

        private void setExtendParamBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.extendParam_ = byteString.toStringUtf8();
        }

        private void clearExtendParam() {
            this.extendParam_ = getDefaultInstance().getExtendParam();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getText() {
            return this.text_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getTextBytes() {
            return ByteString.copyFromUtf8(this.text_);
        }

        private void setText(String value) {
            Objects.requireNonNull(value);
            this.text_ = value;
        }

        private void setTextBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.text_ = byteString.toStringUtf8();
        }

        private void clearText() {
            this.text_ = getDefaultInstance().getText();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getPkgName() {
            return this.pkgName_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getPkgNameBytes() {
            return ByteString.copyFromUtf8(this.pkgName_);
        }

        private void setPkgName(String value) {
            Objects.requireNonNull(value);
            this.pkgName_ = value;
        }

        private void setPkgNameBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.pkgName_ = byteString.toStringUtf8();
        }

        private void clearPkgName() {
            this.pkgName_ = getDefaultInstance().getPkgName();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getTitle() {
            return this.title_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getTitleBytes() {
            return ByteString.copyFromUtf8(this.title_);
        }

        private void setTitle(String value) {
            Objects.requireNonNull(value);
            this.title_ = value;
        }

        private void setTitleBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.title_ = byteString.toStringUtf8();
        }

        private void clearTitle() {
            this.title_ = getDefaultInstance().getTitle();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getSubTitle() {
            return this.subTitle_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getSubTitleBytes() {
            return ByteString.copyFromUtf8(this.subTitle_);
        }

        private void setSubTitle(String value) {
            Objects.requireNonNull(value);
            this.subTitle_ = value;
        }

        private void setSubTitleBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.subTitle_ = byteString.toStringUtf8();
        }

        private void clearSubTitle() {
            this.subTitle_ = getDefaultInstance().getSubTitle();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getParam() {
            return this.param_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getParamBytes() {
            return ByteString.copyFromUtf8(this.param_);
        }

        private void setParam(String value) {
            Objects.requireNonNull(value);
            this.param_ = value;
        }

        private void setParamBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.param_ = byteString.toStringUtf8();
        }

        private void clearParam() {
            this.param_ = getDefaultInstance().getParam();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public int getVersion() {
            return this.version_;
        }

        private void setVersion(int value) {
            this.version_ = value;
        }

        private void clearVersion() {
            this.version_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getActionV2() {
            return this.actionV2_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getActionV2Bytes() {
            return ByteString.copyFromUtf8(this.actionV2_);
        }

        private void setActionV2(String value) {
            Objects.requireNonNull(value);
            this.actionV2_ = value;
        }

        private void setActionV2Bytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.actionV2_ = byteString.toStringUtf8();
        }

        private void clearActionV2() {
            this.actionV2_ = getDefaultInstance().getActionV2();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public String getLink() {
            return this.link_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestOuterClass.FileSendRequestOrBuilder
        public ByteString getLinkBytes() {
            return ByteString.copyFromUtf8(this.link_);
        }

        private void setLink(String value) {
            Objects.requireNonNull(value);
            this.link_ = value;
        }

        private void setLinkBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.link_ = byteString.toStringUtf8();
        }

        private void clearLink() {
            this.link_ = getDefaultInstance().getLink();
        }

        public static FileSendRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static FileSendRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
        }

        public static FileSendRequest parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static FileSendRequest parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
        }

        public static FileSendRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendRequest parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static FileSendRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static FileSendRequest parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static FileSendRequest parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendRequest fileSendRequest) {
            return DEFAULT_INSTANCE.createBuilder(fileSendRequest);
        }

        public static Parser<FileSendRequest> parser() {
            return (Parser) DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface FileSendRequestOrBuilder extends MessageLiteOrBuilder {
        String getAction();

        ByteString getActionBytes();

        String getActionV2();

        ByteString getActionV2Bytes();

        String getAndroidAction();

        ByteString getAndroidActionBytes();

        @Override
        MessageLite getDefaultInstanceForType();

        String getDeviceName();

        ByteString getDeviceNameBytes();

        String getExtendParam();

        ByteString getExtendParamBytes();

        FileSendRequest.FileInfo getFileInfo(int index);

        int getFileInfoCount();

        List<FileSendRequest.FileInfo> getFileInfoList();

        String getJobId();

        ByteString getJobIdBytes();

        String getLink();

        ByteString getLinkBytes();

        String getParam();

        ByteString getParamBytes();

        String getPkgName();

        ByteString getPkgNameBytes();

        int getRequestId();

        String getSubTitle();

        ByteString getSubTitleBytes();

        String getText();

        ByteString getTextBytes();

        ByteString getThumbnail();

        String getTitle();

        ByteString getTitleBytes();

        int getVersion();

        @Override
        boolean isInitialized();
    }
}
