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

public final class BasicChannelRequestOuterClass {
    private BasicChannelRequestOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class BasicChannelRequest extends GeneratedMessageLite<BasicChannelRequest, BasicChannelRequest.Builder> implements BasicChannelRequestOrBuilder {
        public static final int ACTION_FIELD_NUMBER = 2;
        private static final BasicChannelRequest DEFAULT_INSTANCE;
        public static final int ERRORCODE_FIELD_NUMBER = 3;
        private static volatile Parser<BasicChannelRequest> PARSER = null;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        private String action_ = "";
        private int errorCode_;
        private int requestId_;

        public static final class Builder extends GeneratedMessageLite.Builder<BasicChannelRequest, Builder> implements BasicChannelRequestOrBuilder {
            private Builder() {
                super(BasicChannelRequest.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
            public String getAction() {
                return this.instance.getAction();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
            public ByteString getActionBytes() {
                return this.instance.getActionBytes();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
            public int getErrorCode() {
                return this.instance.getErrorCode();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
            public int getRequestId() {
                return this.instance.getRequestId();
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

            public Builder setErrorCode(int value) {
                copyOnWrite();
                this.instance.setErrorCode(value);
                return this;
            }

            public Builder setRequestId(int value) {
                copyOnWrite();
                this.instance.setRequestId(value);
                return this;
            }

            public Builder clearAction() {
                copyOnWrite();
                this.instance.clearAction();
                return this;
            }

            public Builder clearErrorCode() {
                copyOnWrite();
                this.instance.clearErrorCode();
                return this;
            }

            public Builder clearRequestId() {
                copyOnWrite();
                this.instance.clearRequestId();
                return this;
            }
        }

        static {
            BasicChannelRequest basicChannelRequest = new BasicChannelRequest();
            DEFAULT_INSTANCE = basicChannelRequest;
            GeneratedMessageLite.registerDefaultInstance(BasicChannelRequest.class, basicChannelRequest);
        }

        private BasicChannelRequest() {
        }

        public static BasicChannelRequest parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        private void clearAction() {
            this.action_ = getDefaultInstance().getAction();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static BasicChannelRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        private void clearErrorCode() {
            this.errorCode_ = 0;
        }

        public static Builder newBuilder(BasicChannelRequest basicChannelRequest) {
            return DEFAULT_INSTANCE.createBuilder(basicChannelRequest);
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        public static BasicChannelRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<BasicChannelRequest> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setAction(String value) {
            value.getClass();
            this.action_ = value;
        }

        private void setActionBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.action_ = value.toStringUtf8();
        }

        private void setErrorCode(int value) {
            this.errorCode_ = value;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new BasicChannelRequest();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002Ȉ\u0003\u000b", new Object[]{"requestId_", "action_", "errorCode_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<BasicChannelRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (BasicChannelRequest.class) {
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

        @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
        public String getAction() {
            return this.action_;
        }

        @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
        public ByteString getActionBytes() {
            return ByteString.copyFromUtf8(this.action_);
        }

        @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
        public int getErrorCode() {
            return this.errorCode_;
        }

        @Override // com.miui.mishare.message.proto.BasicChannelRequestOuterClass.BasicChannelRequestOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        public static BasicChannelRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static BasicChannelRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BasicChannelRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BasicChannelRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BasicChannelRequest parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static BasicChannelRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static BasicChannelRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static BasicChannelRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
        }

        public static BasicChannelRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BasicChannelRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
    }

    public interface BasicChannelRequestOrBuilder extends MessageLiteOrBuilder {
        String getAction();

        ByteString getActionBytes();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getErrorCode();

        int getRequestId();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }
}
