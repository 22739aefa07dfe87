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

public final class FileSendErrorResponseOuterClass {
    private FileSendErrorResponseOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface FileSendErrorResponseOrBuilder extends MessageLiteOrBuilder {
        @Override
        MessageLite getDefaultInstanceForType();

        int getRequestId();

        String getTaskId();

        ByteString getTaskIdBytes();

        @Override
        boolean isInitialized();
    }

    public static final class FileSendErrorResponse extends GeneratedMessageLite<FileSendErrorResponse, FileSendErrorResponse.Builder> implements FileSendErrorResponseOrBuilder {
        private static volatile Parser PARSER = null;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int TASKID_FIELD_NUMBER = 2;
        private static final FileSendErrorResponse DEFAULT_INSTANCE = new FileSendErrorResponse();
        private int requestId_;
        private String taskId_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(FileSendErrorResponse.class, DEFAULT_INSTANCE);
        }

        private FileSendErrorResponse() {
        }

        public static FileSendErrorResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendErrorResponse prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static FileSendErrorResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendErrorResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendErrorResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendErrorResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendErrorResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendErrorResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendErrorResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendErrorResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendErrorResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendErrorResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendErrorResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendErrorResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendErrorResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = {"requestId_", "taskId_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u000b\u0002\u0208", objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendErrorResponse.class) {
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

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendErrorResponse, Builder> implements FileSendErrorResponseOrBuilder {
            private Builder() {
                super(FileSendErrorResponse.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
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

            @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
            public String getTaskId() {
                return this.instance.getTaskId();
            }

            @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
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
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
        public String getTaskId() {
            return this.taskId_;
        }

        @Override // com.miui.mishare.message.proto.FileSendErrorResponseOuterClass.FileSendErrorResponseOrBuilder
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

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
