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

public final class PreCheckMsgRequestOuterClass {
    private PreCheckMsgRequestOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class PreCheckMsgRequest extends GeneratedMessageLite<PreCheckMsgRequest, PreCheckMsgRequest.Builder> implements PreCheckMsgRequestOrBuilder {
        public static final int CONTENT_FIELD_NUMBER = 2;
        private static final PreCheckMsgRequest DEFAULT_INSTANCE;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        private static volatile Parser<PreCheckMsgRequest> PARSER;
        private String content_ = "";
        private int requestId_;

        private PreCheckMsgRequest() {
        }

        @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
        public int getRequestId() {
            return this.requestId_;
        }

        private void setRequestId(int value) {
            this.requestId_ = value;
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
        public String getContent() {
            return this.content_;
        }

        @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
        public ByteString getContentBytes() {
            return ByteString.copyFromUtf8(this.content_);
        }

        private void setContent(String value) {
            value.getClass();
            this.content_ = value;
        }

        private void setContentBytes(ByteString value) {
            AbstractMessageLite.checkByteStringIsUtf8(value);
            this.content_ = value.toStringUtf8();
        }

        private void clearContent() {
            this.content_ = getDefaultInstance().getContent();
        }

        public static PreCheckMsgRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PreCheckMsgRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PreCheckMsgRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PreCheckMsgRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PreCheckMsgRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PreCheckMsgRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PreCheckMsgRequest parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PreCheckMsgRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PreCheckMsgRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PreCheckMsgRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PreCheckMsgRequest parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PreCheckMsgRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<PreCheckMsgRequest, Builder> implements PreCheckMsgRequestOrBuilder {
            private Builder() {
                super(PreCheckMsgRequest.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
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

            @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
            public String getContent() {
                return this.instance.getContent();
            }

            @Override // com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass.PreCheckMsgRequestOrBuilder
            public ByteString getContentBytes() {
                return this.instance.getContentBytes();
            }

            public Builder setContent(String value) {
                copyOnWrite();
                this.instance.setContent(value);
                return this;
            }

            public Builder setContentBytes(ByteString value) {
                copyOnWrite();
                this.instance.setContentBytes(value);
                return this;
            }

            public Builder clearContent() {
                copyOnWrite();
                this.instance.clearContent();
                return this;
            }
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PreCheckMsgRequest();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = {"requestId_", "content_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u000b\u0002\u0208", objects);
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<PreCheckMsgRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (PreCheckMsgRequest.class) {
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
            PreCheckMsgRequest defaultInstance = new PreCheckMsgRequest();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(PreCheckMsgRequest.class, defaultInstance);
        }

        public static PreCheckMsgRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PreCheckMsgRequest> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PreCheckMsgRequest prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }
    }

    public interface PreCheckMsgRequestOrBuilder extends MessageLiteOrBuilder {
        String getContent();

        ByteString getContentBytes();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getRequestId();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }
}
