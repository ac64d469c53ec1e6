package com.ixdero.protocol.server;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class WhiteboardDisplayServer {

    private static Descriptors.FileDescriptor descriptor;

    private static Descriptors.Descriptor internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_descriptor;

    private static GeneratedMessage.FieldAccessorTable internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_fieldAccessorTable;

    private static Descriptors.Descriptor internal_static_server_whiteboard_display_UnsubscribeToWhiteboardDisplay_descriptor;

    private static GeneratedMessage.FieldAccessorTable internal_static_server_whiteboard_display_UnsubscribeToWhiteboardDisplay_fieldAccessorTable;

    public static final class SubscribeToWhiteboardDisplay extends GeneratedMessage implements WhiteboardDisplayServer.SubscribeToWhiteboardDisplayOrBuilder {

        private int bitField0_;

        public static Parser<WhiteboardDisplayServer.SubscribeToWhiteboardDisplay> PARSER = new AbstractParser<WhiteboardDisplayServer.SubscribeToWhiteboardDisplay>() {

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new WhiteboardDisplayServer.SubscribeToWhiteboardDisplay(input, extensionRegistry);
            }
        };

        private Object senderId_;

        private final UnknownFieldSet unknownFields;

        private static final WhiteboardDisplayServer.SubscribeToWhiteboardDisplay defaultInstance = new WhiteboardDisplayServer.SubscribeToWhiteboardDisplay(true);

        static {
            SubscribeToWhiteboardDisplay.defaultInstance.initFields();
        }

        private SubscribeToWhiteboardDisplay(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private SubscribeToWhiteboardDisplay(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static WhiteboardDisplayServer.SubscribeToWhiteboardDisplay getDefaultInstance() {
            return SubscribeToWhiteboardDisplay.defaultInstance;
        }

        public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay getDefaultInstanceForType() {
            return SubscribeToWhiteboardDisplay.defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private SubscribeToWhiteboardDisplay(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            while(!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch(tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.bitField0_ |= 1;
                                this.senderId_ = input.readBytes();
                                break;
                            default:
                                if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                    throw e;
                }
            }
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_fieldAccessorTable.ensureFieldAccessorsInitialized(WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.class, WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder.class);
        }

        public Parser<WhiteboardDisplayServer.SubscribeToWhiteboardDisplay> getParserForType() {
            return SubscribeToWhiteboardDisplay.PARSER;
        }

        public boolean hasSenderId() {
            return (this.bitField0_ & 1) == 1;
        }

        public ByteString getSenderIdBytes() {
            Object ref = this.senderId_;
            if (ref instanceof String) {
                ref = ByteString.copyFromUtf8((String) ref);
                this.senderId_ = ref;
            } else {
                ref = (ByteString) ref;
            }
            return (ByteString) ref;
        }

        private void initFields() {
            this.senderId_ = "";
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            boolean result = true;
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                result = isInitialized == 1;
            } else if (!this.hasSenderId()) {
                this.memoizedIsInitialized = 0;
                result = false;
            } else {
                this.memoizedIsInitialized = 1;
            }
            return result;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.getSenderIdBytes());
            }
            this.getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size == -1) {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.getSenderIdBytes());
                }
                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
            }
            return size;
        }

        public static WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder newBuilder() {
            return WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder.create();
        }

        public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder newBuilderForType() {
            return this.newBuilder();
        }

        public static WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder newBuilder(WhiteboardDisplayServer.SubscribeToWhiteboardDisplay prototype) {
            return WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.newBuilder().mergeFrom(prototype);
        }

        public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder toBuilder() {
            return newBuilder(this);
        }

        protected WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder builder = new WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder> implements WhiteboardDisplayServer.SubscribeToWhiteboardDisplayOrBuilder {

            private int bitField0_;

            private Object senderId_ = "";

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_fieldAccessorTable.ensureFieldAccessorsInitialized(WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.class, WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean alwaysUseFieldBuilders = WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.alwaysUseFieldBuilders;
            }

            private static WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder create() {
                return new WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder();
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder clone() {
                return WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder.create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_descriptor;
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay getDefaultInstanceForType() {
                return WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.getDefaultInstance();
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay build() {
                WhiteboardDisplayServer.SubscribeToWhiteboardDisplay result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay buildPartial() {
                WhiteboardDisplayServer.SubscribeToWhiteboardDisplay result = new WhiteboardDisplayServer.SubscribeToWhiteboardDisplay(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.senderId_ = this.senderId_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder mergeFrom(Message other) {
                if (other instanceof WhiteboardDisplayServer.SubscribeToWhiteboardDisplay) {
                    return this.mergeFrom((WhiteboardDisplayServer.SubscribeToWhiteboardDisplay) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder mergeFrom(WhiteboardDisplayServer.SubscribeToWhiteboardDisplay other) {
                if (other == WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSenderId()) {
                    this.bitField0_ |= 1;
                    this.senderId_ = other.senderId_;
                    this.onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return this.hasSenderId();
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                WhiteboardDisplayServer.SubscribeToWhiteboardDisplay parsedMessage = null;
                try {
                    parsedMessage = WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (WhiteboardDisplayServer.SubscribeToWhiteboardDisplay) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasSenderId() {
                return (this.bitField0_ & 1) == 1;
            }

            public WhiteboardDisplayServer.SubscribeToWhiteboardDisplay.Builder setSenderId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.senderId_ = value;
                this.onChanged();
                return this;
            }
        }
    }

    public interface SubscribeToWhiteboardDisplayOrBuilder extends MessageOrBuilder {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = { "\n&server/whiteboard_display_server.proto\u0012\u0019server.whiteboard_display\"1\n\u001cSubscribeToWhiteboardDisplay\u0012\u0011\n\tsender_id\u0018\u0001 \u0002(\t\"3\n\u001eUnsubscribeToWhiteboardDisplay\u0012\u0011\n\tsender_id\u0018\u0001 \u0002(\tB\u001d\n\u001bcom.ecovate.protocol.server" };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                WhiteboardDisplayServer.descriptor = root;
                WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_descriptor = WhiteboardDisplayServer.getDescriptor().getMessageTypes().get(0);
                WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(WhiteboardDisplayServer.internal_static_server_whiteboard_display_SubscribeToWhiteboardDisplay_descriptor, new String[] { "SenderId" });
                WhiteboardDisplayServer.internal_static_server_whiteboard_display_UnsubscribeToWhiteboardDisplay_descriptor = WhiteboardDisplayServer.getDescriptor().getMessageTypes().get(1);
                WhiteboardDisplayServer.internal_static_server_whiteboard_display_UnsubscribeToWhiteboardDisplay_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(WhiteboardDisplayServer.internal_static_server_whiteboard_display_UnsubscribeToWhiteboardDisplay_descriptor, new String[] { "SenderId" });
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {}, assigner);
    }
}
