/*
 * Defines the Java form of a protocol buffer message that carries one required string field,
 * sender_id, along with the static descriptor state that the message's reflection support depends
 * on. Incoming bytes go through PARSER into a private stream constructor, which fills the field
 * and a presence bit. Builder collects a value and turns it into an immutable message with build
 * or buildPartial. The static block at the end must run first, because it assigns the descriptor
 * and the field accessor tables that internalGetFieldAccessorTable and getDescriptorForType
 * return.
 */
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
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Holds the message class together with the static descriptor and accessor tables for four message
 * types. Only one of those types has a class here.
 */
public final class ChatServer {

	/**
	 * Protobuf type {@code server.chat.SubscribeToChat}
	 */
	public static final class SubscribeToChat extends GeneratedMessage
		implements SubscribeToChatOrBuilder {

		// Use SubscribeToChat.newBuilder() to construct.
		private SubscribeToChat(GeneratedMessage.Builder<?> builder) {
			// Takes the builder's unknown fields, so fields outside the schema survive a build and
			// are written back out by writeTo.
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}
		
		/**
		 * The boolean is ignored; this constructor only creates defaultInstance, and it leaves
		 * senderId_ unset until initFields runs in the static block below.
		 */
		private SubscribeToChat(boolean noInit) {
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		/**
		 * The field initializer runs before the static block that follows it, so defaultInstance
		 * already exists when initFields is called on it.
		 */
		private static final SubscribeToChat defaultInstance = new SubscribeToChat(true);

		static {
			defaultInstance.initFields();
		}
		
		public static SubscribeToChat getDefaultInstance() {
			return defaultInstance;
		}

		public SubscribeToChat getDefaultInstanceForType() {
			return defaultInstance;
		}

		private final UnknownFieldSet unknownFields;
		
		@Override public final UnknownFieldSet getUnknownFields() {				
			return this.unknownFields;
		}

		/**
		 * Reads tags until tag 0 marks the end of input, or until parseUnknownField returns false,
		 * which ends a group. Tags it does not recognise are kept in the unknown-field set rather
		 * than dropped.
		 */
		private SubscribeToChat(CodedInputStream input,
							   ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
			// Sets senderId_ to "" first, so a message with no field 1 still returns an empty
			// value and not null.
			initFields();
			UnknownFieldSet.Builder unknownFields =
				UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					// The order of the case labels does not affect matching; default is taken only
					// for tags other than 0 and 10.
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
						// Tag 10 is (field 1 << 3) | wire type 2 (length-delimited). The raw bytes
						// are stored, and the presence bit records that the field was seen.
						case 10: {
							this.bitField0_ |= 0x00000001;
							this.senderId_ = input.readBytes();
							break;
						}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// Attaches the partly read message to the exception, so Builder.mergeFrom can
				// still merge what was parsed.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw new InvalidProtocolBufferException(
					e.getMessage()).setUnfinishedMessage(this);
			} finally {
				// Runs even when parsing fails, so the unfinished message attached to the
				// exception has its unknown fields assigned.
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}

		@Override
		protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			// The table comes from the static block; ensureFieldAccessorsInitialized binds the
			// reflective accessors on first use.
			return internal_static_server_chat_SubscribeToChat_fieldAccessorTable
				.ensureFieldAccessorsInitialized(SubscribeToChat.class, Builder.class);
		}

		/**
		 * parsePartialFrom does not check the required field. The parseFrom entry points of
		 * AbstractParser call it and then reject results whose isInitialized is false.
		 */
		public static Parser<SubscribeToChat> PARSER =
			new AbstractParser<SubscribeToChat>() {

			public SubscribeToChat parsePartialFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
				return new SubscribeToChat(input, extensionRegistry);
			}
		};

		@Override
		public Parser<SubscribeToChat> getParserForType() {
			return PARSER;
		}

		/**
		 * Bit 0x1 is the only record of whether sender_id was set, since an empty value looks the
		 * same as an unset one.
		 */
		private int bitField0_;

		/**
		 * Holds either a String, from a builder, or a ByteString, from parsing.
		 */
		private Object senderId_;
		
		/**
		 * <code>required string sender_id = 1;</code>
		 */
		public boolean hasSenderId() {
			return ((bitField0_ & 0x00000001) == 0x00000001);
		}
		
		/**
		 * <code>required string sender_id = 1;</code>
		 */
		public ByteString getSenderIdBytes() {
			// Encodes a String as UTF-8 once and stores the ByteString back in senderId_, so later
			// calls and writeTo reuse the same bytes; "abc" becomes 3 bytes.
			Object ref = senderId_;
			if (ref instanceof String) {
				ByteString b = 
					ByteString.copyFromUtf8((String) ref);
				ref = b;
				senderId_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		
		private void initFields() {
			this.senderId_ = "";
		}

		/**
		 * -1 means not yet computed, 0 means false and 1 means true; the message is immutable, so
		 * the cached answer stays valid.
		 */
		private byte memoizedIsInitialized = -1;

		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized != -1) {
				return isInitialized == 1;
			}

			// sender_id is required, so a message without the presence bit is incomplete, even
			// though senderId_ holds "".
			if (!hasSenderId()) {
				memoizedIsInitialized = 0;
				return false;
			}
			memoizedIsInitialized = 1;
			return true;
		}

		public void writeTo(CodedOutputStream output)
			throws IOException {
			// Called only to fill memoizedSerializedSize before writing; the return value is not
			// used.
			getSerializedSize();
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				output.writeBytes(1, getSenderIdBytes());
			}
		
			getUnknownFields().writeTo(output);
		}

		private int memoizedSerializedSize = -1;

		/**
		 * Example: sender_id "abc" costs 1 tag byte + 1 length byte + 3 data bytes = 5, plus the
		 * size of any unknown fields. The result is cached after the first call.
		 */
		public int getSerializedSize() {
			int size = memoizedSerializedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				size += CodedOutputStream
					.computeBytesSize(1, getSenderIdBytes());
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
		 * Starts from an empty builder and copies the prototype's set field and unknown fields
		 * through mergeFrom.
		 */
		public static Builder newBuilder(SubscribeToChat prototype) {
			return newBuilder().mergeFrom(prototype);
		}
		
		public Builder toBuilder() {
			return newBuilder(this);
		}

		/**
		 * Used when this message is edited inside a parent builder; onChanged calls then reach
		 * that parent.
		 */
		@Override
		protected Builder newBuilderForType(
				GeneratedMessage.BuilderParent parent) {
			Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * Protobuf type {@code server.chat.SubscribeToChat}
		 */
		public static final class Builder extends GeneratedMessage.Builder<Builder>
			implements SubscribeToChatOrBuilder {

			@Override
			protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return internal_static_server_chat_SubscribeToChat_fieldAccessorTable
					.ensureFieldAccessorsInitialized(SubscribeToChat.class, Builder.class);
			}

			// Construct using com.ixdero.protocol.server.ChatServer.SubscribeToChat.newBuilder()
			private Builder() {
				maybeForceBuilderInitialization();
			}

			private Builder(BuilderParent parent) {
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

			/**
			 * Copies through buildPartial, so a builder that is still missing sender_id can be
			 * cloned without an exception.
			 */
			public Builder clone() {
				return create().mergeFrom(buildPartial());
			}

			public Descriptors.Descriptor
				getDescriptorForType() {
				return internal_static_server_chat_SubscribeToChat_descriptor;
			}

			public SubscribeToChat getDefaultInstanceForType() {
				return SubscribeToChat.getDefaultInstance();
			}

			/**
			 * Throws UninitializedMessageException when sender_id was never set.
			 */
			public SubscribeToChat build() {
				SubscribeToChat result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			/**
			 * Copies the presence bit and the value reference into a new message; String and
			 * ByteString are immutable, so later builder changes do not reach the result.
			 */
			public SubscribeToChat buildPartial() {
				SubscribeToChat result = 
					new SubscribeToChat(this);
				int from_bitField0_ = bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				result.senderId_ = senderId_;
				result.bitField0_ = to_bitField0_;
				onBuilt();
				return result;
			}

			public Builder mergeFrom(Message other) {
				if (other instanceof SubscribeToChat) {
					return mergeFrom((SubscribeToChat) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(SubscribeToChat other) {
				// Merging the default instance adds nothing, because it has no field set and no
				// unknown fields.
				if (other == SubscribeToChat.getDefaultInstance()) return this;
				// An unset field in other leaves this builder's value as it is; a set one replaces
				// it.
				if (other.hasSenderId()) {
					bitField0_ |= 0x00000001;
					senderId_ = other.senderId_;
					onChanged();					
				}
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			public final boolean isInitialized() {
				if (!hasSenderId()) {
					return false;
				}
				return true;
			}

			/**
			 * Whatever was parsed is merged in the finally block even when parsing throws, and the
			 * exception is then rethrown. The null check covers an exception that carries no
			 * unfinished message.
			 */
			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
				throws IOException {
				SubscribeToChat parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					parsedMessage = (SubscribeToChat) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}
			
			private int bitField0_;

			/**
			 * Starts as "" with the presence bit clear, so hasSenderId is false until setSenderId
			 * or a merge sets it.
			 */
			private Object senderId_ = "";
			
			/**
			 * <code>required string sender_id = 1;</code>
			 */
			public boolean hasSenderId() {
				return ((bitField0_ & 0x00000001) == 0x00000001);
			}
			
			/**
			 * <code>required string sender_id = 1;</code>
			 */
			public Builder setSenderId(String value) {
				// Null is rejected, but an empty string is accepted and still marks the field as
				// present.
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000001;
				senderId_ = value;
				onChanged();
				return this;
			}
			
		}
	}

	public interface SubscribeToChatOrBuilder
		extends com.google.protobuf.MessageOrBuilder {		
	}

	private static Descriptors.Descriptor
		internal_static_server_chat_SubscribeToChat_descriptor;
	private static
	GeneratedMessage.FieldAccessorTable
		internal_static_server_chat_SubscribeToChat_fieldAccessorTable;
	private static Descriptors.Descriptor
		internal_static_server_chat_UnsubscribeToChat_descriptor;
	private static
	GeneratedMessage.FieldAccessorTable
		internal_static_server_chat_UnsubscribeToChat_fieldAccessorTable;
	private static Descriptors.Descriptor
		internal_static_server_chat_ChatMessageWrapper_descriptor;
	private static
	GeneratedMessage.FieldAccessorTable
		internal_static_server_chat_ChatMessageWrapper_fieldAccessorTable;
	private static Descriptors.Descriptor
		internal_static_server_chat_Chatter_descriptor;
	private static
	GeneratedMessage.FieldAccessorTable
		internal_static_server_chat_Chatter_fieldAccessorTable;

	public static Descriptors.FileDescriptor
		getDescriptor() {
		return descriptor;
	}
	
	private static Descriptors.FileDescriptor descriptor;
	static {
		// Serialized descriptor for the whole schema file. It is decoded by
		// internalBuildGeneratedFileFrom below.
		String[] descriptorData = {
			"\n\030server/chat_server.proto\022\013server.chat\032" +
				"\021shared/chat.proto\"$\n\017SubscribeToChat\022\021" +
				"\n\tsender_id\030\001 \002(\t\"&\n\021UnsubscribeToChat" +
				"\022\021\n\tsender_id\030\001 \002(\t\"\370\001\n\022ChatMessageWrap" +
				"per\022.\n\014chat_message\030\001 \001(\0132\030.shared.chat" +
				".ChatMessage\022+\n\rsenderChatter\030\002 \001(\0132\024.s" +
				"erver.chat.Chatter\022/\n\021recipientChatters" +
				"\030\003 \003(\0132\024.server.chat.Chatter\022\024\n\ftimeRec" +
				"eived\030\004 \001(\003\022\"\n\024includeInChatHistory\030\005 \001(" +
				"\010:\004true\022\032\n\022chatHistoryRequest\030\006 \001(\010\"\357\001\n\007" +
				"Chatter\022\013\n\003uid\030\001 \002(\005\022\014\n\004name\030\002 \002(\t\0220\n\tus" +
				"er_type\030\003 \002(\0162\035.server.chat.Chatter.User" +
				"Type\0220\n\tuser_role\030\004 \002(\0162\035.server.chat.Ch" +
				"atter.UserRole\",\n\010UserType\022\t\n\005OWNER\020\000\022\t" +
				"\n\005GUEST\020\001\022\n\n\006ZOMBIE\020\002\"7\n\010UserRole\022\r\n\tPR" +
				"ESENTER\020\000\022\017\n\013PARTICIPANT\020\001\022\013\n\007UNKNOWN\020\002" +
				"B\034\n\032com.ixdero.protocol.server"
		};
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {				
			public ExtensionRegistry assignDescriptors( Descriptors.FileDescriptor root) {
				descriptor = root;
				// Indexes 0 to 3 follow the order of message types in the file descriptor. The
				// name arrays list each type's fields in that order, for reflective access.
				internal_static_server_chat_SubscribeToChat_descriptor =
					getDescriptor().getMessageTypes().get(0);
				internal_static_server_chat_SubscribeToChat_fieldAccessorTable = new
					GeneratedMessage.FieldAccessorTable(
					internal_static_server_chat_SubscribeToChat_descriptor,
					new String[] { "SenderId", });
				internal_static_server_chat_UnsubscribeToChat_descriptor =
					getDescriptor().getMessageTypes().get(1);
				internal_static_server_chat_UnsubscribeToChat_fieldAccessorTable = new
					GeneratedMessage.FieldAccessorTable(
					internal_static_server_chat_UnsubscribeToChat_descriptor,
					new String[] { "SenderId", });
				internal_static_server_chat_ChatMessageWrapper_descriptor =
					getDescriptor().getMessageTypes().get(2);
				internal_static_server_chat_ChatMessageWrapper_fieldAccessorTable = new
					GeneratedMessage.FieldAccessorTable(
					internal_static_server_chat_ChatMessageWrapper_descriptor,
					new String[] { "ChatMessage", "SenderChatter", "RecipientChatters", "TimeReceived", "IncludeInChatHistory", "ChatHistoryRequest", });
				internal_static_server_chat_Chatter_descriptor =
					getDescriptor().getMessageTypes().get(3);
				internal_static_server_chat_Chatter_fieldAccessorTable = new
					GeneratedMessage.FieldAccessorTable(
					internal_static_server_chat_Chatter_descriptor,
					new String[] { "Uid", "Name", "UserType", "UserRole", });
				// Returning null means no extensions need registering for this file.
				return null;
			}
		};
		// The descriptor of the shared chat schema is passed as a dependency, so types referenced
		// from it can resolve while this descriptor is built.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
			new Descriptors.FileDescriptor[] {
				com.ixdero.protocol.shared.Chat.getDescriptor(),
			},
			assigner);
	}
}
