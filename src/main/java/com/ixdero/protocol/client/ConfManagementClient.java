package com.ixdero.protocol.client;

import com.google.protobuf.AbstractParser;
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

public final class ConfManagementClient {
    public interface ConferenceStoppedOrBuilder extends MessageOrBuilder {
    }

    public static final class ConferenceStopped extends GeneratedMessage implements ConferenceStoppedOrBuilder {
        // Use ConferenceStopped.newBuilder() to construct.
        private ConferenceStopped(final GeneratedMessage.Builder<?> builder) {
            super(builder);

            unknownFields = builder.getUnknownFields();
        }

        private ConferenceStopped(final boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final ConferenceStopped defaultInstance = new ConferenceStopped(true);

        public static ConferenceStopped getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ConferenceStopped getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ConferenceStopped(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    final int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (final InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (final IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return ConfManagementClient.internal_static_client_conf_management_ConferenceStopped_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(ConferenceStopped.class, Builder.class);
        }

        @Override
        public Parser<ConferenceStopped> getParserForType() {
            return PARSER;
        }

        public static Parser<ConferenceStopped> PARSER = new AbstractParser<ConferenceStopped>() {
            @Override
            public ConferenceStopped parsePartialFrom(final com.google.protobuf.CodedInputStream input,
                    final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ConferenceStopped(input, extensionRegistry);
            }
        };

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            final byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(final CodedOutputStream output) throws IOException {
            getSerializedSize();
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(final ConferenceStopped prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(final BuilderParent parent) {
            final Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ConferenceStoppedOrBuilder {
            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return ConfManagementClient.internal_static_client_conf_management_ConferenceStopped_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ConferenceStopped.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(final BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_client_conf_management_ConferenceStopped_descriptor;
            }

            @Override
            public ConferenceStopped getDefaultInstanceForType() {
                return ConferenceStopped.getDefaultInstance();
            }

            @Override
            public ConferenceStopped build() {
                final ConferenceStopped result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ConferenceStopped buildPartial() {
                final ConferenceStopped result = new ConferenceStopped(this);
                onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(final Message other) {
                if (other instanceof ConferenceStopped) {
                    return mergeFrom((ConferenceStopped)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(final ConferenceStopped other) {
                if (other == ConferenceStopped.getDefaultInstance()) {
                    return this;
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(final com.google.protobuf.CodedInputStream input,
                    final com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws IOException {
                ConferenceStopped parsedMessage = null;
                try {
                    parsedMessage = ConferenceStopped.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (final InvalidProtocolBufferException e) {
                    parsedMessage = (ConferenceStopped) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
        }
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;
    static {
        final String[] descriptorData = {
                "\n#client/conf_management_client.proto\u0012\u0016client.conf_mana" +
                "gement\"~\n\021ConferenceStarted\u0012<\n\004type" +
                "\u0018\u0001 \u0001(\u000e2..client.conf_managem" +
                "ent.ConferenceStarted.Type\"+\n\004Type\u0012\u0010\n\f" +
                "PRESENTATION\u0010\u0001\u0012\u0011\n\rCOLLABORATION\u0010\u0002\"\u0013\n\021Con" +
                "ferenceStopped\"%\n\025CurrentConferenceSize\u0012" +
                "\f\n\004size\u0018\u0001 \u0002(\u0005B\u001d\n\033com.ecovate.protocol.client"
        };
        final Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(final Descriptors.FileDescriptor root) {
                descriptor = root;
                internal_static_client_conf_management_ConferenceStarted_descriptor = getDescriptor().getMessageTypes().get(0);
                internal_static_client_conf_management_ConferenceStarted_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                        internal_static_client_conf_management_ConferenceStarted_descriptor, new String[] {"Type"});
                internal_static_client_conf_management_ConferenceStopped_descriptor = getDescriptor().getMessageTypes().get(1);
                internal_static_client_conf_management_ConferenceStopped_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                        internal_static_client_conf_management_ConferenceStopped_descriptor, new String[] {});
                internal_static_client_conf_management_CurrentConferenceSize_descriptor = getDescriptor().getMessageTypes().get(2);
                internal_static_client_conf_management_CurrentConferenceSize_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                        internal_static_client_conf_management_CurrentConferenceSize_descriptor, new String[] {"Size"});
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {}, assigner);
    }

    private static Descriptors.Descriptor internal_static_client_conf_management_ConferenceStarted_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_client_conf_management_ConferenceStarted_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_client_conf_management_ConferenceStopped_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_client_conf_management_ConferenceStopped_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_client_conf_management_CurrentConferenceSize_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_client_conf_management_CurrentConferenceSize_fieldAccessorTable;
}
