package com.ixdero.protocol.client;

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

public final class SlideDisplayClient {
	private static Descriptors.Descriptor internal_static_client_slide_display_AddImageToSlidesetException_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_ImageAddedToSlideset_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_PollAddedToSlideset_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_PrefetchSlide_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SharedIndexSet_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_ShowSlide_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetAdded_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetAllSlidesDeleted_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetContent_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetConversionStarted_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetDeleted_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetSlidesDeletedByUUID_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetThumbResource_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_SlidesetVideo_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_Slideset_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_Slidesets_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_TooManySlidesForSlidesetException_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_UserPolls_descriptor;
	private static Descriptors.Descriptor internal_static_client_slide_display_UserVideos_descriptor;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_AddImageToSlidesetException_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_ImageAddedToSlideset_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_PollAddedToSlideset_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_PrefetchSlide_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SharedIndexSet_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_ShowSlide_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetAdded_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetAllSlidesDeleted_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetContent_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetConversionStarted_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetDeleted_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetSlidesDeletedByUUID_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetThumbResource_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_SlidesetVideo_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_Slideset_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_Slidesets_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_TooManySlidesForSlidesetException_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_UserPolls_fieldAccessorTable;
	private static GeneratedMessage.FieldAccessorTable internal_static_client_slide_display_UserVideos_fieldAccessorTable;

	static {
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				descriptor = root;
				internal_static_client_slide_display_ShowSlide_descriptor = getDescriptor().getMessageTypes().get(0);
				internal_static_client_slide_display_ShowSlide_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_ShowSlide_descriptor, new String[]{"SlideId", "UrlPrefix"});
				internal_static_client_slide_display_PrefetchSlide_descriptor = getDescriptor().getMessageTypes().get(1);
				internal_static_client_slide_display_PrefetchSlide_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_PrefetchSlide_descriptor, new String[]{"SlideId", "UrlPrefix"});
				internal_static_client_slide_display_Slideset_descriptor = getDescriptor().getMessageTypes().get(2);
				internal_static_client_slide_display_Slideset_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_Slideset_descriptor, new String[]{"UserId", "SlidesetId", "SlidesetName"});
				internal_static_client_slide_display_SlidesetAdded_descriptor = getDescriptor().getMessageTypes().get(3);
				internal_static_client_slide_display_SlidesetAdded_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetAdded_descriptor, new String[]{"UserId", "SlidesetId", "SlidesetName"});
				internal_static_client_slide_display_SlidesetDeleted_descriptor = getDescriptor().getMessageTypes().get(4);
				internal_static_client_slide_display_SlidesetDeleted_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetDeleted_descriptor, new String[]{"UserId", "SlidesetId"});
				internal_static_client_slide_display_Slidesets_descriptor = getDescriptor().getMessageTypes().get(5);
				internal_static_client_slide_display_Slidesets_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_Slidesets_descriptor, new String[]{"UserId", "Slideset"});
				internal_static_client_slide_display_SlidesetContent_descriptor = getDescriptor().getMessageTypes().get(6);
				internal_static_client_slide_display_SlidesetContent_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetContent_descriptor, new String[]{"UserId", "SlidesetId", "SharedIndex", "SlideUuid", "ThumbUuid"});
				internal_static_client_slide_display_UserPolls_descriptor = getDescriptor().getMessageTypes().get(7);
				internal_static_client_slide_display_UserPolls_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_UserPolls_descriptor, new String[]{"UserId", "SlideUuid", "TemplateId", "ClosedTemplateId"});
				internal_static_client_slide_display_SlidesetVideo_descriptor = getDescriptor().getMessageTypes().get(8);
				internal_static_client_slide_display_SlidesetVideo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetVideo_descriptor, new String[]{"UserId", "SlidesetId", "Mp4VideoUuid"});
				internal_static_client_slide_display_SlidesetConversionStarted_descriptor = getDescriptor().getMessageTypes().get(9);
				internal_static_client_slide_display_SlidesetConversionStarted_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetConversionStarted_descriptor, new String[]{"UserId", "SlidesetId"});
				internal_static_client_slide_display_SlidesetThumbResource_descriptor = getDescriptor().getMessageTypes().get(10);
				internal_static_client_slide_display_SlidesetThumbResource_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetThumbResource_descriptor, new String[]{"UserId", "SlidesetId", "ResourceType", "ResourceName", "ResourceFingerprint", "Index"});
				internal_static_client_slide_display_SlidesetSlidesDeletedByUUID_descriptor = getDescriptor().getMessageTypes().get(11);
				internal_static_client_slide_display_SlidesetSlidesDeletedByUUID_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetSlidesDeletedByUUID_descriptor, new String[]{"UserId", "SlidesetId", "SlideUuid", "ThumbUuid"});
				internal_static_client_slide_display_SlidesetAllSlidesDeleted_descriptor = getDescriptor().getMessageTypes().get(12);
				internal_static_client_slide_display_SlidesetAllSlidesDeleted_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SlidesetAllSlidesDeleted_descriptor, new String[]{"UserId", "SlidesetId"});
				internal_static_client_slide_display_PollAddedToSlideset_descriptor = getDescriptor().getMessageTypes().get(13);
				internal_static_client_slide_display_PollAddedToSlideset_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_PollAddedToSlideset_descriptor, new String[]{"UserId", "SlidesetId", "SlideUuid", "TemplateId"});
				internal_static_client_slide_display_SharedIndexSet_descriptor = getDescriptor().getMessageTypes().get(14);
				internal_static_client_slide_display_SharedIndexSet_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_SharedIndexSet_descriptor, new String[]{"UserId", "SlidesetId", "Index"});
				internal_static_client_slide_display_UserVideos_descriptor = getDescriptor().getMessageTypes().get(15);
				internal_static_client_slide_display_UserVideos_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_UserVideos_descriptor, new String[]{"UserId", "Mp4Uuid"});
				internal_static_client_slide_display_TooManySlidesForSlidesetException_descriptor = getDescriptor().getMessageTypes().get(16);
				internal_static_client_slide_display_TooManySlidesForSlidesetException_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_TooManySlidesForSlidesetException_descriptor, new String[]{"UserId", "SlidesetId"});
				internal_static_client_slide_display_AddImageToSlidesetException_descriptor = getDescriptor().getMessageTypes().get(17);
				internal_static_client_slide_display_AddImageToSlidesetException_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_AddImageToSlidesetException_descriptor, new String[]{"UserId", "SlidesetId"});
				internal_static_client_slide_display_ImageAddedToSlideset_descriptor = getDescriptor().getMessageTypes().get(18);
				internal_static_client_slide_display_ImageAddedToSlideset_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_client_slide_display_ImageAddedToSlideset_descriptor, new String[]{"UserId", "SlidesetId", "Name", "Index"});
				return null;
			}
		};
		String[] descriptorData = {"\n!client/slide_display_client.proto\u0012\u0014client.slide_display\"1\n\tShowSlide\u0012\u0010\n\bslide_id\u0018\u0001 \u0002(\t\u0012\u0012\n\nurl_prefix\u0018\u0002 \u0001(\t\"5\n\rPrefetchSlide\u0012\u0010\n\bslide_id\u0018\u0001 \u0002(\t\u0012\u0012\n\nurl_prefix\u0018\u0002 \u0001(\t\"G\n\bSlideset\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0015\n\rslideset_name\u0018\u0003 \u0002(\t\"L\n\rSlidesetAdded\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0015\n\rslideset_name\u0018\u0003 \u0002(\t\"7\n\u000fSlidesetDeleted\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\"N\n\tSlidesets\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u00120\n\bslideset\u0018\u0002 \u0003(\u000b2\u001e.client.slide_display.Slideset\"u\n\u000fSlidesetContent\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0014\n\fshared_index\u0018\u0003 \u0002(\u0005\u0012\u0012\n\nslide_uuid\u0018\u0004 \u0003(\t\u0012\u0012\n\nthumb_uuid\u0018\u0005 \u0003(\t\"i\n\tUserPolls\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0012\n\nslide_uuid\u0018\u0003 \u0003(\t\u0012\u0017\n\u000btemplate_id\u0018\u0004 \u0003(\u0005B\u0002\u0010\u0001\u0012\u001e\n\u0012closed_template_id\u0018\u0005 \u0003(\u0005B\u0002\u0010\u0001\"M\n\rSlidesetVideo\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0016\n\u000emp4_video_uuid\u0018\u0003 \u0002(\t\"A\n\u0019SlidesetConversionStarted\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\"\u0098\u0001\n\u0015SlidesetThumbResource\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0015\n\rresource_type\u0018\u0003 \u0002(\t\u0012\u0015\n\rresource_name\u0018\u0004 \u0002(\t\u0012\u001c\n\u0014resource_fingerprint\u0018\u0005 \u0002(\u0003\u0012\r\n\u0005index\u0018\u0006 \u0002(\u0005\"k\n\u001bSlidesetSlidesDeletedByUUID\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0012\n\nslide_uuid\u0018\u0003 \u0003(\t\u0012\u0012\n\nthumb_uuid\u0018\u0004 \u0003(\t\"@\n\u0018SlidesetAllSlidesDeleted\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\"d\n\u0013PollAddedToSlideset\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\u0012\n\nslide_uuid\u0018\u0003 \u0002(\t\u0012\u0013\n\u000btemplate_id\u0018\u0004 \u0002(\u0005\"E\n\u000eSharedIndexSet\u0012\u000f\n\u0007user_id\u0018\u0001 \u0001(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\r\n\u0005index\u0018\u0003 \u0002(\u0005\"/\n\nUserVideos\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0010\n\bmp4_uuid\u0018\u0002 \u0003(\t\"I\n!TooManySlidesForSlidesetException\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\"C\n\u001bAddImageToSlidesetException\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\"Y\n\u0014ImageAddedToSlideset\u0012\u000f\n\u0007user_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bslideset_id\u0018\u0002 \u0002(\t\u0012\f\n\u0004name\u0018\u0003 \u0002(\t\u0012\r\n\u0005index\u0018\u0004 \u0002(\u0005B\u001d\n\u001bcom.ecovate.protocol.client"};
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	private static Descriptors.FileDescriptor descriptor;

	public static final class PrefetchSlide extends GeneratedMessage implements SlideDisplayClient.PrefetchSlideOrBuilder {
		public static Parser<SlideDisplayClient.PrefetchSlide> PARSER = new AbstractParser<SlideDisplayClient.PrefetchSlide>() {
			public SlideDisplayClient.PrefetchSlide parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
				return new SlideDisplayClient.PrefetchSlide(input, extensionRegistry);
			}
		};
		private static final SlideDisplayClient.PrefetchSlide defaultInstance = new SlideDisplayClient.PrefetchSlide(true);
		private final UnknownFieldSet unknownFields;
		private int bitField0_;
		private Object slideId_;
		private Object urlPrefix_;
		private byte memoizedIsInitialized = -1;
		private int memoizedSerializedSize = -1;

		static {
			defaultInstance.initFields();
		}

		private PrefetchSlide(GeneratedMessage.Builder<?> builder) {
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}

		private PrefetchSlide(boolean noInit) {
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		public static SlideDisplayClient.PrefetchSlide getDefaultInstance() {
			return defaultInstance;
		}

		public SlideDisplayClient.PrefetchSlide getDefaultInstanceForType() {
			return defaultInstance;
		}

		public final UnknownFieldSet getUnknownFields() {
			return unknownFields;
		}

		private PrefetchSlide(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
			initFields();
			UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
			boolean done = false;

			try {
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
						case 0:
							done = true;
							break;
						case 10:
							bitField0_ |= 1;
							slideId_ = input.readBytes();
							break;
						case 18:
							bitField0_ |= 2;
							urlPrefix_ = input.readBytes();
							break;
						default:
							if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
								done = true;
							}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
			} finally {
				this.unknownFields = unknownFields.build();
				this.makeExtensionsImmutable();
			}
		}

		protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			return internal_static_client_slide_display_PrefetchSlide_fieldAccessorTable.ensureFieldAccessorsInitialized(SlideDisplayClient.PrefetchSlide.class, SlideDisplayClient.PrefetchSlide.Builder.class);
		}

		public Parser<SlideDisplayClient.PrefetchSlide> getParserForType() {
			return PARSER;
		}

		public boolean hasSlideId() {
			boolean present;
			if ((this.bitField0_ & 1) == 1) {
				present = true;
			} else {
				present = false;
			}

			return present;
		}

		public String getSlideId() {
			Object ref = this.slideId_;
			Object value;
			if (ref instanceof String) {
				value = (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.slideId_ = s;
				}

				value = s;
			}

			return (String) value;
		}

		public ByteString getSlideIdBytes() {
			Object ref = this.slideId_;
			Object value;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				this.slideId_ = b;
				value = b;
			} else {
				value = (ByteString) ref;
			}

			return (ByteString) value;
		}

		public boolean hasUrlPrefix() {
			boolean present;
			if ((this.bitField0_ & 2) == 2) {
				present = true;
			} else {
				present = false;
			}

			return present;
		}

		public ByteString getUrlPrefixBytes() {
			Object ref = this.urlPrefix_;
			Object value;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				this.urlPrefix_ = b;
				value = b;
			} else {
				value = (ByteString) ref;
			}

			return (ByteString) value;
		}

		private void initFields() {
			this.slideId_ = "";
			this.urlPrefix_ = "";
		}

		public final boolean isInitialized() {
			byte isInitialized = this.memoizedIsInitialized;
			if (isInitialized == -1) {
				if (!this.hasSlideId()) {
					this.memoizedIsInitialized = 0;
					return false;
				} else {
					this.memoizedIsInitialized = 1;
					return true;
				}
			} else {
				boolean initialized;
				if (isInitialized == 1) {
					initialized = true;
				} else {
					initialized = false;
				}

				return initialized;
			}
		}

		public void writeTo(CodedOutputStream output) throws IOException {
			this.getSerializedSize();
			if ((this.bitField0_ & 1) == 1) {
				output.writeBytes(1, this.getSlideIdBytes());
			}

			if ((this.bitField0_ & 2) == 2) {
				output.writeBytes(2, this.getUrlPrefixBytes());
			}

			this.getUnknownFields().writeTo(output);
		}

		public int getSerializedSize() {
			int size = this.memoizedSerializedSize;
			if (size != -1) {
				return size;
			} else {
				size = 0;
				if ((this.bitField0_ & 1) == 1) {
					size = 0 + CodedOutputStream.computeBytesSize(1, this.getSlideIdBytes());
				}

				if ((this.bitField0_ & 2) == 2) {
					size += CodedOutputStream.computeBytesSize(2, this.getUrlPrefixBytes());
				}

				size += this.getUnknownFields().getSerializedSize();
				this.memoizedSerializedSize = size;
				return size;
			}
		}

		public static SlideDisplayClient.PrefetchSlide.Builder newBuilder() {
			return SlideDisplayClient.PrefetchSlide.Builder.create();
		}

		public SlideDisplayClient.PrefetchSlide.Builder newBuilderForType() {
			return newBuilder();
		}

		public static SlideDisplayClient.PrefetchSlide.Builder newBuilder(SlideDisplayClient.PrefetchSlide prototype) {
			return newBuilder().mergeFrom(prototype);
		}

		public SlideDisplayClient.PrefetchSlide.Builder toBuilder() {
			return newBuilder(this);
		}

		protected SlideDisplayClient.PrefetchSlide.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
			SlideDisplayClient.PrefetchSlide.Builder builder = new SlideDisplayClient.PrefetchSlide.Builder(parent);
			return builder;
		}

		public static final class Builder extends GeneratedMessage.Builder<SlideDisplayClient.PrefetchSlide.Builder> implements SlideDisplayClient.PrefetchSlideOrBuilder {
			private int bitField0_;
			private Object slideId_ = "";
			private Object urlPrefix_ = "";

			protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return internal_static_client_slide_display_PrefetchSlide_fieldAccessorTable.ensureFieldAccessorsInitialized(SlideDisplayClient.PrefetchSlide.class, SlideDisplayClient.PrefetchSlide.Builder.class);
			}

			private Builder() {
				this.maybeForceBuilderInitialization();
			}

			private Builder(GeneratedMessage.BuilderParent parent) {
				super(parent);
				this.maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
			}

			private static SlideDisplayClient.PrefetchSlide.Builder create() {
				return new SlideDisplayClient.PrefetchSlide.Builder();
			}

			public SlideDisplayClient.PrefetchSlide.Builder clone() {
				return create().mergeFrom(this.buildPartial());
			}

			public Descriptors.Descriptor getDescriptorForType() {
				return internal_static_client_slide_display_PrefetchSlide_descriptor;
			}

			public SlideDisplayClient.PrefetchSlide getDefaultInstanceForType() {
				return SlideDisplayClient.PrefetchSlide.getDefaultInstance();
			}

			public SlideDisplayClient.PrefetchSlide build() {
				SlideDisplayClient.PrefetchSlide result = this.buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				} else {
					return result;
				}
			}

			public SlideDisplayClient.PrefetchSlide buildPartial() {
				SlideDisplayClient.PrefetchSlide result = new SlideDisplayClient.PrefetchSlide(this);
				int from_bitField0_ = this.bitField0_;
				int to_bitField0_ = 0;
				if ((from_bitField0_ & 1) == 1) {
					to_bitField0_ |= 1;
				}

				result.slideId_ = this.slideId_;
				if ((from_bitField0_ & 2) == 2) {
					to_bitField0_ |= 2;
				}

				result.urlPrefix_ = this.urlPrefix_;
				result.bitField0_ = to_bitField0_;
				this.onBuilt();
				return result;
			}

			public SlideDisplayClient.PrefetchSlide.Builder mergeFrom(Message other) {
				return other instanceof SlideDisplayClient.PrefetchSlide ? this.mergeFrom((SlideDisplayClient.PrefetchSlide) other) : (SlideDisplayClient.PrefetchSlide.Builder) super.mergeFrom(other);
			}

			public SlideDisplayClient.PrefetchSlide.Builder mergeFrom(SlideDisplayClient.PrefetchSlide other) {
				if (other != SlideDisplayClient.PrefetchSlide.getDefaultInstance()) {
					if (other.hasSlideId()) {
						this.bitField0_ |= 1;
						this.slideId_ = other.slideId_;
						this.onChanged();
					}

					if (other.hasUrlPrefix()) {
						this.bitField0_ |= 2;
						this.urlPrefix_ = other.urlPrefix_;
						this.onChanged();
					}

					this.mergeUnknownFields(other.getUnknownFields());
				}

				return this;
			}

			public final boolean isInitialized() {
				return this.hasSlideId();
			}

			public SlideDisplayClient.PrefetchSlide.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				SlideDisplayClient.PrefetchSlide parsedMessage = null;

				try {
					parsedMessage = (SlideDisplayClient.PrefetchSlide) SlideDisplayClient.PrefetchSlide.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					parsedMessage = (SlideDisplayClient.PrefetchSlide) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						this.mergeFrom(parsedMessage);
					}

				}

				return this;
			}

			public boolean hasSlideId() {
				boolean present;
				if ((this.bitField0_ & 1) == 1) {
					present = true;
				} else {
					present = false;
				}

				return present;
			}
		}
	}

	public interface PrefetchSlideOrBuilder extends MessageOrBuilder {
	}

	public static final class ShowSlide extends GeneratedMessage implements SlideDisplayClient.ShowSlideOrBuilder {
		public static Parser<SlideDisplayClient.ShowSlide> PARSER = new AbstractParser<SlideDisplayClient.ShowSlide>() {
			public SlideDisplayClient.ShowSlide parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
				return new SlideDisplayClient.ShowSlide(input, extensionRegistry);
			}
		};
		private static final SlideDisplayClient.ShowSlide defaultInstance = new SlideDisplayClient.ShowSlide(true);
		private final UnknownFieldSet unknownFields;
		private int bitField0_;
		private Object slideId_;
		private Object urlPrefix_;
		private byte memoizedIsInitialized = -1;
		private int memoizedSerializedSize = -1;

		static {
			defaultInstance.initFields();
		}

		private ShowSlide(GeneratedMessage.Builder<?> builder) {
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}

		private ShowSlide(boolean noInit) {
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		public static SlideDisplayClient.ShowSlide getDefaultInstance() {
			return defaultInstance;
		}

		public SlideDisplayClient.ShowSlide getDefaultInstanceForType() {
			return defaultInstance;
		}

		public final UnknownFieldSet getUnknownFields() {
			return unknownFields;
		}

		private ShowSlide(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
			initFields();
			UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
			boolean done = false;

			try {
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
						case 0:
							done = true;
							break;
						case 10:
							bitField0_ |= 1;
							slideId_ = input.readBytes();
							break;
						case 18:
							bitField0_ |= 2;
							urlPrefix_ = input.readBytes();
							break;
						default:
							if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
								done = true;
							}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
			} finally {
				this.unknownFields = unknownFields.build();
				this.makeExtensionsImmutable();
			}
		}

		protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			return internal_static_client_slide_display_ShowSlide_fieldAccessorTable.ensureFieldAccessorsInitialized(SlideDisplayClient.ShowSlide.class, SlideDisplayClient.ShowSlide.Builder.class);
		}

		public Parser<SlideDisplayClient.ShowSlide> getParserForType() {
			return PARSER;
		}

		public boolean hasSlideId() {
			boolean present;
			if ((this.bitField0_ & 1) == 1) {
				present = true;
			} else {
				present = false;
			}

			return present;
		}

		public String getSlideId() {
			Object ref = this.slideId_;
			Object value;
			if (ref instanceof String) {
				value = (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					this.slideId_ = s;
				}

				value = s;
			}

			return (String) value;
		}

		public ByteString getSlideIdBytes() {
			Object ref = this.slideId_;
			Object value;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				this.slideId_ = b;
				value = b;
			} else {
				value = (ByteString) ref;
			}

			return (ByteString) value;
		}

		public boolean hasUrlPrefix() {
			boolean present;
			if ((this.bitField0_ & 2) == 2) {
				present = true;
			} else {
				present = false;
			}

			return present;
		}

		public ByteString getUrlPrefixBytes() {
			Object ref = this.urlPrefix_;
			Object value;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				this.urlPrefix_ = b;
				value = b;
			} else {
				value = (ByteString) ref;
			}

			return (ByteString) value;
		}

		private void initFields() {
			this.slideId_ = "";
			this.urlPrefix_ = "";
		}

		public final boolean isInitialized() {
			byte isInitialized = this.memoizedIsInitialized;
			if (isInitialized == -1) {
				if (!this.hasSlideId()) {
					this.memoizedIsInitialized = 0;
					return false;
				} else {
					this.memoizedIsInitialized = 1;
					return true;
				}
			} else {
				boolean initialized;
				if (isInitialized == 1) {
					initialized = true;
				} else {
					initialized = false;
				}

				return initialized;
			}
		}

		public void writeTo(CodedOutputStream output) throws IOException {
			this.getSerializedSize();
			if ((this.bitField0_ & 1) == 1) {
				output.writeBytes(1, this.getSlideIdBytes());
			}

			if ((this.bitField0_ & 2) == 2) {
				output.writeBytes(2, this.getUrlPrefixBytes());
			}

			this.getUnknownFields().writeTo(output);
		}

		public int getSerializedSize() {
			int size = this.memoizedSerializedSize;
			if (size != -1) {
				return size;
			} else {
				size = 0;
				if ((this.bitField0_ & 1) == 1) {
					size = 0 + CodedOutputStream.computeBytesSize(1, this.getSlideIdBytes());
				}

				if ((this.bitField0_ & 2) == 2) {
					size += CodedOutputStream.computeBytesSize(2, this.getUrlPrefixBytes());
				}

				size += this.getUnknownFields().getSerializedSize();
				this.memoizedSerializedSize = size;
				return size;
			}
		}

		public static SlideDisplayClient.ShowSlide.Builder newBuilder() {
			return SlideDisplayClient.ShowSlide.Builder.create();
		}

		public SlideDisplayClient.ShowSlide.Builder newBuilderForType() {
			return newBuilder();
		}

		public static SlideDisplayClient.ShowSlide.Builder newBuilder(SlideDisplayClient.ShowSlide prototype) {
			return newBuilder().mergeFrom(prototype);
		}

		public SlideDisplayClient.ShowSlide.Builder toBuilder() {
			return newBuilder(this);
		}

		protected SlideDisplayClient.ShowSlide.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
			SlideDisplayClient.ShowSlide.Builder builder = new SlideDisplayClient.ShowSlide.Builder(parent);
			return builder;
		}

		public static final class Builder extends GeneratedMessage.Builder<SlideDisplayClient.ShowSlide.Builder> implements SlideDisplayClient.ShowSlideOrBuilder {
			private int bitField0_;
			private Object slideId_ = "";
			private Object urlPrefix_ = "";

			protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return internal_static_client_slide_display_ShowSlide_fieldAccessorTable.ensureFieldAccessorsInitialized(SlideDisplayClient.ShowSlide.class, SlideDisplayClient.ShowSlide.Builder.class);
			}

			private Builder() {
				this.maybeForceBuilderInitialization();
			}

			private Builder(GeneratedMessage.BuilderParent parent) {
				super(parent);
				this.maybeForceBuilderInitialization();
			}

			private void maybeForceBuilderInitialization() {
			}

			private static SlideDisplayClient.ShowSlide.Builder create() {
				return new SlideDisplayClient.ShowSlide.Builder();
			}

			public SlideDisplayClient.ShowSlide.Builder clone() {
				return create().mergeFrom(this.buildPartial());
			}

			public Descriptors.Descriptor getDescriptorForType() {
				return internal_static_client_slide_display_ShowSlide_descriptor;
			}

			public SlideDisplayClient.ShowSlide getDefaultInstanceForType() {
				return SlideDisplayClient.ShowSlide.getDefaultInstance();
			}

			public SlideDisplayClient.ShowSlide build() {
				SlideDisplayClient.ShowSlide result = this.buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				} else {
					return result;
				}
			}

			public SlideDisplayClient.ShowSlide buildPartial() {
				SlideDisplayClient.ShowSlide result = new SlideDisplayClient.ShowSlide(this);
				int from_bitField0_ = this.bitField0_;
				int to_bitField0_ = 0;
				if ((from_bitField0_ & 1) == 1) {
					to_bitField0_ |= 1;
				}

				result.slideId_ = this.slideId_;
				if ((from_bitField0_ & 2) == 2) {
					to_bitField0_ |= 2;
				}

				result.urlPrefix_ = this.urlPrefix_;
				result.bitField0_ = to_bitField0_;
				this.onBuilt();
				return result;
			}

			public SlideDisplayClient.ShowSlide.Builder mergeFrom(Message other) {
				return other instanceof SlideDisplayClient.ShowSlide ? this.mergeFrom((SlideDisplayClient.ShowSlide) other) : (SlideDisplayClient.ShowSlide.Builder) super.mergeFrom(other);
			}

			public SlideDisplayClient.ShowSlide.Builder mergeFrom(SlideDisplayClient.ShowSlide other) {
				if (other != SlideDisplayClient.ShowSlide.getDefaultInstance()) {
					if (other.hasSlideId()) {
						this.bitField0_ |= 1;
						this.slideId_ = other.slideId_;
						this.onChanged();
					}

					if (other.hasUrlPrefix()) {
						this.bitField0_ |= 2;
						this.urlPrefix_ = other.urlPrefix_;
						this.onChanged();
					}

					this.mergeUnknownFields(other.getUnknownFields());
				}

				return this;
			}

			public final boolean isInitialized() {
				return this.hasSlideId();
			}

			public SlideDisplayClient.ShowSlide.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				SlideDisplayClient.ShowSlide parsedMessage = null;

				try {
					parsedMessage = (SlideDisplayClient.ShowSlide) SlideDisplayClient.ShowSlide.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					parsedMessage = (SlideDisplayClient.ShowSlide) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						this.mergeFrom(parsedMessage);
					}

				}

				return this;
			}

			public boolean hasSlideId() {
				boolean present;
				if ((this.bitField0_ & 1) == 1) {
					present = true;
				} else {
					present = false;
				}

				return present;
			}
		}
	}

	public interface ShowSlideOrBuilder extends MessageOrBuilder {
	}
}
