package com.miui.mishare.message.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class FileSendErrorOuterClass {
    private FileSendErrorOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface FileSendErrorOrBuilder extends MessageLiteOrBuilder {
        @Override
        MessageLite getDefaultInstanceForType();

        int getErrorReason();

        String getId();

        ByteString getIdBytes();

        String getName();

        ByteString getNameBytes();

        int getRequestId();

        String getTaskId();

        ByteString getTaskIdBytes();

        @Override
        boolean isInitialized();
    }

    public static final class FileSendError extends GeneratedMessageLite<FileSendError, FileSendError.Builder> implements FileSendErrorOrBuilder {
        public static final int ERRORREASON_FIELD_NUMBER = 5;
        public static final int ID_FIELD_NUMBER = 4;
        public static final int NAME_FIELD_NUMBER = 3;
        private static volatile Parser PARSER = null;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int TASKID_FIELD_NUMBER = 2;
        private static final FileSendError DEFAULT_INSTANCE = new FileSendError();
        private int errorReason_;
        private int requestId_;
        private String taskId_ = "";
        private String name_ = "";
        private String id_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(FileSendError.class, DEFAULT_INSTANCE);
        }

        private FileSendError() {
        }

        public static FileSendError getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendError prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static FileSendError parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendError parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendError parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendError parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendError parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendError parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendError parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendError parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendError parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendError parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendError parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendError parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendError();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = {"requestId_", "taskId_", "name_", "id_", "errorReason_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0005\0\0\u0001\u0005\u0005\0\0\0\u0001\u000b\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u000b", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendError.class) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendError, Builder> implements FileSendErrorOrBuilder {
            private Builder() {
                super(FileSendError.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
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

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public String getTaskId() {
                return this.instance.getTaskId();
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public ByteString getTaskIdBytes() {
                return this.instance.getTaskIdBytes();
            }

            public Builder setTaskId(String value) {
                copyOnWrite();
                this.instance.setTaskId(value);
                return this;
            }

            public Builder clearTaskId() {
                copyOnWrite();
                this.instance.clearTaskId();
                return this;
            }

            public Builder setTaskIdBytes(ByteString value) {
                copyOnWrite();
                this.instance.setTaskIdBytes(value);
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public String getName() {
                return this.instance.getName();
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public ByteString getNameBytes() {
                return this.instance.getNameBytes();
            }

            public Builder setName(String value) {
                copyOnWrite();
                this.instance.setName(value);
                return this;
            }

            public Builder clearName() {
                copyOnWrite();
                this.instance.clearName();
                return this;
            }

            public Builder setNameBytes(ByteString value) {
                copyOnWrite();
                this.instance.setNameBytes(value);
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public String getId() {
                return this.instance.getId();
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public ByteString getIdBytes() {
                return this.instance.getIdBytes();
            }

            public Builder setId(String value) {
                copyOnWrite();
                this.instance.setId(value);
                return this;
            }

            public Builder clearId() {
                copyOnWrite();
                this.instance.clearId();
                return this;
            }

            public Builder setIdBytes(ByteString value) {
                copyOnWrite();
                this.instance.setIdBytes(value);
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
            public int getErrorReason() {
                return this.instance.getErrorReason();
            }

            public Builder setErrorReason(int value) {
                copyOnWrite();
                this.instance.setErrorReason(value);
                return this;
            }

            public Builder clearErrorReason() {
                copyOnWrite();
                this.instance.clearErrorReason();
                return this;
            }
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public String getTaskId() {
            return this.taskId_;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public ByteString getTaskIdBytes() {
            return ByteString.copyFromUtf8(this.taskId_);
        }

        private void setTaskId(String value) {
            value.getClass();
            this.taskId_ = value;
        }

        private void clearTaskId() {
            this.taskId_ = getDefaultInstance().getTaskId();
        }

        private void setTaskIdBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.taskId_ = value.toStringUtf8();
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public String getName() {
            return this.name_;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public ByteString getNameBytes() {
            return ByteString.copyFromUtf8(this.name_);
        }

        private void setName(String value) {
            value.getClass();
            this.name_ = value;
        }

        private void clearName() {
            this.name_ = getDefaultInstance().getName();
        }

        private void setNameBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.name_ = value.toStringUtf8();
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public String getId() {
            return this.id_;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public ByteString getIdBytes() {
            return ByteString.copyFromUtf8(this.id_);
        }

        private void setId(String value) {
            value.getClass();
            this.id_ = value;
        }

        private void clearId() {
            this.id_ = getDefaultInstance().getId();
        }

        private void setIdBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.id_ = value.toStringUtf8();
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorOuterClass.FileSendErrorOrBuilder
        public int getErrorReason() {
            return this.errorReason_;
        }

        private void setErrorReason(int value) {
            this.errorReason_ = value;
        }

        private void clearErrorReason() {
            this.errorReason_ = 0;
        }

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
