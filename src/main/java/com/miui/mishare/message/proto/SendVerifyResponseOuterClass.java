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

public final class SendVerifyResponseOuterClass {
    private SendVerifyResponseOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistry) {
    }

    public static final class SendVerifyResponse extends GeneratedMessageLite<SendVerifyResponse, SendVerifyResponse.Builder> implements SendVerifyResponseOrBuilder {
        private static final SendVerifyResponse DEFAULT_INSTANCE = new SendVerifyResponse();
        public static final int REJECTREASON_FIELD_NUMBER = 3;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int TASKID_FIELD_NUMBER = 2;
        private static volatile Parser PARSER;
        private int rejectReason_;
        private int requestId_;
        private String taskId_ = "";

        public static final class Builder extends GeneratedMessageLite.Builder<SendVerifyResponse, Builder> implements SendVerifyResponseOrBuilder {
            private Builder() {
                super(SendVerifyResponse.DEFAULT_INSTANCE);
            }

            public Builder clearRejectReason() {
                copyOnWrite();
                this.instance.clearRejectReason();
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

            @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
            public int getRejectReason() {
                return this.instance.getRejectReason();
            }

            @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
            public int getRequestId() {
                return this.instance.getRequestId();
            }

            @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
            public String getTaskId() {
                return this.instance.getTaskId();
            }

            @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
            public ByteString getTaskIdBytes() {
                return this.instance.getTaskIdBytes();
            }

            public Builder setRejectReason(int value) {
                copyOnWrite();
                this.instance.setRejectReason(value);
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

            public Builder setTaskIdBytes(ByteString byteString) {
                copyOnWrite();
                this.instance.setTaskIdBytes(byteString);
                return this;
            }
        }

        static {
            GeneratedMessageLite.registerDefaultInstance(SendVerifyResponse.class, DEFAULT_INSTANCE);
        }

        private SendVerifyResponse() {
        }

        private void clearRejectReason() {
            this.rejectReason_ = 0;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        private void clearTaskId() {
            this.taskId_ = getDefaultInstance().getTaskId();
        }

        public static SendVerifyResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(SendVerifyResponse sendVerifyResponse) {
            return DEFAULT_INSTANCE.createBuilder(sendVerifyResponse);
        }

        public static SendVerifyResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static SendVerifyResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static SendVerifyResponse parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static SendVerifyResponse parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistry);
        }

        public static SendVerifyResponse parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static SendVerifyResponse parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistry);
        }

        public static SendVerifyResponse parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static SendVerifyResponse parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static SendVerifyResponse parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static SendVerifyResponse parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
        }

        public static SendVerifyResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SendVerifyResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setRejectReason(int value) {
            this.rejectReason_ = value;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void setTaskId(String value) {
            value.getClass();
            this.taskId_ = value;
        }

        private void setTaskIdBytes(ByteString byteString) {
            AbstractMessageLite.checkByteStringIsUtf8(byteString);
            this.taskId_ = byteString.toStringUtf8();
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new SendVerifyResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002Ȉ\u0003\u000b", new Object[]{"requestId_", "taskId_", "rejectReason_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (SendVerifyResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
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

        @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
        public int getRejectReason() {
            return this.rejectReason_;
        }

        @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
        public String getTaskId() {
            return this.taskId_;
        }

        @Override // com.miui.mishare.message.proto.SendVerifyResponseOuterClass.SendVerifyResponseOrBuilder
        public ByteString getTaskIdBytes() {
            return ByteString.copyFromUtf8(this.taskId_);
        }
    }

    public interface SendVerifyResponseOrBuilder extends MessageLiteOrBuilder {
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
