/*
 * Holds one entity filter as an immutable protocol buffer message: a limit, a logical operator,
 * lists of column, sort and IN conditions, two lists of 64-bit ids and an optional SQL condition.
 * Bytes enter through the static parseFrom methods, which pass them to PARSER and then to the
 * stream constructor that decodes each tagged field. writeTo and getSerializedSize turn the fields
 * back into bytes, and writeTo depends on sizes that getSerializedSize caches. All changes go
 * through the nested Builder, which copies lists on write, hands them to a new message in
 * buildPartial, and merges other messages field by field.
 */
package com.garnolor.nme.data;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A built or parsed instance is never changed afterwards. Each list field holds an empty list, an
 * unmodifiable wrapper, a LongList frozen with makeImmutable, or a list taken over from a Builder,
 * so the getters below return the internal lists without copying them.
 */
public final class MdmEntityFilterGrpc extends
    GeneratedMessageV3 implements
        MdmEntityFilterGrpcOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use MdmEntityFilterGrpc.newBuilder() to construct.
    private MdmEntityFilterGrpc(GeneratedMessageV3.Builder<?> builder) {
        // Called from Builder.buildPartial, which then assigns every field of the new instance
        // directly. The superclass constructor takes what it needs from the builder.
        super(builder);
    }
    /**
     * Sets the defaults that every absent field reads as: operator number zero and shared empty
     * lists. limit_ and sqlCondition_ keep the Java defaults 0 and null. DEFAULT_INSTANCE and the
     * parsing constructor both start from this state.
     */
    private MdmEntityFilterGrpc() {
        logicalOperator_ = 0;
        columnConditions_ = java.util.Collections.emptyList();
        sortColumns_ = java.util.Collections.emptyList();
        ignoredIds_ = emptyLongList();
        idInConditions_ = emptyLongList();
        inConditions_ = java.util.Collections.emptyList();
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // The superclass calls this when it needs a new instance in the default state of the
        // no-argument constructor; the parameter only limits who can call it.
        return new MdmEntityFilterGrpc();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // Holds fields read from the wire that have no case in the parser, so they survive a parse
        // and a later write. writeTo appends them after the known fields, and equals and hashCode
        // include them.
        return this.unknownFields;
    }
    private MdmEntityFilterGrpc(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starting from the defaults means any field missing from the input keeps its default
        // value.
        this();
        // A null registry is rejected before any byte is read, not later when a nested message
        // would need it.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Bits here match the layout of Builder.bitField0_: 0x01 column conditions, 0x02 sort
        // columns, 0x04 ignored ids, 0x08 id-in conditions, 0x10 in conditions. A set bit means
        // the field was swapped from its shared empty default to a fresh mutable list that the
        // finally block must seal.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input. Each tag is the field number shifted left
                // three bits plus the wire type, so 8 is field 1 as a varint (1 << 3 | 0) and 26
                // is field 3 length-delimited (3 << 3 | 2).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        continue;
                    case 8: {

                        // If the limit appears more than once in the input, each occurrence
                        // overwrites the last, so the final one wins.
                        limit_ = input.readInt32();
                        continue;
                    }
                    case 16: {
                        // The raw number is stored as it is read; numbers without a constant are
                        // kept, and getLogicalOperator reports them as UNRECOGNIZED.
                        int rawValue = input.readEnum();

                        logicalOperator_ = rawValue;
                        continue;
                    }
                    case 26: {
                        // The list is allocated only when the first element arrives, so a message
                        // with no column conditions keeps the shared empty list. Each element is
                        // parsed as a complete nested message and appended in wire order.
                        if ((mutable_bitField0_ & 0x00000001) == 0) {
                            columnConditions_ = new java.util.ArrayList<MdmColumnConditionGrpc>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        columnConditions_.add(
                                input.readMessage(MdmColumnConditionGrpc.parser(), extensionRegistry));
                        continue;
                    }
                    // Sort columns are gathered the same way as column conditions, under bit 0x02.
                    case 34: {
                        if ((mutable_bitField0_ & 0x00000002) == 0) {
                            sortColumns_ = new java.util.ArrayList<MdmSortColumnGrpc>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        sortColumns_.add(
                                input.readMessage(MdmSortColumnGrpc.parser(), extensionRegistry));
                        continue;
                    }
                    // Tag 40 is field 5 in unpacked form, one varint per element, while tag 42
                    // below is the same field packed. Both forms are accepted, and if a sender
                    // mixes them the values are appended in the order they arrive.
                    case 40: {
                        if ((mutable_bitField0_ & 0x00000004) == 0) {
                            ignoredIds_ = newLongList();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        ignoredIds_.addLong(input.readInt64());
                        continue;
                    }
                    case 42: {
                        // Packed form is a byte length followed by back-to-back varints. pushLimit
                        // confines reads to that length, so the loop below stops exactly at the
                        // end of the run, and popLimit restores the outer limit that pushLimit
                        // returned.
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        // A zero-length packed run allocates nothing and leaves the shared empty
                        // default in place.
                        if ((mutable_bitField0_ & 0x00000004) == 0
                                && input.getBytesUntilLimit() > 0) {
                            ignoredIds_ = newLongList();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            ignoredIds_.addLong(input.readInt64());
                        }
                        input.popLimit(limit);
                        continue;
                    }
                    // Field 6 has the same unpacked (48) and packed (50) handling as field 5,
                    // under bit 0x08.
                    case 48: {
                        if ((mutable_bitField0_ & 0x00000008) == 0) {
                            idInConditions_ = newLongList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        idInConditions_.addLong(input.readInt64());
                        continue;
                    }
                    case 50: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        if ((mutable_bitField0_ & 0x00000008) == 0
                                && input.getBytesUntilLimit() > 0) {
                            idInConditions_ = newLongList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            idInConditions_.addLong(input.readInt64());
                        }
                        input.popLimit(limit);
                        continue;
                    }
                    case 58: {
                        // When the SQL condition appears more than once, the later copy is merged
                        // into the earlier one instead of replacing it: fields set in the later
                        // copy overwrite, others are kept, and repeated fields are concatenated.
                        MdmSqlConditionGrpc.Builder subBuilder = null;
                        if (sqlCondition_ != null) {
                            subBuilder = sqlCondition_.toBuilder();
                        }
                        sqlCondition_ = input.readMessage(MdmSqlConditionGrpc.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(sqlCondition_);
                            sqlCondition_ = subBuilder.buildPartial();
                        }

                        continue;
                    }
                    // Field 8 is gathered like the other message lists, under bit 0x10.
                    case 66: {
                        if ((mutable_bitField0_ & 0x00000010) == 0) {
                            inConditions_ = new java.util.ArrayList<MdmInConditionGrpc>();
                            mutable_bitField0_ |= 0x00000010;
                        }
                        inConditions_.add(
                                input.readMessage(MdmInConditionGrpc.parser(), extensionRegistry));
                        continue;
                    }
                    default: {
                        // Tags without a case go to unknownFields. parseUnknownField returns false
                        // on an end-group tag, which stops the loop as if the input had ended.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception so that callers such as
            // Builder.mergeFrom can still take the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped into the protobuf exception type this constructor
            // declares, again with the partial message attached.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message attached to an
            // exception holds only unmodifiable lists and a built unknown-field set.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                columnConditions_ = java.util.Collections.unmodifiableList(columnConditions_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                sortColumns_ = java.util.Collections.unmodifiableList(sortColumns_);
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                ignoredIds_.makeImmutable();
            }
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                idInConditions_.makeImmutable();
            }
            if (((mutable_bitField0_ & 0x00000010) != 0)) {
                inConditions_ = java.util.Collections.unmodifiableList(inConditions_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor is a static field of Nme; Builder.getDescriptor and getDescriptorForType
        // return the same object.
        return Nme.internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the shared accessor table to this class and its Builder; reflective field access
        // in the superclass goes through it, and ensureFieldAccessorsInitialized does the binding
        // work only on the first call.
        return Nme.internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        MdmEntityFilterGrpc.class, MdmEntityFilterGrpc.Builder.class);
    }

    /**
     * Each field number below matches the tags in the parser and in writeTo; changing one changes
     * the wire format, and data written with the old number would no longer be read into that
     * field.
     */
    public static final int LIMIT_FIELD_NUMBER = 1;
    /**
     * Zero is the default and is never written, so a reader cannot tell an explicit zero limit
     * from an absent one.
     */
    private int limit_;
    @Override
    public int getLimit() {
        return limit_;
    }

    public static final int LOGICALOPERATOR_FIELD_NUMBER = 2;
    /**
     * Holds the raw enum number rather than the constant, so numbers with no constant still
     * survive a parse and a write unchanged.
     */
    private int logicalOperator_;
    @Override public int getLogicalOperatorValue() {
        return logicalOperator_;
    }
    @Override public NmeLogicalOperatorGrpc getLogicalOperator() {
        @SuppressWarnings("deprecation")
        NmeLogicalOperatorGrpc result = NmeLogicalOperatorGrpc.valueOf(logicalOperator_);
        return result == null ? NmeLogicalOperatorGrpc.UNRECOGNIZED : result;
    }

    public static final int COLUMNCONDITIONS_FIELD_NUMBER = 3;
    private List<MdmColumnConditionGrpc> columnConditions_;
    @Override
    public List<MdmColumnConditionGrpc> getColumnConditionsList() {
        return columnConditions_;
    }
    /**
     * The same list is returned under the read-only element type, since each built element already
     * implements it.
     */
    @Override public List<? extends MdmColumnConditionGrpcOrBuilder> getColumnConditionsOrBuilderList() {
        return columnConditions_;
    }
    @Override
    public int getColumnConditionsCount() {
        return columnConditions_.size();
    }
    @Override
    public MdmColumnConditionGrpc getColumnConditions(int index) {
        // As with List.get, an index outside 0 to count minus one throws
        // IndexOutOfBoundsException.
        return columnConditions_.get(index);
    }
    @Override
    public MdmColumnConditionGrpcOrBuilder getColumnConditionsOrBuilder(
            int index) {
        return columnConditions_.get(index);
    }

    public static final int SORTCOLUMNS_FIELD_NUMBER = 4;
    private List<MdmSortColumnGrpc> sortColumns_;
    @Override
    public List<MdmSortColumnGrpc> getSortColumnsList() {
        return sortColumns_;
    }
    @Override public List<? extends MdmSortColumnGrpcOrBuilder> getSortColumnsOrBuilderList() {
        return sortColumns_;
    }
    @Override
    public int getSortColumnsCount() {
        return sortColumns_.size();
    }
    @Override
    public MdmSortColumnGrpc getSortColumns(int index) {
        return sortColumns_.get(index);
    }
    @Override
    public MdmSortColumnGrpcOrBuilder getSortColumnsOrBuilder(
            int index) {
        return sortColumns_.get(index);
    }

    public static final int IGNOREDIDS_FIELD_NUMBER = 5;
    /**
     * A primitive long list avoids boxing each id; getIgnoredIdsList still presents it as a List
     * of Long.
     */
    @SuppressWarnings("protobuf-annotation-removed")
    private Internal.LongList ignoredIds_;
    @Override
    public List<Long>
    getIgnoredIdsList() {
        return ignoredIds_;
    }
    @Override
    public int getIgnoredIdsCount() {
        return ignoredIds_.size();
    }
    @Override
    public long getIgnoredIds(int index) {
        // Reads the primitive value directly, without the boxing that
        // getIgnoredIdsList().get(index) would cause.
        return ignoredIds_.getLong(index);
    }
    /**
     * Byte count of the packed ids without tag or length prefix. getSerializedSize fills it and
     * writeTo reads it as the length prefix; -1 means not yet computed.
     */
    private int ignoredIdsMemoizedSerializedSize = -1;

    public static final int IDINCONDITIONS_FIELD_NUMBER = 6;
    @SuppressWarnings("protobuf-annotation-removed")
    private Internal.LongList idInConditions_;
    @Override
    public List<Long>
    getIdInConditionsList() {
        return idInConditions_;
    }
    @Override
    public int getIdInConditionsCount() {
        return idInConditions_.size();
    }
    @Override
    public long getIdInConditions(int index) {
        return idInConditions_.getLong(index);
    }
    /**
     * Same role as ignoredIdsMemoizedSerializedSize, for the id-in conditions.
     */
    private int idInConditionsMemoizedSerializedSize = -1;

    public static final int SQLCONDITION_FIELD_NUMBER = 7;
    /**
     * Null means the field is absent; unlike the scalar fields, presence of this message field is
     * tracked and reported by hasSqlCondition.
     */
    private MdmSqlConditionGrpc sqlCondition_;
    @Override
    public boolean hasSqlCondition() {
        return sqlCondition_ != null;
    }
    @Override
    public MdmSqlConditionGrpc getSqlCondition() {
        // Never returns null: an absent condition reads as the default instance, so
        // hasSqlCondition is the only way to tell absent from empty.
        return sqlCondition_ == null ? MdmSqlConditionGrpc.getDefaultInstance() : sqlCondition_;
    }
    @Override
    public MdmSqlConditionGrpcOrBuilder getSqlConditionOrBuilder() {
        // Returns the message itself, which already implements the read-only interface.
        return getSqlCondition();
    }

    public static final int INCONDITIONS_FIELD_NUMBER = 8;
    private List<MdmInConditionGrpc> inConditions_;
    @Override
    public List<MdmInConditionGrpc> getInConditionsList() {
        return inConditions_;
    }
    @Override public List<? extends MdmInConditionGrpcOrBuilder> getInConditionsOrBuilderList() {
        return inConditions_;
    }
    @Override
    public int getInConditionsCount() {
        return inConditions_.size();
    }
    @Override
    public MdmInConditionGrpc getInConditions(int index) {
        return inConditions_.get(index);
    }
    @Override
    public MdmInConditionGrpcOrBuilder getInConditionsOrBuilder(
            int index) {
        return inConditions_.get(index);
    }

    /**
     * Cache for isInitialized with -1 unknown, 0 false and 1 true. This message has no required
     * fields, so the value only ever becomes 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // No field can make this message uninitialized, so the first call stores 1 and every call
        // returns true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Must run first: it fills ignoredIdsMemoizedSerializedSize and
        // idInConditionsMemoizedSerializedSize, which the packed length prefixes below read. On a
        // fresh instance those would otherwise still hold -1 when written.
        getSerializedSize();
        // Scalars equal to their default are skipped, which keeps output small and matches the
        // parser leaving absent fields at their defaults.
        if (limit_ != 0) {
            output.writeInt32(1, limit_);
        }
        // The operator is skipped when its number equals that of AND, the value this method treats
        // as the default.
        if (logicalOperator_ != NmeLogicalOperatorGrpc.AND.getNumber()) {
            output.writeEnum(2, logicalOperator_);
        }
        // Fields are written in field-number order, and each repeated message element gets its own
        // tag and length prefix.
        for (int i = 0; i < columnConditions_.size(); i++) {
            output.writeMessage(3, columnConditions_.get(i));
        }
        for (int i = 0; i < sortColumns_.size(); i++) {
            output.writeMessage(4, sortColumns_.get(i));
        }
        // Packed encoding: one tag 42 (field 5, wire type 2), then the byte length cached by
        // getSerializedSize, then the varints without tags. For ids 1 and 300 this writes 42, 3,
        // one byte for 1 and two bytes for 300. An empty list writes neither header nor values.
        if (getIgnoredIdsList().size() > 0) {
            output.writeUInt32NoTag(42);
            output.writeUInt32NoTag(ignoredIdsMemoizedSerializedSize);
        }
        for (int i = 0; i < ignoredIds_.size(); i++) {
            output.writeInt64NoTag(ignoredIds_.getLong(i));
        }
        // The id-in conditions are packed the same way under tag 50 (field 6, wire type 2).
        if (getIdInConditionsList().size() > 0) {
            output.writeUInt32NoTag(50);
            output.writeUInt32NoTag(idInConditionsMemoizedSerializedSize);
        }
        for (int i = 0; i < idInConditions_.size(); i++) {
            output.writeInt64NoTag(idInConditions_.getLong(i));
        }
        if (sqlCondition_ != null) {
            // Written only when present; getSqlCondition then returns the stored, non-null
            // message.
            output.writeMessage(7, getSqlCondition());
        }
        for (int i = 0; i < inConditions_.size(); i++) {
            output.writeMessage(8, inConditions_.get(i));
        }
        // Unknown fields kept from parsing go last, so data this class has no field for passes
        // through a parse and write unchanged.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until computed; the message never changes, so the first result holds
        // for every later call.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (limit_ != 0) {
            // The size includes the one-byte tag; a negative limit costs 10 value bytes, because
            // int32 values are sign-extended to 64 bits on the wire.
            size += CodedOutputStream
                    .computeInt32Size(1, limit_);
        }
        if (logicalOperator_ != NmeLogicalOperatorGrpc.AND.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(2, logicalOperator_);
        }
        for (int i = 0; i < columnConditions_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(3, columnConditions_.get(i));
        }
        for (int i = 0; i < sortColumns_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(4, sortColumns_.get(i));
        }
        {
            // dataSize counts only the varints. For ids 1 and 300 it is 1 + 2 = 3, and since the
            // list is non-empty one byte for tag 42 and one for the length 3 are added, giving 5
            // bytes. A negative id costs 10 bytes.
            int dataSize = 0;
            for (int i = 0; i < ignoredIds_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt64SizeNoTag(ignoredIds_.getLong(i));
            }
            size += dataSize;
            // Tag byte and length prefix are counted only for a non-empty list, matching writeTo;
            // one byte is enough for the tag because 42 is below 128.
            if (!getIgnoredIdsList().isEmpty()) {
                size += 1;
                size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            // Stored even for an empty list, where it is 0; writeTo reads it only when the list is
            // non-empty.
            ignoredIdsMemoizedSerializedSize = dataSize;
        }
        {
            int dataSize = 0;
            for (int i = 0; i < idInConditions_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt64SizeNoTag(idInConditions_.getLong(i));
            }
            size += dataSize;
            if (!getIdInConditionsList().isEmpty()) {
                size += 1;
                size += CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            idInConditionsMemoizedSerializedSize = dataSize;
        }
        if (sqlCondition_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(7, getSqlCondition());
        }
        for (int i = 0; i < inConditions_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(8, inConditions_.get(i));
        }
        size += unknownFields.getSerializedSize();
        // Cached here, so the call at the start of writeTo costs nothing after the first time.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // An object of another type is passed to the superclass comparison rather than rejected
        // here.
        if (!(obj instanceof MdmEntityFilterGrpc)) {
            return super.equals(obj);
        }
        MdmEntityFilterGrpc other = (MdmEntityFilterGrpc) obj;

        if (getLimit()
                != other.getLimit()) return false;
        // Raw numbers are compared, so two messages holding the same number with no constant are
        // still equal.
        if (logicalOperator_ != other.logicalOperator_) return false;
        if (!getColumnConditionsList()
                .equals(other.getColumnConditionsList())) return false;
        if (!getSortColumnsList()
                .equals(other.getSortColumnsList())) return false;
        if (!getIgnoredIdsList()
                .equals(other.getIgnoredIdsList())) return false;
        if (!getIdInConditionsList()
                .equals(other.getIdInConditionsList())) return false;
        // Presence is compared first, so a message without a SQL condition is not equal to one
        // holding an explicitly set default condition.
        if (hasSqlCondition() != other.hasSqlCondition()) return false;
        if (hasSqlCondition()) {
            if (!getSqlCondition()
                    .equals(other.getSqlCondition())) return false;
        }
        if (!getInConditionsList()
                .equals(other.getInConditionsList())) return false;
        // Unknown fields count as well: two messages with the same known fields but different
        // unknown data are unequal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed; a hash that really comes out as zero is
        // recomputed on every call, with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then each field's number and value with fixed multipliers.
        // Limit and operator always join, while lists and the SQL condition join only when
        // non-empty or present, so fields that equals treats as absent leave the hash unchanged.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + LIMIT_FIELD_NUMBER;
        hash = (53 * hash) + getLimit();
        hash = (37 * hash) + LOGICALOPERATOR_FIELD_NUMBER;
        hash = (53 * hash) + logicalOperator_;
        if (getColumnConditionsCount() > 0) {
            hash = (37 * hash) + COLUMNCONDITIONS_FIELD_NUMBER;
            hash = (53 * hash) + getColumnConditionsList().hashCode();
        }
        if (getSortColumnsCount() > 0) {
            hash = (37 * hash) + SORTCOLUMNS_FIELD_NUMBER;
            hash = (53 * hash) + getSortColumnsList().hashCode();
        }
        if (getIgnoredIdsCount() > 0) {
            hash = (37 * hash) + IGNOREDIDS_FIELD_NUMBER;
            hash = (53 * hash) + getIgnoredIdsList().hashCode();
        }
        if (getIdInConditionsCount() > 0) {
            hash = (37 * hash) + IDINCONDITIONS_FIELD_NUMBER;
            hash = (53 * hash) + getIdInConditionsList().hashCode();
        }
        if (hasSqlCondition()) {
            hash = (37 * hash) + SQLCONDITION_FIELD_NUMBER;
            hash = (53 * hash) + getSqlCondition().hashCode();
        }
        if (getInConditionsCount() > 0) {
            hash = (37 * hash) + INCONDITIONS_FIELD_NUMBER;
            hash = (53 * hash) + getInConditionsList().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static MdmEntityFilterGrpc parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // The byte-based forms report bad input as InvalidProtocolBufferException. AbstractParser
        // also checks isInitialized after parsing, which for this message always passes.
        return PARSER.parseFrom(data);
    }
    public static MdmEntityFilterGrpc parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MdmEntityFilterGrpc parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MdmEntityFilterGrpc parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MdmEntityFilterGrpc parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static MdmEntityFilterGrpc parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MdmEntityFilterGrpc parseFrom(InputStream input)
            throws IOException {
        // Stream forms go through parseWithIOException so that a failing stream surfaces as its
        // own IOException instead of one wrapped in the protobuf exception.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static MdmEntityFilterGrpc parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static MdmEntityFilterGrpc parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first and parses only that many bytes, so several messages
        // can be read one after another from one stream; at end of stream it returns null instead
        // of a message.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    public static MdmEntityFilterGrpc parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static MdmEntityFilterGrpc parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static MdmEntityFilterGrpc parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder takes the branch that returns an empty Builder without any
        // merge.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(MdmEntityFilterGrpc prototype) {
        // Copies the prototype through mergeFrom, so its lists are shared with the new builder
        // until the builder first changes them.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Merging the default instance would add nothing, so that case goes straight to an empty
        // builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent is told of changes when this builder sits inside another message's builder.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code com.garnolor.one.dataconnect.MdmEntityFilterGrpc}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            MdmEntityFilterGrpcOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Nme.internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Nme.internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MdmEntityFilterGrpc.class, MdmEntityFilterGrpc.Builder.class);
        }

        // Construct using MdmEntityFilterGrpc.newBuilder()
        private Builder() {
            // A new builder holds the same defaults as DEFAULT_INSTANCE, with every list shared
            // and its ownership bit clear.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the superclass flag alwaysUseFieldBuilders is set, the three repeated message
            // fields get their field builders at once instead of on first builder-style access.
            if (MdmEntityFilterGrpc.alwaysUseFieldBuilders) {
                getColumnConditionsFieldBuilder();
                getSortColumnsFieldBuilder();
                getInConditionsFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets every field to its default. Plain lists go back to the shared empty list with
            // their bit cleared; a list already handed to a field builder is cleared inside it,
            // because the plain field is null once a field builder exists.
            super.clear();
            limit_ = 0;

            logicalOperator_ = 0;

            if (columnConditionsBuilder_ == null) {
                columnConditions_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                columnConditionsBuilder_.clear();
            }
            if (sortColumnsBuilder_ == null) {
                sortColumns_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                sortColumnsBuilder_.clear();
            }
            ignoredIds_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000004);
            idInConditions_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000008);
            if (sqlConditionBuilder_ == null) {
                sqlCondition_ = null;
            } else {
                // Both references are dropped, so hasSqlCondition returns false and the next
                // access starts again from the plain field.
                sqlCondition_ = null;
                sqlConditionBuilder_ = null;
            }
            if (inConditionsBuilder_ == null) {
                inConditions_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000010);
            } else {
                inConditionsBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return Nme.internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor;
        }

        @Override
        public MdmEntityFilterGrpc getDefaultInstanceForType() {
            return MdmEntityFilterGrpc.getDefaultInstance();
        }

        @Override
        public MdmEntityFilterGrpc build() {
            // isInitialized always returns true for this message, so build gives the same result
            // as buildPartial.
            MdmEntityFilterGrpc result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public MdmEntityFilterGrpc buildPartial() {
            // Hands the builder's current lists to the new message instead of copying them. Each
            // list the builder owns is first wrapped or frozen and its bit cleared, so the next
            // builder edit copies it and the built message never sees later changes.
            MdmEntityFilterGrpc result = new MdmEntityFilterGrpc(this);
            int from_bitField0_ = bitField0_;
            result.limit_ = limit_;
            result.logicalOperator_ = logicalOperator_;
            if (columnConditionsBuilder_ == null) {
                if (((bitField0_ & 0x00000001) != 0)) {
                    columnConditions_ = java.util.Collections.unmodifiableList(columnConditions_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.columnConditions_ = columnConditions_;
            } else {
                // With a field builder, its build produces the list and builds every nested
                // element builder as well.
                result.columnConditions_ = columnConditionsBuilder_.build();
            }
            if (sortColumnsBuilder_ == null) {
                if (((bitField0_ & 0x00000002) != 0)) {
                    sortColumns_ = java.util.Collections.unmodifiableList(sortColumns_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.sortColumns_ = sortColumns_;
            } else {
                result.sortColumns_ = sortColumnsBuilder_.build();
            }
            // A LongList is frozen in place with makeImmutable rather than wrapped; the cleared
            // bit makes ensureIgnoredIdsIsMutable copy it before any further change.
            if (((bitField0_ & 0x00000004) != 0)) {
                ignoredIds_.makeImmutable();
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            result.ignoredIds_ = ignoredIds_;
            if (((bitField0_ & 0x00000008) != 0)) {
                idInConditions_.makeImmutable();
                bitField0_ = (bitField0_ & ~0x00000008);
            }
            result.idInConditions_ = idInConditions_;
            if (sqlConditionBuilder_ == null) {
                result.sqlCondition_ = sqlCondition_;
            } else {
                result.sqlCondition_ = sqlConditionBuilder_.build();
            }
            if (inConditionsBuilder_ == null) {
                if (((bitField0_ & 0x00000010) != 0)) {
                    inConditions_ = java.util.Collections.unmodifiableList(inConditions_);
                    bitField0_ = (bitField0_ & ~0x00000010);
                }
                result.inConditions_ = inConditions_;
            } else {
                result.inConditions_ = inConditionsBuilder_.build();
            }
            // Marks this builder clean, so its next change notifies any parent builder again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // Reflective setters go to the superclass, which finds the fields through the table
            // from internalGetFieldAccessorTable.
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed path below; any other message is merged
            // field by field through reflection in the superclass.
            if (other instanceof MdmEntityFilterGrpc) {
                return mergeFrom((MdmEntityFilterGrpc)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(MdmEntityFilterGrpc other) {
            // Merging the default instance changes nothing, so an identity check returns early.
            if (other == MdmEntityFilterGrpc.getDefaultInstance()) return this;
            // Scalars are copied only when the source holds a non-zero value, so a default in the
            // other message never overwrites a value already set here.
            if (other.getLimit() != 0) {
                setLimit(other.getLimit());
            }
            if (other.logicalOperator_ != 0) {
                setLogicalOperatorValue(other.getLogicalOperatorValue());
            }
            if (columnConditionsBuilder_ == null) {
                // When this builder's list is empty it adopts the other message's list as is and
                // clears the bit, so nothing is copied until an edit; otherwise it takes ownership
                // of its own list and appends. For this [a] and other [b, c] the result is [a, b,
                // c].
                if (!other.columnConditions_.isEmpty()) {
                    if (columnConditions_.isEmpty()) {
                        columnConditions_ = other.columnConditions_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureColumnConditionsIsMutable();
                        columnConditions_.addAll(other.columnConditions_);
                    }
                    onChanged();
                }
            } else {
                if (!other.columnConditions_.isEmpty()) {
                    // An empty field builder is discarded and replaced by the other list, the same
                    // cheap adoption; a new field builder is made at once only when
                    // alwaysUseFieldBuilders is set, otherwise on the next builder-style access.
                    if (columnConditionsBuilder_.isEmpty()) {
                        columnConditionsBuilder_.dispose();
                        columnConditionsBuilder_ = null;
                        columnConditions_ = other.columnConditions_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        columnConditionsBuilder_ =
                                MdmEntityFilterGrpc.alwaysUseFieldBuilders ?
                                        getColumnConditionsFieldBuilder() : null;
                    } else {
                        columnConditionsBuilder_.addAllMessages(other.columnConditions_);
                    }
                }
            }
            if (sortColumnsBuilder_ == null) {
                if (!other.sortColumns_.isEmpty()) {
                    if (sortColumns_.isEmpty()) {
                        sortColumns_ = other.sortColumns_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureSortColumnsIsMutable();
                        sortColumns_.addAll(other.sortColumns_);
                    }
                    onChanged();
                }
            } else {
                if (!other.sortColumns_.isEmpty()) {
                    if (sortColumnsBuilder_.isEmpty()) {
                        sortColumnsBuilder_.dispose();
                        sortColumnsBuilder_ = null;
                        sortColumns_ = other.sortColumns_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        sortColumnsBuilder_ =
                                MdmEntityFilterGrpc.alwaysUseFieldBuilders ?
                                        getSortColumnsFieldBuilder() : null;
                    } else {
                        sortColumnsBuilder_.addAllMessages(other.sortColumns_);
                    }
                }
            }
            if (!other.ignoredIds_.isEmpty()) {
                if (ignoredIds_.isEmpty()) {
                    ignoredIds_ = other.ignoredIds_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                } else {
                    ensureIgnoredIdsIsMutable();
                    ignoredIds_.addAll(other.ignoredIds_);
                }
                onChanged();
            }
            if (!other.idInConditions_.isEmpty()) {
                if (idInConditions_.isEmpty()) {
                    idInConditions_ = other.idInConditions_;
                    bitField0_ = (bitField0_ & ~0x00000008);
                } else {
                    ensureIdInConditionsIsMutable();
                    idInConditions_.addAll(other.idInConditions_);
                }
                onChanged();
            }
            // The SQL condition is merged field by field into any existing one rather than
            // replacing it.
            if (other.hasSqlCondition()) {
                mergeSqlCondition(other.getSqlCondition());
            }
            if (inConditionsBuilder_ == null) {
                if (!other.inConditions_.isEmpty()) {
                    if (inConditions_.isEmpty()) {
                        inConditions_ = other.inConditions_;
                        bitField0_ = (bitField0_ & ~0x00000010);
                    } else {
                        ensureInConditionsIsMutable();
                        inConditions_.addAll(other.inConditions_);
                    }
                    onChanged();
                }
            } else {
                if (!other.inConditions_.isEmpty()) {
                    if (inConditionsBuilder_.isEmpty()) {
                        inConditionsBuilder_.dispose();
                        inConditionsBuilder_ = null;
                        inConditions_ = other.inConditions_;
                        bitField0_ = (bitField0_ & ~0x00000010);
                        inConditionsBuilder_ =
                                MdmEntityFilterGrpc.alwaysUseFieldBuilders ?
                                        getInConditionsFieldBuilder() : null;
                    } else {
                        inConditionsBuilder_.addAllMessages(other.inConditions_);
                    }
                }
            }
            // Unknown fields of the other message are combined with this builder's own.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // With no required fields, a builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            MdmEntityFilterGrpc parsedMessage = null;
            try {
                // parsePartialFrom runs the parsing constructor. If it fails, the partial message
                // from the exception is still merged in the finally block before the error is
                // rethrown, so fields read before the error end up in this builder;
                // unwrapIOException rethrows the underlying IOException when there was one.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (MdmEntityFilterGrpc) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Ownership bits for the five list fields, in the same layout as the parser's
         * mutable_bitField0_. A set bit means the list belongs to this builder alone and may be
         * changed in place; a clear bit means it may be shared with a built or merged message and
         * must be copied first.
         */
        private int bitField0_;

        private int limit_ ;
        @Override
        public int getLimit() {
            return limit_;
        }
        public Builder setLimit(int value) {

            // Any int is accepted, negatives included; once written, zero cannot be told apart
            // from an unset limit.
            limit_ = value;
            onChanged();
            return this;
        }
        public Builder clearLimit() {

            limit_ = 0;
            onChanged();
            return this;
        }

        private int logicalOperator_ = 0;
        @Override public int getLogicalOperatorValue() {
            return logicalOperator_;
        }
        /**
         * The number is stored unchecked, so one without a constant can be set and reads back as
         * UNRECOGNIZED from getLogicalOperator.
         */
        public Builder setLogicalOperatorValue(int value) {
            logicalOperator_ = value;
            onChanged();
            return this;
        }
        @Override
        public NmeLogicalOperatorGrpc getLogicalOperator() {
            @SuppressWarnings("deprecation")
            NmeLogicalOperatorGrpc result = NmeLogicalOperatorGrpc.valueOf(logicalOperator_);
            return result == null ? NmeLogicalOperatorGrpc.UNRECOGNIZED : result;
        }
        public Builder setLogicalOperator(NmeLogicalOperatorGrpc value) {
            // A null constant is rejected; clearLogicalOperator is the way back to the default.
            if (value == null) {
                throw new NullPointerException();
            }

            logicalOperator_ = value.getNumber();
            onChanged();
            return this;
        }
        public Builder clearLogicalOperator() {

            logicalOperator_ = 0;
            onChanged();
            return this;
        }

        private List<MdmColumnConditionGrpc> columnConditions_ =
                java.util.Collections.emptyList();
        /**
         * Copy-on-write guard: the first change after sharing copies the list into a new ArrayList
         * and sets bit 0x01, and later changes reuse that copy.
         */
        private void ensureColumnConditionsIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                columnConditions_ = new java.util.ArrayList<MdmColumnConditionGrpc>(columnConditions_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Created lazily by getColumnConditionsFieldBuilder; once it exists it owns the elements
         * and columnConditions_ is null, so every accessor below checks it first.
         */
        private RepeatedFieldBuilderV3<
                MdmColumnConditionGrpc, MdmColumnConditionGrpc.Builder, MdmColumnConditionGrpcOrBuilder> columnConditionsBuilder_;

        @Override
        public List<MdmColumnConditionGrpc> getColumnConditionsList() {
            if (columnConditionsBuilder_ == null) {
                // Wrapped so that callers cannot change the builder's list behind its ownership
                // bit.
                return java.util.Collections.unmodifiableList(columnConditions_);
            } else {
                return columnConditionsBuilder_.getMessageList();
            }
        }
        @Override
        public int getColumnConditionsCount() {
            if (columnConditionsBuilder_ == null) {
                return columnConditions_.size();
            } else {
                return columnConditionsBuilder_.getCount();
            }
        }
        @Override
        public MdmColumnConditionGrpc getColumnConditions(int index) {
            if (columnConditionsBuilder_ == null) {
                return columnConditions_.get(index);
            } else {
                return columnConditionsBuilder_.getMessage(index);
            }
        }
        public Builder setColumnConditions(
                int index, MdmColumnConditionGrpc value) {
            if (columnConditionsBuilder_ == null) {
                // Null is rejected before the list is touched, so a failed call leaves the builder
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureColumnConditionsIsMutable();
                columnConditions_.set(index, value);
                onChanged();
            } else {
                columnConditionsBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setColumnConditions(
                int index, MdmColumnConditionGrpc.Builder builderForValue) {
            if (columnConditionsBuilder_ == null) {
                ensureColumnConditionsIsMutable();
                // The element is built at call time; later edits to builderForValue do not reach
                // this list.
                columnConditions_.set(index, builderForValue.build());
                onChanged();
            } else {
                columnConditionsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addColumnConditions(MdmColumnConditionGrpc value) {
            if (columnConditionsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureColumnConditionsIsMutable();
                columnConditions_.add(value);
                onChanged();
            } else {
                columnConditionsBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addColumnConditions(
                int index, MdmColumnConditionGrpc value) {
            if (columnConditionsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureColumnConditionsIsMutable();
                columnConditions_.add(index, value);
                onChanged();
            } else {
                columnConditionsBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addColumnConditions(
                MdmColumnConditionGrpc.Builder builderForValue) {
            if (columnConditionsBuilder_ == null) {
                ensureColumnConditionsIsMutable();
                columnConditions_.add(builderForValue.build());
                onChanged();
            } else {
                columnConditionsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addColumnConditions(
                int index, MdmColumnConditionGrpc.Builder builderForValue) {
            if (columnConditionsBuilder_ == null) {
                ensureColumnConditionsIsMutable();
                columnConditions_.add(index, builderForValue.build());
                onChanged();
            } else {
                columnConditionsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllColumnConditions(
                Iterable<? extends MdmColumnConditionGrpc> values) {
            if (columnConditionsBuilder_ == null) {
                ensureColumnConditionsIsMutable();
                // AbstractMessageLite.Builder.addAll appends the values in iteration order and
                // rejects null elements with a NullPointerException.
                AbstractMessageLite.Builder.addAll(
                        values, columnConditions_);
                onChanged();
            } else {
                columnConditionsBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearColumnConditions() {
            // The list is replaced rather than cleared in place, since it may be shared with a
            // built message.
            if (columnConditionsBuilder_ == null) {
                columnConditions_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                columnConditionsBuilder_.clear();
            }
            return this;
        }
        public Builder removeColumnConditions(int index) {
            if (columnConditionsBuilder_ == null) {
                ensureColumnConditionsIsMutable();
                columnConditions_.remove(index);
                onChanged();
            } else {
                columnConditionsBuilder_.remove(index);
            }
            return this;
        }
        public MdmColumnConditionGrpc.Builder getColumnConditionsBuilder(
                int index) {
            // Asking for an element builder switches this field to field-builder mode; it stays so
            // until mergeFrom replaces an empty field builder with another message's list.
            return getColumnConditionsFieldBuilder().getBuilder(index);
        }
        @Override
        public MdmColumnConditionGrpcOrBuilder getColumnConditionsOrBuilder(
                int index) {
            if (columnConditionsBuilder_ == null) {
                return columnConditions_.get(index);  }
            else {
                return columnConditionsBuilder_.getMessageOrBuilder(index);
            }
        }
        @Override
        public List<? extends MdmColumnConditionGrpcOrBuilder>
        getColumnConditionsOrBuilderList() {
            if (columnConditionsBuilder_ != null) {
                return columnConditionsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(columnConditions_);
            }
        }
        public MdmColumnConditionGrpc.Builder addColumnConditionsBuilder() {
            // The returned builder starts from the default element and is already part of the
            // list, so edits to it show up in this builder.
            return getColumnConditionsFieldBuilder().addBuilder(
                    MdmColumnConditionGrpc.getDefaultInstance());
        }
        public MdmColumnConditionGrpc.Builder addColumnConditionsBuilder(
                int index) {
            return getColumnConditionsFieldBuilder().addBuilder(
                    index, MdmColumnConditionGrpc.getDefaultInstance());
        }
        public List<MdmColumnConditionGrpc.Builder>
        getColumnConditionsBuilderList() {
            return getColumnConditionsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                MdmColumnConditionGrpc, MdmColumnConditionGrpc.Builder, MdmColumnConditionGrpcOrBuilder>
        getColumnConditionsFieldBuilder() {
            // The field builder takes over the current list, told by the bit whether it may change
            // it in place, and the plain field is set to null so there is only one owner;
            // getParentForChildren lets element edits mark this builder changed.
            if (columnConditionsBuilder_ == null) {
                columnConditionsBuilder_ = new RepeatedFieldBuilderV3<
                        MdmColumnConditionGrpc, MdmColumnConditionGrpc.Builder, MdmColumnConditionGrpcOrBuilder>(
                        columnConditions_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                columnConditions_ = null;
            }
            return columnConditionsBuilder_;
        }

        private List<MdmSortColumnGrpc> sortColumns_ =
                java.util.Collections.emptyList();
        /**
         * Same copy-on-write guard as for column conditions, under bit 0x02.
         */
        private void ensureSortColumnsIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                sortColumns_ = new java.util.ArrayList<MdmSortColumnGrpc>(sortColumns_);
                bitField0_ |= 0x00000002;
            }
        }

        private RepeatedFieldBuilderV3<
                MdmSortColumnGrpc, MdmSortColumnGrpc.Builder, MdmSortColumnGrpcOrBuilder> sortColumnsBuilder_;

        @Override
        public List<MdmSortColumnGrpc> getSortColumnsList() {
            if (sortColumnsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(sortColumns_);
            } else {
                return sortColumnsBuilder_.getMessageList();
            }
        }
        @Override
        public int getSortColumnsCount() {
            if (sortColumnsBuilder_ == null) {
                return sortColumns_.size();
            } else {
                return sortColumnsBuilder_.getCount();
            }
        }
        @Override
        public MdmSortColumnGrpc getSortColumns(int index) {
            if (sortColumnsBuilder_ == null) {
                return sortColumns_.get(index);
            } else {
                return sortColumnsBuilder_.getMessage(index);
            }
        }
        public Builder setSortColumns(
                int index, MdmSortColumnGrpc value) {
            if (sortColumnsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSortColumnsIsMutable();
                sortColumns_.set(index, value);
                onChanged();
            } else {
                sortColumnsBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setSortColumns(
                int index, MdmSortColumnGrpc.Builder builderForValue) {
            if (sortColumnsBuilder_ == null) {
                ensureSortColumnsIsMutable();
                sortColumns_.set(index, builderForValue.build());
                onChanged();
            } else {
                sortColumnsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addSortColumns(MdmSortColumnGrpc value) {
            if (sortColumnsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSortColumnsIsMutable();
                sortColumns_.add(value);
                onChanged();
            } else {
                sortColumnsBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addSortColumns(
                int index, MdmSortColumnGrpc value) {
            if (sortColumnsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureSortColumnsIsMutable();
                sortColumns_.add(index, value);
                onChanged();
            } else {
                sortColumnsBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addSortColumns(
                MdmSortColumnGrpc.Builder builderForValue) {
            if (sortColumnsBuilder_ == null) {
                ensureSortColumnsIsMutable();
                sortColumns_.add(builderForValue.build());
                onChanged();
            } else {
                sortColumnsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addSortColumns(
                int index, MdmSortColumnGrpc.Builder builderForValue) {
            if (sortColumnsBuilder_ == null) {
                ensureSortColumnsIsMutable();
                sortColumns_.add(index, builderForValue.build());
                onChanged();
            } else {
                sortColumnsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllSortColumns(
                Iterable<? extends MdmSortColumnGrpc> values) {
            if (sortColumnsBuilder_ == null) {
                ensureSortColumnsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, sortColumns_);
                onChanged();
            } else {
                sortColumnsBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearSortColumns() {
            if (sortColumnsBuilder_ == null) {
                sortColumns_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                sortColumnsBuilder_.clear();
            }
            return this;
        }
        public Builder removeSortColumns(int index) {
            if (sortColumnsBuilder_ == null) {
                ensureSortColumnsIsMutable();
                sortColumns_.remove(index);
                onChanged();
            } else {
                sortColumnsBuilder_.remove(index);
            }
            return this;
        }
        public MdmSortColumnGrpc.Builder getSortColumnsBuilder(
                int index) {
            return getSortColumnsFieldBuilder().getBuilder(index);
        }
        @Override
        public MdmSortColumnGrpcOrBuilder getSortColumnsOrBuilder(
                int index) {
            if (sortColumnsBuilder_ == null) {
                return sortColumns_.get(index);  }
            else {
                return sortColumnsBuilder_.getMessageOrBuilder(index);
            }
        }
        @Override
        public List<? extends MdmSortColumnGrpcOrBuilder>
        getSortColumnsOrBuilderList() {
            if (sortColumnsBuilder_ != null) {
                return sortColumnsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(sortColumns_);
            }
        }
        public MdmSortColumnGrpc.Builder addSortColumnsBuilder() {
            return getSortColumnsFieldBuilder().addBuilder(
                    MdmSortColumnGrpc.getDefaultInstance());
        }
        public MdmSortColumnGrpc.Builder addSortColumnsBuilder(
                int index) {
            return getSortColumnsFieldBuilder().addBuilder(
                    index, MdmSortColumnGrpc.getDefaultInstance());
        }
        public List<MdmSortColumnGrpc.Builder>
        getSortColumnsBuilderList() {
            return getSortColumnsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                MdmSortColumnGrpc, MdmSortColumnGrpc.Builder, MdmSortColumnGrpcOrBuilder>
        getSortColumnsFieldBuilder() {
            if (sortColumnsBuilder_ == null) {
                sortColumnsBuilder_ = new RepeatedFieldBuilderV3<
                        MdmSortColumnGrpc, MdmSortColumnGrpc.Builder, MdmSortColumnGrpcOrBuilder>(
                        sortColumns_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                sortColumns_ = null;
            }
            return sortColumnsBuilder_;
        }

        private Internal.LongList ignoredIds_ = emptyLongList();
        private void ensureIgnoredIdsIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                // mutableCopy makes a new mutable LongList with the same values and leaves the
                // shared one alone.
                ignoredIds_ = mutableCopy(ignoredIds_);
                bitField0_ |= 0x00000004;
            }
        }
        @Override
        public List<Long>
        getIgnoredIdsList() {
            // When the builder owns the list it is wrapped so callers cannot edit it; otherwise
            // the list is the empty default or one frozen in a message, and it is returned
            // directly.
            return ((bitField0_ & 0x00000004) != 0) ?
                    java.util.Collections.unmodifiableList(ignoredIds_) : ignoredIds_;
        }
        @Override
        public int getIgnoredIdsCount() {
            return ignoredIds_.size();
        }
        @Override
        public long getIgnoredIds(int index) {
            return ignoredIds_.getLong(index);
        }
        public Builder setIgnoredIds(
                int index, long value) {
            ensureIgnoredIdsIsMutable();
            // setLong only replaces an existing element; an index outside the current size throws
            // instead of growing the list.
            ignoredIds_.setLong(index, value);
            onChanged();
            return this;
        }
        public Builder addIgnoredIds(long value) {
            ensureIgnoredIdsIsMutable();
            ignoredIds_.addLong(value);
            onChanged();
            return this;
        }
        public Builder addAllIgnoredIds(
                Iterable<? extends Long> values) {
            ensureIgnoredIdsIsMutable();
            // Each value is appended as a long, in iteration order.
            AbstractMessageLite.Builder.addAll(
                    values, ignoredIds_);
            onChanged();
            return this;
        }
        public Builder clearIgnoredIds() {
            // Replaced rather than cleared, for the same sharing reason as the message lists.
            ignoredIds_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        private Internal.LongList idInConditions_ = emptyLongList();
        /**
         * Field 6 follows the ignored-ids copy-on-write pattern under bit 0x08.
         */
        private void ensureIdInConditionsIsMutable() {
            if (!((bitField0_ & 0x00000008) != 0)) {
                idInConditions_ = mutableCopy(idInConditions_);
                bitField0_ |= 0x00000008;
            }
        }
        @Override
        public List<Long>
        getIdInConditionsList() {
            return ((bitField0_ & 0x00000008) != 0) ?
                    java.util.Collections.unmodifiableList(idInConditions_) : idInConditions_;
        }
        @Override
        public int getIdInConditionsCount() {
            return idInConditions_.size();
        }
        @Override
        public long getIdInConditions(int index) {
            return idInConditions_.getLong(index);
        }
        public Builder setIdInConditions(
                int index, long value) {
            ensureIdInConditionsIsMutable();
            idInConditions_.setLong(index, value);
            onChanged();
            return this;
        }
        public Builder addIdInConditions(long value) {
            ensureIdInConditionsIsMutable();
            idInConditions_.addLong(value);
            onChanged();
            return this;
        }
        public Builder addAllIdInConditions(
                Iterable<? extends Long> values) {
            ensureIdInConditionsIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values, idInConditions_);
            onChanged();
            return this;
        }
        public Builder clearIdInConditions() {
            idInConditions_ = emptyLongList();
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }

        private MdmSqlConditionGrpc sqlCondition_;
        private SingleFieldBuilderV3<
                MdmSqlConditionGrpc, MdmSqlConditionGrpc.Builder, MdmSqlConditionGrpcOrBuilder> sqlConditionBuilder_;
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public boolean hasSqlCondition() {
            // Presence is true once a field builder exists, even if it still holds the default
            // message, so calling getSqlConditionBuilder marks the condition as set.
            return sqlConditionBuilder_ != null || sqlCondition_ != null;
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public MdmSqlConditionGrpc getSqlCondition() {
            if (sqlConditionBuilder_ == null) {
                // An absent condition reads as the default instance, never null.
                return sqlCondition_ == null ? MdmSqlConditionGrpc.getDefaultInstance() : sqlCondition_;
            } else {
                // In field-builder mode the current message is built from the nested builder's
                // state.
                return sqlConditionBuilder_.getMessage();
            }
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public Builder setSqlCondition(MdmSqlConditionGrpc value) {
            if (sqlConditionBuilder_ == null) {
                // Null is rejected; clearSqlCondition is the way to remove the field.
                if (value == null) {
                    throw new NullPointerException();
                }
                sqlCondition_ = value;
                onChanged();
            } else {
                sqlConditionBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public Builder setSqlCondition(
                MdmSqlConditionGrpc.Builder builderForValue) {
            if (sqlConditionBuilder_ == null) {
                // The value is built now, so later edits to builderForValue are not seen here.
                sqlCondition_ = builderForValue.build();
                onChanged();
            } else {
                sqlConditionBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public Builder mergeSqlCondition(MdmSqlConditionGrpc value) {
            if (sqlConditionBuilder_ == null) {
                if (sqlCondition_ != null) {
                    // With a value already present, the two are merged as messages: fields set in
                    // value overwrite, repeated fields append, and buildPartial returns the result
                    // without the initialization check.
                    sqlCondition_ =
                            MdmSqlConditionGrpc.newBuilder(sqlCondition_).mergeFrom(value).buildPartial();
                } else {
                    // With nothing present, the incoming message is adopted as it is.
                    sqlCondition_ = value;
                }
                onChanged();
            } else {
                sqlConditionBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public Builder clearSqlCondition() {
            if (sqlConditionBuilder_ == null) {
                sqlCondition_ = null;
                onChanged();
            } else {
                // Both the value and the field builder are dropped, so hasSqlCondition returns
                // false and the next builder request starts from the default message.
                sqlCondition_ = null;
                sqlConditionBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public MdmSqlConditionGrpc.Builder getSqlConditionBuilder() {

            // The change is signalled before the builder is handed out, since edits made through
            // it change this builder's content.
            onChanged();
            return getSqlConditionFieldBuilder().getBuilder();
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        public MdmSqlConditionGrpcOrBuilder getSqlConditionOrBuilder() {
            if (sqlConditionBuilder_ != null) {
                return sqlConditionBuilder_.getMessageOrBuilder();
            } else {
                return sqlCondition_ == null ?
                        MdmSqlConditionGrpc.getDefaultInstance() : sqlCondition_;
            }
        }
        /**
         * <code>.com.garnolor.one.dataconnect.MdmSqlConditionGrpc sqlCondition = 7;</code>
         */
        private SingleFieldBuilderV3<
                MdmSqlConditionGrpc, MdmSqlConditionGrpc.Builder, MdmSqlConditionGrpcOrBuilder>
        getSqlConditionFieldBuilder() {
            if (sqlConditionBuilder_ == null) {
                // Seeded with the current value or the default instance, after which the plain
                // field is nulled so the field builder is the single owner.
                sqlConditionBuilder_ = new SingleFieldBuilderV3<
                        MdmSqlConditionGrpc, MdmSqlConditionGrpc.Builder, MdmSqlConditionGrpcOrBuilder>(
                        getSqlCondition(),
                        getParentForChildren(),
                        isClean());
                sqlCondition_ = null;
            }
            return sqlConditionBuilder_;
        }

        private List<MdmInConditionGrpc> inConditions_ =
                java.util.Collections.emptyList();
        /**
         * Copy-on-write guard for the in conditions under bit 0x10, like the other message lists.
         */
        private void ensureInConditionsIsMutable() {
            if (!((bitField0_ & 0x00000010) != 0)) {
                inConditions_ = new java.util.ArrayList<MdmInConditionGrpc>(inConditions_);
                bitField0_ |= 0x00000010;
            }
        }

        private RepeatedFieldBuilderV3<
                MdmInConditionGrpc, MdmInConditionGrpc.Builder, MdmInConditionGrpcOrBuilder> inConditionsBuilder_;

        @Override
        public List<MdmInConditionGrpc> getInConditionsList() {
            if (inConditionsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(inConditions_);
            } else {
                return inConditionsBuilder_.getMessageList();
            }
        }
        @Override
        public int getInConditionsCount() {
            if (inConditionsBuilder_ == null) {
                return inConditions_.size();
            } else {
                return inConditionsBuilder_.getCount();
            }
        }
        @Override
        public MdmInConditionGrpc getInConditions(int index) {
            if (inConditionsBuilder_ == null) {
                return inConditions_.get(index);
            } else {
                return inConditionsBuilder_.getMessage(index);
            }
        }
        public Builder setInConditions(
                int index, MdmInConditionGrpc value) {
            if (inConditionsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureInConditionsIsMutable();
                inConditions_.set(index, value);
                onChanged();
            } else {
                inConditionsBuilder_.setMessage(index, value);
            }
            return this;
        }
        public Builder setInConditions(
                int index, MdmInConditionGrpc.Builder builderForValue) {
            if (inConditionsBuilder_ == null) {
                ensureInConditionsIsMutable();
                inConditions_.set(index, builderForValue.build());
                onChanged();
            } else {
                inConditionsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addInConditions(MdmInConditionGrpc value) {
            if (inConditionsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureInConditionsIsMutable();
                inConditions_.add(value);
                onChanged();
            } else {
                inConditionsBuilder_.addMessage(value);
            }
            return this;
        }
        public Builder addInConditions(
                int index, MdmInConditionGrpc value) {
            if (inConditionsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureInConditionsIsMutable();
                inConditions_.add(index, value);
                onChanged();
            } else {
                inConditionsBuilder_.addMessage(index, value);
            }
            return this;
        }
        public Builder addInConditions(
                MdmInConditionGrpc.Builder builderForValue) {
            if (inConditionsBuilder_ == null) {
                ensureInConditionsIsMutable();
                inConditions_.add(builderForValue.build());
                onChanged();
            } else {
                inConditionsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        public Builder addInConditions(
                int index, MdmInConditionGrpc.Builder builderForValue) {
            if (inConditionsBuilder_ == null) {
                ensureInConditionsIsMutable();
                inConditions_.add(index, builderForValue.build());
                onChanged();
            } else {
                inConditionsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        public Builder addAllInConditions(
                Iterable<? extends MdmInConditionGrpc> values) {
            if (inConditionsBuilder_ == null) {
                ensureInConditionsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, inConditions_);
                onChanged();
            } else {
                inConditionsBuilder_.addAllMessages(values);
            }
            return this;
        }
        public Builder clearInConditions() {
            if (inConditionsBuilder_ == null) {
                inConditions_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000010);
                onChanged();
            } else {
                inConditionsBuilder_.clear();
            }
            return this;
        }
        public Builder removeInConditions(int index) {
            if (inConditionsBuilder_ == null) {
                ensureInConditionsIsMutable();
                inConditions_.remove(index);
                onChanged();
            } else {
                inConditionsBuilder_.remove(index);
            }
            return this;
        }
        public MdmInConditionGrpc.Builder getInConditionsBuilder(
                int index) {
            return getInConditionsFieldBuilder().getBuilder(index);
        }
        @Override
        public MdmInConditionGrpcOrBuilder getInConditionsOrBuilder(
                int index) {
            if (inConditionsBuilder_ == null) {
                return inConditions_.get(index);  }
            else {
                return inConditionsBuilder_.getMessageOrBuilder(index);
            }
        }
        @Override
        public List<? extends MdmInConditionGrpcOrBuilder>
        getInConditionsOrBuilderList() {
            if (inConditionsBuilder_ != null) {
                return inConditionsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(inConditions_);
            }
        }
        public MdmInConditionGrpc.Builder addInConditionsBuilder() {
            return getInConditionsFieldBuilder().addBuilder(
                    MdmInConditionGrpc.getDefaultInstance());
        }
        public MdmInConditionGrpc.Builder addInConditionsBuilder(
                int index) {
            return getInConditionsFieldBuilder().addBuilder(
                    index, MdmInConditionGrpc.getDefaultInstance());
        }
        public List<MdmInConditionGrpc.Builder>
        getInConditionsBuilderList() {
            return getInConditionsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                MdmInConditionGrpc, MdmInConditionGrpc.Builder, MdmInConditionGrpcOrBuilder>
        getInConditionsFieldBuilder() {
            if (inConditionsBuilder_ == null) {
                inConditionsBuilder_ = new RepeatedFieldBuilderV3<
                        MdmInConditionGrpc, MdmInConditionGrpc.Builder, MdmInConditionGrpcOrBuilder>(
                        inConditions_,
                        ((bitField0_ & 0x00000010) != 0),
                        getParentForChildren(),
                        isClean());
                inConditions_ = null;
            }
            return inConditionsBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces the builder's unknown fields wholesale, while mergeUnknownFields combines
            // them with what is already there.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Built with the no-argument constructor, so every field holds its default; newBuilder,
     * toBuilder, getDefaultInstance and the identity check in mergeFrom all refer to this one
     * object.
     */
    private static final MdmEntityFilterGrpc DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new MdmEntityFilterGrpc();
    }

    public static MdmEntityFilterGrpc getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<MdmEntityFilterGrpc>
            PARSER = new AbstractParser<MdmEntityFilterGrpc>() {
        @Override
        public MdmEntityFilterGrpc parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Every parse path ends here: the stream constructor does the decoding, and any
            // exception it throws carries the partial message.
            return new MdmEntityFilterGrpc(input, extensionRegistry);
        }
    };

    public static Parser<MdmEntityFilterGrpc> parser() {
        // Gives other code the parser needed to read this type, for example as a nested field, the
        // way this class uses MdmColumnConditionGrpc.parser().
        return PARSER;
    }

    @Override
    public Parser<MdmEntityFilterGrpc> getParserForType() {
        return PARSER;
    }

    @Override
    public MdmEntityFilterGrpc getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
