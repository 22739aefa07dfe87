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

public final class FileSendCompleteOuterClass {
    private FileSendCompleteOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class FileSendComplete extends GeneratedMessageLite<FileSendComplete, FileSendComplete.Builder> implements FileSendCompleteOrBuilder {
        private static final FileSendComplete DEFAULT_INSTANCE = new FileSendComplete();
        public static final int JOBID_FIELD_NUMBER = 2;
        private static volatile Parser PARSER;
        public static final int REQUESTID_FIELD_NUMBER = 1;
        private String jobId_ = "";
        private int requestId_;

        static {
            GeneratedMessageLite.registerDefaultInstance(FileSendComplete.class, DEFAULT_INSTANCE);
        }

        private FileSendComplete() {
        }

        private void clearJobId() {
            this.jobId_ = getDefaultInstance().getJobId();
        }

        private void clearRequestId() {
            this.requestId_ = 0;
        }

        public static FileSendComplete getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(FileSendComplete prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static FileSendComplete parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendComplete parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, registry);
        }

        public static FileSendComplete parseFrom(ByteString bop) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bop);
        }

        public static FileSendComplete parseFrom(ByteString bop, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bop, registry);
        }

        public static FileSendComplete parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static FileSendComplete parseFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static FileSendComplete parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static FileSendComplete parseFrom(InputStream inputStream, ExtensionRegistryLite registry) throws IOException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, registry);
        }

        public static FileSendComplete parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static FileSendComplete parseFrom(ByteBuffer buffer, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static FileSendComplete parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static FileSendComplete parseFrom(byte[] data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static Parser parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private void setJobId(String value) {
            value.getClass();
            this.jobId_ = value;
        }

        private void setJobIdBytes(ByteString bop) {
            AbstractMessageLite.checkByteStringIsUtf8(bop);
            this.jobId_ = bop.toStringUtf8();
        }

        private void setRequestId(int requestId) {
            this.requestId_ = requestId;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FileSendComplete();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    // Field names paired with the encoded schema for the lite runtime
                    Object[] fieldNames = {"requestId_", "jobId_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u000b\u0002\u0208", fieldNames);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    // Lazily created with double-checked locking
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (FileSendComplete.class) {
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
        public String getJobId() {
            return this.jobId_;
        }

        @Override
        public ByteString getJobIdBytes() {
            return ByteString.copyFromUtf8(this.jobId_);
        }

        @Override
        public int getRequestId() {
            return this.requestId_;
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FileSendComplete, Builder> implements FileSendCompleteOrBuilder {
            private Builder() {
                super(FileSendComplete.DEFAULT_INSTANCE);
            }

            public Builder clearJobId() {
                copyOnWrite();
                this.instance.clearJobId();
                return this;
            }

            public Builder clearRequestId() {
                copyOnWrite();
                this.instance.clearRequestId();
                return this;
            }

            @Override
            public String getJobId() {
                return this.instance.getJobId();
            }

            @Override
            public ByteString getJobIdBytes() {
                return this.instance.getJobIdBytes();
            }

            @Override
            public int getRequestId() {
                return this.instance.getRequestId();
            }

            public Builder setJobId(String value) {
                copyOnWrite();
                this.instance.setJobId(value);
                return this;
            }

            public Builder setJobIdBytes(ByteString value) {
                copyOnWrite();
                this.instance.setJobIdBytes(value);
                return this;
            }

            public Builder setRequestId(int value) {
                copyOnWrite();
                this.instance.setRequestId(value);
                return this;
            }
        }
    }

    public interface FileSendCompleteOrBuilder extends MessageLiteOrBuilder {
        @Override
        MessageLite getDefaultInstanceForType();

        String getJobId();

        ByteString getJobIdBytes();

        int getRequestId();

        @Override
        boolean isInitialized();
    }
}
