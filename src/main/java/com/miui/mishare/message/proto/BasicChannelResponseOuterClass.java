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

public final class BasicChannelResponseOuterClass {
    private BasicChannelResponseOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class BasicChannelResponse extends GeneratedMessageLite<BasicChannelResponse, BasicChannelResponse.Builder> implements BasicChannelResponseOrBuilder {
        public static final int ACTION_FIELD_NUMBER = 2;
        private static final BasicChannelResponse DEFAULT_INSTANCE;
        private static volatile Parser<BasicChannelResponse> PARSER = null;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        public static final int RESULT_FIELD_NUMBER = 3;
        private String action_ = "";
        private int requestId_;
        private int result_;

        public static final class Builder extends GeneratedMessageLite.Builder<BasicChannelResponse, Builder> implements BasicChannelResponseOrBuilder {
            private Builder() {
                super(BasicChannelResponse.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
            public String getAction() {
                return this.instance.getAction();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
            public ByteString getActionBytes() {
                return this.instance.getActionBytes();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
            public int getRequestId() {
                return this.instance.getRequestId();
            }

            @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
            public int getResult() {
                return this.instance.getResult();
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

            public Builder setResult(int value) {
                copyOnWrite();
                this.instance.setResult(value);
                return this;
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

            public Builder clearResult() {
                copyOnWrite();
                this.instance.clearResult();
                return this;
            }
        }

        static {
            BasicChannelResponse basicChannelResponse = new BasicChannelResponse();
            DEFAULT_INSTANCE = basicChannelResponse;
            GeneratedMessageLite.registerDefaultInstance(BasicChannelResponse.class, basicChannelResponse);
        }

        private BasicChannelResponse() {
        }

        public static BasicChannelResponse parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        private void clearAction() {
            this.action_ = getDefaultInstance().getAction();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static BasicChannelResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        public static Builder newBuilder(BasicChannelResponse basicChannelResponse) {
            return DEFAULT_INSTANCE.createBuilder(basicChannelResponse);
        }

        private void clearResult() {
            this.result_ = 0;
        }

        public static BasicChannelResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<BasicChannelResponse> parser() {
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

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void setResult(int value) {
            this.result_ = value;
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
            switch (methodToInvoke) {
                case NEW_MUTABLE_INSTANCE:
                    return new BasicChannelResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002Ȉ\u0003\u000b", new Object[]{"requestId_", "action_", "result_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<BasicChannelResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (BasicChannelResponse.class) {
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

        @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
        public String getAction() {
            return this.action_;
        }

        @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
        public ByteString getActionBytes() {
            return ByteString.copyFromUtf8(this.action_);
        }

        @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        @Override // com.miui.mishare.message.proto.BasicChannelResponseOuterClass.BasicChannelResponseOrBuilder
        public int getResult() {
            return this.result_;
        }

        public static BasicChannelResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static BasicChannelResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BasicChannelResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BasicChannelResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BasicChannelResponse parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static BasicChannelResponse parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
        }

        public static BasicChannelResponse parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static BasicChannelResponse parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
        }

        public static BasicChannelResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BasicChannelResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
    }

    public interface BasicChannelResponseOrBuilder extends MessageLiteOrBuilder {
        String getAction();

        ByteString getActionBytes();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getRequestId();

        int getResult();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }
}
