package com.miui.mishare.message.proto;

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

public final class FileSendProtocolOuterClass {
    private FileSendProtocolOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class FileSendProtocol extends GeneratedMessageLite<FileSendProtocol, FileSendProtocol.Builder> implements FileSendProtocolOrBuilder {
        public static final int BODY_FIELD_NUMBER = 2;
        public static final int TAG_FIELD_NUMBER = 1;
        public static final int VERSION_FIELD_NUMBER = 3;
        private static final FileSendProtocol DEFAULT_INSTANCE;
        private static volatile Parser<FileSendProtocol> PARSER;
        private ByteString body_ = ByteString.EMPTY;
        private int tag_;
        private int version_;

        private FileSendProtocol() {
        }

        @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
        public int getTag() {
            return this.tag_;
        }

        private void setTag(int value) {
            this.tag_ = value;
        }

        private void clearTag() {
            this.tag_ = 0;
        }

        @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
        public ByteString getBody() {
            return this.body_;
        }

        private void setBody(ByteString value) {
            value.getClass();
            this.body_ = value;
        }

        private void clearBody() {
            this.body_ = getDefaultInstance().getBody();
        }

        @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
        public int getVersion() {
            return this.version_;
        }

        private void setVersion(int value) {
            this.version_ = value;
        }

        private void clearVersion() {
            this.version_ = 0;
        }

        public static FileSendProtocol parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendProtocol parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendProtocol parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendProtocol parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendProtocol parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendProtocol parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static FileSendProtocol parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendProtocol parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendProtocol parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendProtocol parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static FileSendProtocol parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendProtocol parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendProtocol, Builder> implements FileSendProtocolOrBuilder {
            private Builder() {
                super(FileSendProtocol.DEFAULT_INSTANCE);
            }

            @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
            public int getTag() {
                return this.instance.getTag();
            }

            public Builder setTag(int value) {
                copyOnWrite();
                this.instance.setTag(value);
                return this;
            }

            public Builder clearTag() {
                copyOnWrite();
                this.instance.clearTag();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
            public ByteString getBody() {
                return this.instance.getBody();
            }

            public Builder setBody(ByteString value) {
                copyOnWrite();
                this.instance.setBody(value);
                return this;
            }

            public Builder clearBody() {
                copyOnWrite();
                this.instance.clearBody();
                return this;
            }

            @Override // com.miui.mishare.message.proto.FileSendProtocolOuterClass.FileSendProtocolOrBuilder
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
        }

        @Override // com.google.protobuf.GeneratedMessageLite
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendProtocol();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = {"tag_", "body_", "version_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002\n\u0003\u000b", objects);
                case NEW_BUILDER:
                    return new Builder();
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<FileSendProtocol> parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendProtocol.class) {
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
            FileSendProtocol defaultInstance = new FileSendProtocol();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(FileSendProtocol.class, defaultInstance);
        }

        public static FileSendProtocol getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<FileSendProtocol> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendProtocol prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }
    }

    public interface FileSendProtocolOrBuilder extends MessageLiteOrBuilder {
        ByteString getBody();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        MessageLite getDefaultInstanceForType();

        int getTag();

        int getVersion();

        @Override // com.google.protobuf.MessageLiteOrBuilder
        boolean isInitialized();
    }
}
