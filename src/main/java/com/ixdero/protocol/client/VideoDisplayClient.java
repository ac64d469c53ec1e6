/*
 * Defines two immutable protocol buffer messages, Play and Pause, with the same wire layout: a
 * video id string, a 64-bit millisecond offset, two repeated lists of Video.VideoFile and a sender
 * id string. A message gets its values in one of two ways: its private constructor reads tags from
 * a CodedInputStream, or its Builder's buildPartial copies the builder's fields and presence bits
 * into a new instance. Presence is kept in an int bit field, and each builder also uses bits of
 * that field to mark lists it owns, so the sender id bit is at a different position in a builder
 * than in a message. The static block at the end of the outer class must run before any reflective
 * use. It builds the file descriptor, with Video's descriptor as a dependency, and fills the
 * descriptor and accessor-table fields that internalGetFieldAccessorTable and getDescriptorForType
 * return.
 */
package com.ixdero.protocol.client;

import com.ixdero.protocol.shared.Video;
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class: its members are the two message types, their OrBuilder interfaces and the static
 * descriptor state that both message types read through internalGetFieldAccessorTable.
 */
public final class VideoDisplayClient {

    /**
     * A Play's field values are set once, either in a constructor or by Builder.buildPartial, and
     * unknown fields read during parsing are kept so that writeTo writes them out again.
     */
    public static final class Play extends
            GeneratedMessage
            implements PlayOrBuilder {
        // Use Play.newBuilder() to construct.
        private Play(GeneratedMessage.Builder<?> builder) {
            // Takes only the unknown fields from the builder; buildPartial assigns every declared
            // field and the presence bits straight after this constructor returns.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; its fields stay null until the static block at the
         * end of Play calls initFields.
         */
        private Play(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared instance with every field at its default and no presence bits;
         * Builder.mergeFrom(Play) skips it by an identity check.
         */
        private static final Play defaultInstance;

        public static Play getDefaultInstance() {
            return defaultInstance;
        }

        public Play getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads tags until tag 0 (end of input) or until parseUnknownField reports an end-group
         * tag. The finally block runs on every exit, including errors, so the lists are frozen and
         * unknown fields are set even on the partial message that is attached to the thrown
         * exception.
         */
        private Play(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Runs first so that any field missing from the input keeps its default ("" or 0 or an
            // empty list) instead of null.
            initFields();
            // Local bits, 0x04 for localVideos_ and 0x08 for remoteVideos_, that record which
            // lists this parse replaced with a fresh ArrayList; the finally block reads them to
            // decide what to wrap.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag is the field number shifted left by three, ORed with the wire type: 10
                    // is field 1 length-delimited (1<<3|2), 16 is field 2 varint (2<<3|0), and 26,
                    // 34 and 42 are fields 3, 4 and 5 length-delimited.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // The position of default in the switch has no effect on matching.
                            // parseUnknownField keeps any unrecognised field in unknownFields, so
                            // writeTo later writes it back.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            bitField0_ |= 0x00000001;
                            // Stored as the raw ByteString; it is decoded to a String only when
                            // getVideoId is first called.
                            videoId_ = input.readBytes();
                            break;
                        }
                        case 16: {
                            bitField0_ |= 0x00000002;
                            // Read as a varint; a negative value takes ten bytes on the wire.
                            offsetInMillis_ = input.readInt64();
                            break;
                        }
                        case 26: {
                            // The first occurrence of field 3 replaces the shared empty list with
                            // a new ArrayList. Each later occurrence appends, so three tag-26
                            // entries give a list of size 3 in wire order.
                            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                                localVideos_ = new ArrayList<Video.VideoFile>();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            localVideos_.add(input.readMessage(Video.VideoFile.PARSER, extensionRegistry));
                            break;
                        }
                        case 34: {
                            // Same lazy list creation as for tag 26, using mutable bit 0x08 for
                            // remoteVideos_.
                            if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                                remoteVideos_ = new ArrayList<Video.VideoFile>();
                                mutable_bitField0_ |= 0x00000008;
                            }
                            remoteVideos_.add(input.readMessage(Video.VideoFile.PARSER, extensionRegistry));
                            break;
                        }
                        case 42: {
                            // The message marks senderId with bit 0x04 because lists carry no
                            // presence bits in a message; the builder marks the same field with
                            // 0x10.
                            bitField0_ |= 0x00000004;
                            senderId_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching this instance lets a caller such as Builder.mergeFrom get back the
                // fields that were read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are wrapped so that the constructor throws only
                // InvalidProtocolBufferException, and the partial message is attached in the same
                // way.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Wraps a list only if this parse created it; a list that was never created is
                // still the immutable empty list from initFields.
                if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                    localVideos_ = Collections.unmodifiableList(localVideos_);
                }
                if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                    remoteVideos_ = Collections.unmodifiableList(remoteVideos_);
                }
                // Unknown fields are built here as well, so a partial message taken from an
                // exception still has a non-null set.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Returns the table built in the outer static block; ensureFieldAccessorsInitialized binds
         * it to Play and Play.Builder on first use, which reflective getters and setters need.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return VideoDisplayClient.internal_static_client_video_display_Play_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Play.class, Play.Builder.class);
        }

        /**
         * parsePartialFrom runs the parsing constructor and does not call isInitialized, so it can
         * return a Play without a video id; AbstractParser's parseFrom methods check that
         * afterwards.
         */
        public static Parser<Play> PARSER =
                new AbstractParser<Play>() {
                    public Play parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Play(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<Play> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits for this message: 0x01 videoId, 0x02 offsetInMillis, 0x04 senderId.
         */
        private int bitField0_;
        /**
         * Holds either a String or a ByteString, and switches between the two as the getters below
         * are called.
         */
        private Object videoId_;

        public boolean hasVideoId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes the bytes and stores the String only when they are valid UTF-8. Invalid bytes
         * therefore stay a ByteString and are written back unchanged, and each call on them
         * decodes again.
         */
        public String getVideoId() {
            Object ref = videoId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    videoId_ = s;
                }
                return s;
            }
        }

        /**
         * Encodes a cached String back to UTF-8 and stores the ByteString in its place, so a later
         * getVideoId decodes again; getSerializedSize and writeTo both go through this method.
         */
        public ByteString
        getVideoIdBytes() {
            Object ref = videoId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                videoId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        private long offsetInMillis_;

        /**
         * Tells an explicit offset of 0 apart from an absent one, since getOffsetInMillis returns
         * 0 in both cases.
         */
        public boolean hasOffsetInMillis() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public long getOffsetInMillis() {
            return offsetInMillis_;
        }

        private List<Video.VideoFile> localVideos_;

        /**
         * Returns the stored list itself. It is the immutable empty list when nothing was set, and
         * an unmodifiable wrapper after a parse that found entries.
         */
        public List<Video.VideoFile> getLocalVideosList() {
            return localVideos_;
        }

        public int getLocalVideosCount() {
            return localVideos_.size();
        }

        /**
         * Throws IndexOutOfBoundsException for an index outside 0 to getLocalVideosCount() minus
         * 1.
         */
        public Video.VideoFile getLocalVideos(int index) {
            return localVideos_.get(index);
        }

        private List<Video.VideoFile> remoteVideos_;

        /**
         * Same as getLocalVideosList, for field 4.
         */
        public List<Video.VideoFile> getRemoteVideosList() {
            return remoteVideos_;
        }

        public int getRemoteVideosCount() {
            return remoteVideos_.size();
        }

        public Video.VideoFile getRemoteVideos(int index) {
            return remoteVideos_.get(index);
        }

        /**
         * Uses the same String or ByteString scheme as videoId_, with presence bit 0x04.
         */
        private Object senderId_;

        public boolean hasSenderId() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * Same caching as getVideoIdBytes: a String is encoded once and replaced by its
         * ByteString.
         */
        public ByteString
        getSenderIdBytes() {
            Object ref = senderId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                senderId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Defaults for every field; the parsing constructor and the default instance both start
         * from these.
         */
        private void initFields() {
            videoId_ = "";
            offsetInMillis_ = 0L;
            localVideos_ = Collections.emptyList();
            remoteVideos_ = Collections.emptyList();
            senderId_ = "";
        }

        /**
         * Tri-state cache: -1 not yet computed, 0 false, 1 true. Caching is valid because a Play's
         * fields do not change after construction.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * A Play is initialized only when videoId is present and every VideoFile in both lists is
         * initialized itself; empty lists pass, and offsetInMillis and senderId are not checked.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasVideoId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getLocalVideosCount(); i++) {
                if (!getLocalVideos(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            for (int i = 0; i < getRemoteVideosCount(); i++) {
                if (!getRemoteVideos(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the fields in number order, 1 to 5, skipping any scalar whose presence bit is
         * clear and writing one entry per list element, then writes the kept unknown fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Computes and caches the sizes before writing; the return value is not used here.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getVideoIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt64(2, offsetInMillis_);
            }
            for (int i = 0; i < localVideos_.size(); i++) {
                output.writeMessage(3, localVideos_.get(i));
            }
            for (int i = 0; i < remoteVideos_.size(); i++) {
                output.writeMessage(4, remoteVideos_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(5, getSenderIdBytes());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Caches the total from getSerializedSize; -1 means it has not been computed yet.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Adds tag plus payload size for each present field, each list element and the unknown
         * fields. For example, an offset of 1000 alone gives 1 tag byte plus a 2-byte varint, 3 in
         * total.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getVideoIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt64Size(2, offsetInMillis_);
            }
            for (int i = 0; i < localVideos_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, localVideos_.get(i));
            }
            for (int i = 0; i < remoteVideos_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(4, remoteVideos_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getSenderIdBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Starts from an empty builder and merges only the fields the prototype has set, plus its
         * unknown fields.
         */
        public static Builder newBuilder(Play prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }


        /**
         * Builder variant tied to a parent builder, so that edits made through it mark the parent
         * as changed.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Builder for Play. Its bitField0_ uses 0x01 for videoId, 0x02 for offsetInMillis and 0x10
         * for senderId, while 0x04 and 0x08 mean the builder owns a private mutable copy of
         * localVideos_ or remoteVideos_.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements PlayOrBuilder {
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return VideoDisplayClient.internal_static_client_video_display_Play_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Play.class, Play.Builder.class);
            }

            // Construct using com.ixdero.protocol.client.VideoDisplayClient.Play.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * alwaysUseFieldBuilders is a library flag; when it is set, both lists are managed by
             * RepeatedFieldBuilder from construction onward.
             */
            private void maybeForceBuilderInitialization() {
                if (Play.alwaysUseFieldBuilders) {
                    getLocalVideosFieldBuilder();
                    getRemoteVideosFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Copies through a built snapshot. buildPartial freezes the list fields, so afterwards
             * both this builder and the clone copy a list before their next change to it.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return VideoDisplayClient.internal_static_client_video_display_Play_descriptor;
            }

            public Play getDefaultInstanceForType() {
                return Play.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when videoId is unset or any nested VideoFile
             * is not initialized; use buildPartial to skip that check.
             */
            public Play build() {
                Play result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies values into a new Play and rebuilds presence bits in the message's layout;
             * the list fields are shared with the result rather than copied.
             */
            public Play buildPartial() {
                Play result = new Play(this);
                // from_ holds the builder's bits and to_ the bits for the message; only presence
                // bits are carried over, since 0x04 and 0x08 are list-ownership flags.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                // The value is copied whether or not the field is present; when unset it is the
                // default "".
                result.videoId_ = videoId_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.offsetInMillis_ = offsetInMillis_;
                if (localVideosBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) == 0x00000004)) {
                        // Freezes the list and clears 0x04, so the builder and the result share
                        // it; ensureLocalVideosIsMutable must then copy it before any later
                        // change, which leaves the built message untouched.
                        localVideos_ = Collections.unmodifiableList(localVideos_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.localVideos_ = localVideos_;
                } else {
                    // With a field builder in use, the list comes from its build call.
                    result.localVideos_ = localVideosBuilder_.build();
                }
                if (remoteVideosBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) == 0x00000008)) {
                        // Same freeze-and-release as for localVideos_, using bit 0x08.
                        remoteVideos_ = Collections.unmodifiableList(remoteVideos_);
                        bitField0_ = (bitField0_ & ~0x00000008);
                    }
                    result.remoteVideos_ = remoteVideos_;
                } else {
                    result.remoteVideos_ = remoteVideosBuilder_.build();
                }
                // Moves senderId from builder bit 0x10 to message bit 0x04. For example, builder
                // bits 0x13 (videoId, offset, senderId) become message bits 0x07.
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.senderId_ = senderId_;
                result.bitField0_ = to_bitField0_;
                // Resets the base builder's change tracking, so the next edit notifies a parent
                // builder again.
                onBuilt();
                return result;
            }

            /**
             * Takes the typed path for a Play; any other message goes to the base class's
             * reflective merge, which rejects messages with a different descriptor.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof Play) {
                    return mergeFrom((Play) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites each scalar that is present in other, appends other's list entries after
             * the existing ones, and merges unknown fields.
             */
            public Builder mergeFrom(Play other) {
                if (other == Play.getDefaultInstance()) return this;
                if (other.hasVideoId()) {
                    bitField0_ |= 0x00000001;
                    // Copies the stored Object as it is, String or ByteString, without converting
                    // it.
                    videoId_ = other.videoId_;
                    onChanged();
                }
                if (other.hasOffsetInMillis()) {
                    // Goes through the setter so that the presence bit and the change notification
                    // happen there.
                    setOffsetInMillis(other.getOffsetInMillis());
                }
                if (localVideosBuilder_ == null) {
                    // If this builder's list is empty it takes other's frozen list without copying
                    // and clears 0x04. Otherwise it makes a private copy and appends, so 2
                    // existing entries plus 3 merged entries give 5.
                    if (!other.localVideos_.isEmpty()) {
                        if (localVideos_.isEmpty()) {
                            localVideos_ = other.localVideos_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureLocalVideosIsMutable();
                            localVideos_.addAll(other.localVideos_);
                        }
                        onChanged();
                    }
                } else {
                    // With a field builder that is still empty, the builder is discarded and
                    // other's list is adopted as above. It is created again only under
                    // alwaysUseFieldBuilders, and otherwise entries are added through the field
                    // builder.
                    if (!other.localVideos_.isEmpty()) {
                        if (localVideosBuilder_.isEmpty()) {
                            localVideosBuilder_.dispose();
                            localVideosBuilder_ = null;
                            localVideos_ = other.localVideos_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            localVideosBuilder_ =
                                    Play.alwaysUseFieldBuilders ?
                                            getLocalVideosFieldBuilder() : null;
                        } else {
                            localVideosBuilder_.addAllMessages(other.localVideos_);
                        }
                    }
                }
                // Same merge as for localVideos_, using bit 0x08 and remoteVideosBuilder_.
                if (remoteVideosBuilder_ == null) {
                    if (!other.remoteVideos_.isEmpty()) {
                        if (remoteVideos_.isEmpty()) {
                            remoteVideos_ = other.remoteVideos_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                        } else {
                            ensureRemoteVideosIsMutable();
                            remoteVideos_.addAll(other.remoteVideos_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.remoteVideos_.isEmpty()) {
                        if (remoteVideosBuilder_.isEmpty()) {
                            remoteVideosBuilder_.dispose();
                            remoteVideosBuilder_ = null;
                            remoteVideos_ = other.remoteVideos_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                            remoteVideosBuilder_ =
                                    Play.alwaysUseFieldBuilders ?
                                            getRemoteVideosFieldBuilder() : null;
                        } else {
                            remoteVideosBuilder_.addAllMessages(other.remoteVideos_);
                        }
                    }
                }
                if (other.hasSenderId()) {
                    // Sets builder bit 0x10 for senderId; buildPartial maps it to 0x04 in the
                    // message.
                    bitField0_ |= 0x00000010;
                    senderId_ = other.senderId_;
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Same rule as Play.isInitialized but without caching, since a builder's fields can
             * still change.
             */
            public final boolean isInitialized() {
                if (!hasVideoId()) {

                    return false;
                }
                for (int i = 0; i < getLocalVideosCount(); i++) {
                    if (!getLocalVideos(i).isInitialized()) {

                        return false;
                    }
                }
                for (int i = 0; i < getRemoteVideosCount(); i++) {
                    if (!getRemoteVideos(i).isInitialized()) {

                        return false;
                    }
                }
                return true;
            }

            /**
             * Parses a whole message and then merges it in. If parsing fails, the partial message
             * from the exception is still merged before the exception is thrown again, so the
             * builder keeps whatever was read.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Play parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Play) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Layout described on the Builder class: presence bits 0x01, 0x02 and 0x10, and
             * list-ownership bits 0x04 and 0x08.
             */
            private int bitField0_;

            private Object videoId_ = "";

            public boolean hasVideoId() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            private long offsetInMillis_;

            /**
             * Marks presence even for 0, so an explicit zero offset is still written by writeTo.
             */
            public Builder setOffsetInMillis(long value) {
                bitField0_ |= 0x00000002;
                offsetInMillis_ = value;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list; it may also hold a list shared with
             * another message until ensureLocalVideosIsMutable copies it.
             */
            private List<Video.VideoFile> localVideos_ =
                    Collections.emptyList();

            /**
             * Copy-on-write: the list is copied into a new ArrayList only when this builder does
             * not own it yet, which is shown by bit 0x04.
             */
            private void ensureLocalVideosIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    localVideos_ = new ArrayList<Video.VideoFile>(localVideos_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Null until getLocalVideosFieldBuilder is first called; from then on it holds the
             * elements and localVideos_ is null.
             */
            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder> localVideosBuilder_;

            /**
             * Reads the count from whichever of the two stores currently holds the elements.
             */
            public int getLocalVideosCount() {
                if (localVideosBuilder_ == null) {
                    return localVideos_.size();
                } else {
                    return localVideosBuilder_.getCount();
                }
            }

            public Video.VideoFile getLocalVideos(int index) {
                if (localVideosBuilder_ == null) {
                    return localVideos_.get(index);
                } else {
                    return localVideosBuilder_.getMessage(index);
                }
            }

            /**
             * Hands the current list to a RepeatedFieldBuilder along with the ownership flag, the
             * parent used for change notifications and whether this builder is clean.
             */
            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>
            getLocalVideosFieldBuilder() {
                if (localVideosBuilder_ == null) {
                    localVideosBuilder_ = new RepeatedFieldBuilder<
                            Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>(
                            localVideos_,
                            ((bitField0_ & 0x00000004) == 0x00000004),
                            getParentForChildren(),
                            isClean());
                    // Cleared so that no code path reads a stale list after the field builder has
                    // taken over the elements.
                    localVideos_ = null;
                }
                return localVideosBuilder_;
            }

            private List<Video.VideoFile> remoteVideos_ =
                    Collections.emptyList();

            /**
             * Copy-on-write for remoteVideos_, keyed on ownership bit 0x08.
             */
            private void ensureRemoteVideosIsMutable() {
                if (!((bitField0_ & 0x00000008) == 0x00000008)) {
                    remoteVideos_ = new ArrayList<Video.VideoFile>(remoteVideos_);
                    bitField0_ |= 0x00000008;
                }
            }

            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder> remoteVideosBuilder_;

            public int getRemoteVideosCount() {
                if (remoteVideosBuilder_ == null) {
                    return remoteVideos_.size();
                } else {
                    return remoteVideosBuilder_.getCount();
                }
            }

            public Video.VideoFile getRemoteVideos(int index) {
                if (remoteVideosBuilder_ == null) {
                    return remoteVideos_.get(index);
                } else {
                    return remoteVideosBuilder_.getMessage(index);
                }
            }

            /**
             * Same handover as getLocalVideosFieldBuilder, for remoteVideos_.
             */
            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>
            getRemoteVideosFieldBuilder() {
                if (remoteVideosBuilder_ == null) {
                    remoteVideosBuilder_ = new RepeatedFieldBuilder<
                            Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>(
                            remoteVideos_,
                            ((bitField0_ & 0x00000008) == 0x00000008),
                            getParentForChildren(),
                            isClean());
                    remoteVideos_ = null;
                }
                return remoteVideosBuilder_;
            }

            /**
             * Uses the same String or ByteString scheme as in Play; only mergeFrom in this builder
             * assigns it.
             */
            private Object senderId_ = "";
        }

        static {
            // Builds the default instance without parsing and then fills its defaults;
            // getDefaultInstance returns this instance.
            defaultInstance = new Play(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Declares no methods of its own; Play and Play.Builder both implement it.
     */
    public interface PlayOrBuilder
            extends MessageOrBuilder {
    }

    /**
     * Same layout and behaviour as Play, with the repeated fields named localChoices and
     * remoteChoices; the notes on Play apply here as well.
     */
    public static final class Pause extends
            GeneratedMessage
            implements PauseOrBuilder {
        // Use Pause.newBuilder() to construct.
        private Pause(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private Pause(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final Pause defaultInstance;

        public static Pause getDefaultInstance() {
            return defaultInstance;
        }

        public Pause getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Same tag loop as Play's parsing constructor: tag 0 or an end-group tag ends it, and the
         * finally block freezes the lists and sets unknown fields on every exit.
         */
        private Pause(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            bitField0_ |= 0x00000001;
                            videoId_ = input.readBytes();
                            break;
                        }
                        case 16: {
                            bitField0_ |= 0x00000002;
                            offsetInMillis_ = input.readInt64();
                            break;
                        }
                        // The first tag 26 creates the ArrayList and marks mutable bit 0x04; later
                        // occurrences append in wire order.
                        case 26: {
                            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                                localChoices_ = new ArrayList<Video.VideoFile>();
                                mutable_bitField0_ |= 0x00000004;
                            }
                            localChoices_.add(input.readMessage(Video.VideoFile.PARSER, extensionRegistry));
                            break;
                        }
                        case 34: {
                            if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                                remoteChoices_ = new ArrayList<Video.VideoFile>();
                                mutable_bitField0_ |= 0x00000008;
                            }
                            remoteChoices_.add(input.readMessage(Video.VideoFile.PARSER, extensionRegistry));
                            break;
                        }
                        case 42: {
                            // As in Play, senderId is marked with message bit 0x04, because the
                            // lists need no presence bits in a message.
                            bitField0_ |= 0x00000004;
                            senderId_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                    localChoices_ = Collections.unmodifiableList(localChoices_);
                }
                if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                    remoteChoices_ = Collections.unmodifiableList(remoteChoices_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return VideoDisplayClient.internal_static_client_video_display_Pause_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Pause.class, Pause.Builder.class);
        }

        /**
         * Returns a partially filled Pause without checking isInitialized; AbstractParser's
         * parseFrom methods add that check.
         */
        public static Parser<Pause> PARSER =
                new AbstractParser<Pause>() {
                    public Pause parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Pause(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<Pause> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits for this message: 0x01 videoId, 0x02 offsetInMillis, 0x04 senderId.
         */
        private int bitField0_;
        private Object videoId_;

        public boolean hasVideoId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Caches the decoded String only when the bytes are valid UTF-8, so invalid bytes are
         * written back unchanged.
         */
        public String getVideoId() {
            Object ref = videoId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    videoId_ = s;
                }
                return s;
            }
        }

        /**
         * Encodes a cached String back to UTF-8 and stores the bytes in its place.
         */
        public ByteString
        getVideoIdBytes() {
            Object ref = videoId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                videoId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        private long offsetInMillis_;

        public boolean hasOffsetInMillis() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public long getOffsetInMillis() {
            return offsetInMillis_;
        }

        private List<Video.VideoFile> localChoices_;

        /**
         * Returns the stored list, which is immutable and empty when nothing was set.
         */
        public List<Video.VideoFile> getLocalChoicesList() {
            return localChoices_;
        }

        public int getLocalChoicesCount() {
            return localChoices_.size();
        }

        public Video.VideoFile getLocalChoices(int index) {
            return localChoices_.get(index);
        }

        private List<Video.VideoFile> remoteChoices_;

        public List<Video.VideoFile> getRemoteChoicesList() {
            return remoteChoices_;
        }

        public int getRemoteChoicesCount() {
            return remoteChoices_.size();
        }

        public Video.VideoFile getRemoteChoices(int index) {
            return remoteChoices_.get(index);
        }

        private Object senderId_;

        public boolean hasSenderId() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public ByteString
        getSenderIdBytes() {
            Object ref = senderId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                senderId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        private void initFields() {
            videoId_ = "";
            offsetInMillis_ = 0L;
            localChoices_ = Collections.emptyList();
            remoteChoices_ = Collections.emptyList();
            senderId_ = "";
        }

        /**
         * Tri-state cache: -1 not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Requires videoId and requires every nested VideoFile to be initialized; offset and
         * senderId may be absent.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasVideoId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getLocalChoicesCount(); i++) {
                if (!getLocalChoices(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            for (int i = 0; i < getRemoteChoicesCount(); i++) {
                if (!getRemoteChoices(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Computes and caches the sizes before writing; the return value is not used.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getVideoIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt64(2, offsetInMillis_);
            }
            for (int i = 0; i < localChoices_.size(); i++) {
                output.writeMessage(3, localChoices_.get(i));
            }
            for (int i = 0; i < remoteChoices_.size(); i++) {
                output.writeMessage(4, remoteChoices_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(5, getSenderIdBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Same summation as Play.getSerializedSize, cached in memoizedSerializedSize after the
         * first call.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getVideoIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt64Size(2, offsetInMillis_);
            }
            for (int i = 0; i < localChoices_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, localChoices_.get(i));
            }
            for (int i = 0; i < remoteChoices_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(4, remoteChoices_.get(i));
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getSenderIdBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(Pause prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }


        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Builder for Pause, with the same bit layout as Play.Builder: 0x04 and 0x08 mark owned
         * lists and 0x10 marks senderId.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements PauseOrBuilder {
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return VideoDisplayClient.internal_static_client_video_display_Pause_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Pause.class, Pause.Builder.class);
            }

            // Construct using com.ixdero.protocol.client.VideoDisplayClient.Pause.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (Pause.alwaysUseFieldBuilders) {
                    getLocalChoicesFieldBuilder();
                    getRemoteChoicesFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Goes through buildPartial, which freezes the lists, so both builders copy before
             * their next change.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return VideoDisplayClient.internal_static_client_video_display_Pause_descriptor;
            }

            public Pause getDefaultInstanceForType() {
                return Pause.getDefaultInstance();
            }

            public Pause build() {
                Pause result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies values into a new Pause and rebuilds presence bits in the message's layout,
             * sharing the frozen lists with the result.
             */
            public Pause buildPartial() {
                Pause result = new Pause(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.videoId_ = videoId_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.offsetInMillis_ = offsetInMillis_;
                if (localChoicesBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) == 0x00000004)) {
                        // Freezes and releases the list, so this builder copies it before changing
                        // it again.
                        localChoices_ = Collections.unmodifiableList(localChoices_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.localChoices_ = localChoices_;
                } else {
                    result.localChoices_ = localChoicesBuilder_.build();
                }
                if (remoteChoicesBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) == 0x00000008)) {
                        remoteChoices_ = Collections.unmodifiableList(remoteChoices_);
                        bitField0_ = (bitField0_ & ~0x00000008);
                    }
                    result.remoteChoices_ = remoteChoices_;
                } else {
                    result.remoteChoices_ = remoteChoicesBuilder_.build();
                }
                // Builder bit 0x10 for senderId becomes bit 0x04 in the message.
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.senderId_ = senderId_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof Pause) {
                    return mergeFrom((Pause) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Scalars present in other overwrite, list entries are appended, and unknown fields
             * are merged.
             */
            public Builder mergeFrom(Pause other) {
                if (other == Pause.getDefaultInstance()) return this;
                if (other.hasVideoId()) {
                    bitField0_ |= 0x00000001;
                    videoId_ = other.videoId_;
                    onChanged();
                }
                if (other.hasOffsetInMillis()) {
                    setOffsetInMillis(other.getOffsetInMillis());
                }
                if (localChoicesBuilder_ == null) {
                    if (!other.localChoices_.isEmpty()) {
                        // An empty list here adopts other's frozen list without copying; otherwise
                        // the list is copied and other's entries are appended.
                        if (localChoices_.isEmpty()) {
                            localChoices_ = other.localChoices_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureLocalChoicesIsMutable();
                            localChoices_.addAll(other.localChoices_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.localChoices_.isEmpty()) {
                        // An empty field builder is discarded and other's list is adopted;
                        // otherwise the entries are added through the field builder.
                        if (localChoicesBuilder_.isEmpty()) {
                            localChoicesBuilder_.dispose();
                            localChoicesBuilder_ = null;
                            localChoices_ = other.localChoices_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            localChoicesBuilder_ =
                                    Pause.alwaysUseFieldBuilders ?
                                            getLocalChoicesFieldBuilder() : null;
                        } else {
                            localChoicesBuilder_.addAllMessages(other.localChoices_);
                        }
                    }
                }
                if (remoteChoicesBuilder_ == null) {
                    if (!other.remoteChoices_.isEmpty()) {
                        if (remoteChoices_.isEmpty()) {
                            remoteChoices_ = other.remoteChoices_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                        } else {
                            ensureRemoteChoicesIsMutable();
                            remoteChoices_.addAll(other.remoteChoices_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.remoteChoices_.isEmpty()) {
                        if (remoteChoicesBuilder_.isEmpty()) {
                            remoteChoicesBuilder_.dispose();
                            remoteChoicesBuilder_ = null;
                            remoteChoices_ = other.remoteChoices_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                            remoteChoicesBuilder_ =
                                    Pause.alwaysUseFieldBuilders ?
                                            getRemoteChoicesFieldBuilder() : null;
                        } else {
                            remoteChoicesBuilder_.addAllMessages(other.remoteChoices_);
                        }
                    }
                }
                if (other.hasSenderId()) {
                    bitField0_ |= 0x00000010;
                    senderId_ = other.senderId_;
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Not cached, since a builder's fields can still change.
             */
            public final boolean isInitialized() {
                if (!hasVideoId()) {

                    return false;
                }
                for (int i = 0; i < getLocalChoicesCount(); i++) {
                    if (!getLocalChoices(i).isInitialized()) {

                        return false;
                    }
                }
                for (int i = 0; i < getRemoteChoicesCount(); i++) {
                    if (!getRemoteChoices(i).isInitialized()) {

                        return false;
                    }
                }
                return true;
            }

            /**
             * Merges the partial message even when parsing fails, and then throws the exception
             * again.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Pause parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Pause) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            private Object videoId_ = "";

            public boolean hasVideoId() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            private long offsetInMillis_;

            /**
             * Marks presence even for 0, so the value is written by writeTo.
             */
            public Builder setOffsetInMillis(long value) {
                bitField0_ |= 0x00000002;
                offsetInMillis_ = value;
                onChanged();
                return this;
            }

            private List<Video.VideoFile> localChoices_ =
                    Collections.emptyList();

            /**
             * Copies localChoices_ only if this builder does not own it yet, which is shown by bit
             * 0x04.
             */
            private void ensureLocalChoicesIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    localChoices_ = new ArrayList<Video.VideoFile>(localChoices_);
                    bitField0_ |= 0x00000004;
                }
            }

            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder> localChoicesBuilder_;

            public int getLocalChoicesCount() {
                if (localChoicesBuilder_ == null) {
                    return localChoices_.size();
                } else {
                    return localChoicesBuilder_.getCount();
                }
            }

            public Video.VideoFile getLocalChoices(int index) {
                if (localChoicesBuilder_ == null) {
                    return localChoices_.get(index);
                } else {
                    return localChoicesBuilder_.getMessage(index);
                }
            }

            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>
            getLocalChoicesFieldBuilder() {
                // After the handover, localChoices_ is set to null and every access goes through
                // the field builder.
                if (localChoicesBuilder_ == null) {
                    localChoicesBuilder_ = new RepeatedFieldBuilder<
                            Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>(
                            localChoices_,
                            ((bitField0_ & 0x00000004) == 0x00000004),
                            getParentForChildren(),
                            isClean());
                    localChoices_ = null;
                }
                return localChoicesBuilder_;
            }

            private List<Video.VideoFile> remoteChoices_ =
                    Collections.emptyList();

            private void ensureRemoteChoicesIsMutable() {
                if (!((bitField0_ & 0x00000008) == 0x00000008)) {
                    remoteChoices_ = new ArrayList<Video.VideoFile>(remoteChoices_);
                    bitField0_ |= 0x00000008;
                }
            }

            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder> remoteChoicesBuilder_;

            public int getRemoteChoicesCount() {
                if (remoteChoicesBuilder_ == null) {
                    return remoteChoices_.size();
                } else {
                    return remoteChoicesBuilder_.getCount();
                }
            }

            public Video.VideoFile getRemoteChoices(int index) {
                if (remoteChoicesBuilder_ == null) {
                    return remoteChoices_.get(index);
                } else {
                    return remoteChoicesBuilder_.getMessage(index);
                }
            }

            private RepeatedFieldBuilder<
                    Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>
            getRemoteChoicesFieldBuilder() {
                // Same handover for remoteChoices_, with ownership bit 0x08.
                if (remoteChoicesBuilder_ == null) {
                    remoteChoicesBuilder_ = new RepeatedFieldBuilder<
                            Video.VideoFile, Video.VideoFile.Builder, Video.VideoFileOrBuilder>(
                            remoteChoices_,
                            ((bitField0_ & 0x00000008) == 0x00000008),
                            getParentForChildren(),
                            isClean());
                    remoteChoices_ = null;
                }
                return remoteChoicesBuilder_;
            }

            private Object senderId_ = "";
        }

        static {
            // Builds Pause's default instance and fills its defaults.
            defaultInstance = new Pause(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Declares no methods of its own; Pause and Pause.Builder both implement it.
     */
    public interface PauseOrBuilder
            extends MessageOrBuilder {
    }

    /**
     * These four fields stay null until the assigner in the static block below sets them; every
     * accessor table and descriptor getter above reads them.
     */
    private static Descriptors.Descriptor
            internal_static_client_video_display_Play_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_client_video_display_Play_fieldAccessorTable;
    private static Descriptors.Descriptor
            internal_static_client_video_display_Pause_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_client_video_display_Pause_fieldAccessorTable;

    /**
     * Returns the file descriptor, which is set when the outer class's static initializer runs.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor, kept as string pieces that are joined into one literal.
        String[] descriptorData = {
                "\n!client/video_display_client.proto\022\024cli" +
                        "ent.video_display\032\022shared/video.proto\"\244\001\n" +
                        "\004Play\022\020\n\010video_id\030\001 \002(\t\022\030\n\020offset_in_milli" +
                        "s\030\002 \001(\003\022-\n\014local_videos\030\003 \003(\0132\027.shared.v" +
                        "ideo.VideoFile\022.\n\rremote_videos\030\004 \003(\0132\027." +
                        "shared.video.VideoFile\022\021\n\tsender_id\030\005 \001(" +
                        "\t\"\247\001\n\005Pause\022\020\n\010video_id\030\001 \002(\t\022\030\n\020offset_i" +
                        "n_millis\030\002 \001(\003\022.\n\rlocal_choices\030\003 \003(\0132\027." +
                        "shared.video.VideoFile\022/\n\016remote_choices" +
                        "\030\004 \003(\0132\027.shared.video.VideoFile\022\021\n\tsender" +
                        "_id\030\005 \001(\tB\034\n\032com.ixdero.protocol.client"
        };
        // internalBuildGeneratedFileFrom calls this callback once the root descriptor is built.
        // Message index 0 is Play and 1 is Pause, following their order in the serialized data.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        internal_static_client_video_display_Play_descriptor =
                                getDescriptor().getMessageTypes().get(0);
                        // The camel-case names are listed in field-number order; the accessor
                        // table uses each name to find the matching accessor methods by
                        // reflection.
                        internal_static_client_video_display_Play_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_client_video_display_Play_descriptor,
                                new String[]{"VideoId", "OffsetInMillis", "LocalVideos", "RemoteVideos", "SenderId",});
                        internal_static_client_video_display_Pause_descriptor =
                                getDescriptor().getMessageTypes().get(1);
                        internal_static_client_video_display_Pause_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_client_video_display_Pause_descriptor,
                                new String[]{"VideoId", "OffsetInMillis", "LocalChoices", "RemoteChoices", "SenderId",});
                        // Returning null means there are no extensions to register for this file.
                        return null;
                    }
                };
        // Passing Video.getDescriptor() as the dependency makes Video's descriptor initialize
        // first, so references to VideoFile in this file can resolve.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                                Video.getDescriptor(),
                        }, assigner);
    }
}
