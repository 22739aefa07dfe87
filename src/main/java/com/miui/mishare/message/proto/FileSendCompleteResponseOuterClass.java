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

public final class FileSendCompleteResponseOuterClass {
    private FileSendCompleteResponseOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class FileSendCompleteResponse extends GeneratedMessageLite<FileSendCompleteResponse, FileSendCompleteResponse.Builder> implements FileSendCompleteResponseOrBuilder {
        public static final int ACTION_FIELD_NUMBER = 3;
        private static final FileSendCompleteResponse DEFAULT_INSTANCE = new FileSendCompleteResponse();
        private static volatile Parser PARSER;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int TASKID_FIELD_NUMBER = 2;
        private String action_ = "";
        private int requestId_;
        private String taskId_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(FileSendCompleteResponse.class, DEFAULT_INSTANCE);
        }

        private FileSendCompleteResponse() {
        }

        private void clearAction() {
            this.action_ = getDefaultInstance().getAction();
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        private void clearTaskId() {
            this.taskId_ = getDefaultInstance().getTaskId();
        }

        public static FileSendCompleteResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendCompleteResponse prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static FileSendCompleteResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendCompleteResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
        }

        public static FileSendCompleteResponse parseFrom(ByteString bop) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bop);
        }

        public static FileSendCompleteResponse parseFrom(ByteString bop, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bop, registry);
        }

        public static FileSendCompleteResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendCompleteResponse parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static FileSendCompleteResponse parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendCompleteResponse parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
        }

        public static FileSendCompleteResponse parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static FileSendCompleteResponse parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static FileSendCompleteResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendCompleteResponse parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setAction(String value) {
            value.getClass();
            this.action_ = value;
        }

        private void setActionBytes(ByteString bop) {
            AbstractMessageLite.checkByteStringIsUtf8(bop);
            this.action_ = bop.toStringUtf8();
        }

        private void setRequestId(int requestId) {
            this.requestId_ = requestId;
        }

        private void setTaskId(String value) {
            value.getClass();
            this.taskId_ = value;
        }

        private void setTaskIdBytes(ByteString bop) {
            AbstractMessageLite.checkByteStringIsUtf8(bop);
            this.taskId_ = bop.toStringUtf8();
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendCompleteResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    // Field names paired with the encoded schema for the lite runtime
                    Object[] fieldNames = {"requestId_", "taskId_", "action_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u000b\u0002\u0208\u0003\u0208", fieldNames);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    // Lazily created with double-checked locking
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendCompleteResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        @Override
        public String getAction() {
            return this.action_;
        }

        @Override
        public ByteString getActionBytes() {
            return ByteString.copyFromUtf8(this.action_);
        }

        @Override
        public int getRequestId() {
            return this.requestId_;
        }

        @Override
        public String getTaskId() {
            return this.taskId_;
        }

        @Override
        public ByteString getTaskIdBytes() {
            return ByteString.copyFromUtf8(this.taskId_);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendCompleteResponse, Builder> implements FileSendCompleteResponseOrBuilder {
            private Builder() {
                super(FileSendCompleteResponse.DEFAULT_INSTANCE);
            }

            public Builder clearAction() {
                copyOnWrite();
                this.instance.clearAction();
                return this;
            }

            public Builder clearRequestId() {
                copyOnWrite();
                this.instance.clearRequestId();
                return this;
            }

            public Builder clearTaskId() {
                copyOnWrite();
                this.instance.clearTaskId();
                return this;
            }

            @Override
            public String getAction() {
                return this.instance.getAction();
            }

            @Override
            public ByteString getActionBytes() {
                return this.instance.getActionBytes();
            }

            @Override
            public int getRequestId() {
                return this.instance.getRequestId();
            }

            @Override
            public String getTaskId() {
                return this.instance.getTaskId();
            }

            @Override
            public ByteString getTaskIdBytes() {
                return this.instance.getTaskIdBytes();
            }

            public Builder setAction(String value) {
                copyOnWrite();
                this.instance.setAction(value);
                return this;
            }

            public Builder setActionBytes(ByteString value) {
                copyOnWrite();
                this.instance.setActionBytes(value);
                return this;
            }

            public Builder setRequestId(int value) {
                copyOnWrite();
                this.instance.setRequestId(value);
                return this;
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
        }
    }

    public interface FileSendCompleteResponseOrBuilder extends MessageLiteOrBuilder {
        String getAction();

        ByteString getActionBytes();

        @Override
        MessageLite getDefaultInstanceForType();

        int getRequestId();

        String getTaskId();

        ByteString getTaskIdBytes();

        @Override
        boolean isInitialized();
    }
}
