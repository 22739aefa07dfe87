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

public final class FileSendRequestRespone {
    private FileSendRequestRespone() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class FileSendRequestResponse extends GeneratedMessageLite<FileSendRequestResponse, FileSendRequestResponse.Builder> implements FileSendRequestResponseOrBuilder {
        public static final int REJECTREASON_FIELD_NUMBER = 3;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int TASKID_FIELD_NUMBER = 2;
        private static final FileSendRequestResponse DEFAULT_INSTANCE;
        private static volatile Parser<FileSendRequestResponse> PARSER;
        private int rejectReason_;
        private int requestId_;
        private String taskId_ = "";

        private FileSendRequestResponse() {
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
        public String getTaskId() {
            return this.taskId_;
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
        public ByteString getTaskIdBytes() {
            return ByteString.copyFromUtf8(this.taskId_);
        }

        private void setTaskId(String value) {
            value.getClass();
            this.taskId_ = value;
        }

        private void setTaskIdBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.taskId_ = value.toStringUtf8();
        }

        private void clearTaskId() {
            this.taskId_ = getDefaultInstance().getTaskId();
        }

        @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
        public int getRejectReason() {
            return this.rejectReason_;
        }

        private void setRejectReason(int value) {
            this.rejectReason_ = value;
        }

        private void clearRejectReason() {
            this.rejectReason_ = 0;
        }

        public static FileSendRequestResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendRequestResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendRequestResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendRequestResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendRequestResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendRequestResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendRequestResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendRequestResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendRequestResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendRequestResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendRequestResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendRequestResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendRequestResponse, Builder> implements FileSendRequestResponseOrBuilder {
            private Builder() {
                super(FileSendRequestResponse.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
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

            @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
            public String getTaskId() {
                return this.instance.getTaskId();
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
            public ByteString getTaskIdBytes() {
                return this.instance.getTaskIdBytes();
            }

            public Builder setTaskId(String value) {
                copyOnWrite();
                this.instance.setTaskId(value);
                return this;
            }

            public Builder setTaskIdBytes(ByteString value) {
                copyOnWrite();
                this.instance.setTaskIdBytes(value);
                return this;
            }

            public Builder clearTaskId() {
                copyOnWrite();
                this.instance.clearTaskId();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendRequestRespone.FileSendRequestResponseOrBuilder
            public int getRejectReason() {
                return this.instance.getRejectReason();
            }

            public Builder setRejectReason(int value) {
                copyOnWrite();
                this.instance.setRejectReason(value);
                return this;
            }

            public Builder clearRejectReason() {
                copyOnWrite();
                this.instance.clearRejectReason();
                return this;
            }
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendRequestResponse();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = {"requestId_", "taskId_", "rejectReason_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002\u0208\u0003\u000b", objects);
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<FileSendRequestResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendRequestResponse.class) {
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
            FileSendRequestResponse defaultInstance = new FileSendRequestResponse();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(FileSendRequestResponse.class, defaultInstance);
        }

        public static FileSendRequestResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<FileSendRequestResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendRequestResponse prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }
    }

    public interface FileSendRequestResponseOrBuilder extends MessageLiteOrBuilder {
        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getRejectReason();

        int getRequestId();

        String getTaskId();

        ByteString getTaskIdBytes();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }
}
