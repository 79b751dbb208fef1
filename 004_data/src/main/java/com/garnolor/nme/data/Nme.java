/*
 * Builds the protobuf file descriptor for this package's data-connect messages once, when the
 * class is first initialized, by parsing a serialized definition held in a string array. It then
 * takes each of its ten message descriptors by position and pairs each with a FieldAccessorTable
 * listing that message's field names. The descriptor and table fields are package-visible so other
 * classes in this package can reach them, and getDescriptor exposes the parsed file. The JVM runs
 * the static block before any of these statics can be read from outside. Extension registration
 * leaves the registry unchanged.
 */
package com.garnolor.nme.data;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class Nme {
    /**
     * No code here creates an instance; the class serves only through its static members.
     */
    private Nme() {
    }

    /**
     * The body is empty, so the registry passed in is left unchanged. The method keeps the usual
     * registration entry point so callers can treat this file like any other protobuf file.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * The cast makes the call bind to the lite overload above, because ExtensionRegistry extends
     * ExtensionRegistryLite. Without the cast the call would resolve to this same method and
     * recurse until the stack overflows.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Calling a static method first forces class initialization, so outside callers get the
     * descriptor only after the static block has assigned it. If parsing fails, the class fails to
     * initialize and this method never returns a value.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Written only by the static initializer and read through getDescriptor; the static block also
     * calls getDescriptor, which works because the assignment comes first.
     */
    private static Descriptors.FileDescriptor descriptor;
    /**
     * Each descriptor field holds the message type found at a fixed position in the parsed file.
     * The static block fills them in declaration order with indices 0 to 9, and a wrong index
     * would silently bind a different message.
     */
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdcColumn_descriptor;
    /**
     * Each accessor table pairs a message descriptor with that message's field names. The library
     * uses the names to find the matching get and set methods by reflection once the table is
     * bound to message and builder classes.
     */
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdcColumn_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmColumnConditionGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmColumnConditionGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmSortColumnGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmSortColumnGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmSqlConditionValueGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmSqlConditionValueGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmSqlConditionGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmSqlConditionGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmInConditionGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmInConditionGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_MdcRow_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_MdcRow_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_ProvideDataResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_ProvideDataResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_com_garnolor_one_dataconnect_ProvideDataRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_com_garnolor_one_dataconnect_ProvideDataRequest_fieldAccessorTable;

    static {
        // The concatenated literals form one compile-time constant and one array element. The
        // library joins the elements and maps each char to one byte, so the escapes are raw bytes,
        // not text. Protobuf encoding embeds lengths that must match the bytes that follow, so a
        // hand edit here can make parsing fail at class load.
        String[] descriptorData = {
                "\n\tnme.proto\022\034com.garnolor.one.dataconnect\"" +
                        "c\n\tMdcColumn\0226\n" +
                        "\004type\030\001 \001(\0162(.com.garnolor" +
                        ".one.dataconnect.ColumnType\022\014\n" +
                        "\004name\030\002 \001(\t\022\020\n" +
                        "\010isEngine\030\003 \001(\b" +
                        "\"\306\001\n" +
                        "\026MdmColumnConditionGrpc\0227\n" +
                        "\006column\030\001 \001(\0132\'." +
                        "com.garnolor.one.dataconnect.MdcColumn" +
                        "\022M\n" +
                        "\boperator\030\002 \001(\0162;.com.garnolor." +
                        "one.dataconnect.StorageExpressionOperat" +
                        "orGrpc\022\r\n" +
                        "\005value\030\003 \001(\t\022\025\n" +
                        "\rcaseSensitive" +
                        "\030\004 \001(\b\"\215\001\n" +
                        "\021MdmSortColumnGrpc\0227\n" +
                        "\006column\030\001 \001(\0132\'.c" +
                        "om.garnolor.one.dataconnect.MdcColumn\022" +
                        "?\n" +
                        "\boperator\030\002 \001(\0162-.com.garnolor.o" +
                        "ne.dataconnect.NmeSortTypeGrpc\"b\n" +
                        "\030MdmSqlConditionValueGrpc\0227\n" +
                        "\006column\030\001 \001(\0132\'.c" +
                        "om.garnolor.one.dataconnect.MdcColumn\022\r" +
                        "\n" +
                        "\005value\030\002 \001(\t\"j\n" +
                        "\023MdmSqlConditionGrpc\022\013\n" +
                        "\003sql\030\001 \001(\t\022F\n" +
                        "\006values\030\002 \003(\0132" +
                        "6.com.garnolor.one.dataconnect.MdmSqlCo" +
                        "nditionValueGrpc\"]\n" +
                        "\022MdmInConditionGrpc\0227\n" +
                        "\006column\030\001 \001(\0132\'." +
                        "com.garnolor.one.dataconnect.MdcColumn\022" +
                        "\016\n" +
                        "\006values\030\002 \003(\014\"\306\003\n" +
                        "\023MdmEntityFilterGrpc\022\r\n" +
                        "\005limit\030\001 \001(\005\022M\n" +
                        "\017logicalOperator\030\002 " +
                        "\001(\0162" +
                        "4.com.garnolor.one.dataconnect.NmeLogical" +
                        "OperatorGrpc\022N\n" +
                        "\020columnConditions\030\003 \003(\0132" +
                        "4.com.garnolor.one.dataconnect.MdmColumn" +
                        "ConditionGrpc\022D\n" +
                        "\013sortColumns\030\004 \003(\0132/" +
                        ".com.garnolor.one.dataconnect.MdmSortCol" +
                        "umnGrpc\022\022\n" +
                        "\nignoredIds\030\005 \003(\003\022\026\n" +
                        "\016idInConditions\030\006" +
                        " \003(\003\022G\n" +
                        "\014sqlCondition\030\007 \001(\0132" +
                        "1.com.garnolor.one.dataconnect.MdmSqlCon" +
                        "ditionGrpc\022F\n" +
                        "\finConditions" +
                        "\030\010 \003(\0132" +
                        "0.com.garnolor.one.dataconnect.MdmInCond" +
                        "itionGrpc\"\026\n" +
                        "\006MdcRow\022\014\n" +
                        "\004data\030\001 \001(\014\"I\n" +
                        "\023ProvideDataResponse\0222\n" +
                        "\004data\030\001 \003(\0132$.co" +
                        "m.garnolor.one.dataconnect.MdcRow\"\354\001\n" +
                        "\022ProvideDataRequest\0226\n" +
                        "\004type\030\001 \001(\0162(.com.garnolor.o" +
                        "ne.dataconnect.EntityType\022\023\n" +
                        "\013masterLayer\030\002 \001(\t\022\014\n" +
                        "\004name\030\003 \001(\t\0228\n" +
                        "\007columns\030\004 \003(\0132\'.com.garnolor.one.dat" +
                        "aconnect.MdcColumn\022A\n" +
                        "\006filter\030\005 \001(\0132" +
                        "1.com.garnolor.one.dataconnect.MdmEntity" +
                        "FilterGrpc*3\n" +
                        "\n" +
                        "EntityType\022\n\n" +
                        "\006MASTER\020\000\022\014\n" +
                        "\010INSTANCE\020\001\022\013\n" +
                        "\007DATASET\020\002*^\n" +
                        "\n" +
                        "ColumnType\022\n\n" +
                        "\006STRING\020\000\022\013\n" +
                        "\007INTEGER\020\001\022\007\n" +
                        "\003DAY\020\002\022\013\n" +
                        "\007BOOLEAN\020\003\022\010\n" +
                        "\004LONG\020\004\022\014\n" +
                        "\010DATETIME\020\005\022\t\n" +
                        "\005FLOAT\020\006*)\n" +
                        "\026NmeLogicalOperatorGrpc\022\007\n" +
                        "\003AND\020\000\022\006\n" +
                        "\002OR\020\001*$\n" +
                        "\017NmeSortTypeGrpc\022\007\n" +
                        "\003ASC\020\000\022\b\n" +
                        "\004DESC\020\001*\301\001\n" +
                        "\035StorageExpressionOperatorGrpc\022\006\n" +
                        "\002EQ\020\000\022\007\n" +
                        "\003NEQ\020\001\022\006\n" +
                        "\002GT\020\003\022\007\n" +
                        "\003GTE\020\004\022\006\n" +
                        "\002LT\020\005\022\007\n" +
                        "\003LTE\020\006\022\f\n" +
                        "\bCONTAINS\020\007\022\n\n" +
                        "\006EXCEPT\020\b\022\017\n" +
                        "\013BEGINS_WITH\020\t\022\023\n" +
                        "\017NOT_BEGINS_WITH\020\n" +
                        "\022\r\n" +
                        "\tENDS_WITH\020\013\022\f\n" +
                        "\bIS_EMPTY\020\f\022\020\n" +
                        "\fIS_NOT_EMPTY\020\r2\214\001\n" +
                        "\022DataConnectService\022v\n" +
                        "\013ProvideData\0220.com.garnolor.one.dataconn" +
                        "ect.ProvideDataRequest\0321.com.garnolor.o" +
                        "ne.dataconnect.ProvideDataResponse\"\0000\001B" +
                        "\031\n" +
                        "\025com.garnolor.nme.dataP\001b\006proto3"
        };
        // The empty dependency array builds the file without linking any other file descriptor, so
        // every type the definition references must be defined inside it. Otherwise building
        // throws, and class initialization fails.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        });
        // Position 0 must be the column message, because the table that follows names its three
        // fields Type, Name and IsEngine.
        internal_static_com_garnolor_one_dataconnect_MdcColumn_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Names are camel-cased field names, one per field in declaration order. For example,
        // "IsEngine" leads the library to look for getIsEngine and setIsEngine. A name that does
        // not match a real method would fail only when the table is bound.
        internal_static_com_garnolor_one_dataconnect_MdcColumn_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdcColumn_descriptor,
                new String[]{"Type", "Name", "IsEngine",});
        internal_static_com_garnolor_one_dataconnect_MdmColumnConditionGrpc_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_garnolor_one_dataconnect_MdmColumnConditionGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmColumnConditionGrpc_descriptor,
                new String[]{"Column", "Operator", "Value", "CaseSensitive",});
        internal_static_com_garnolor_one_dataconnect_MdmSortColumnGrpc_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_com_garnolor_one_dataconnect_MdmSortColumnGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmSortColumnGrpc_descriptor,
                new String[]{"Column", "Operator",});
        // Index 3 is the SQL condition value message, and index 4, next, is the SQL condition
        // whose "Values" entry carries such values.
        internal_static_com_garnolor_one_dataconnect_MdmSqlConditionValueGrpc_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_com_garnolor_one_dataconnect_MdmSqlConditionValueGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmSqlConditionValueGrpc_descriptor,
                new String[]{"Column", "Value",});
        internal_static_com_garnolor_one_dataconnect_MdmSqlConditionGrpc_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_com_garnolor_one_dataconnect_MdmSqlConditionGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmSqlConditionGrpc_descriptor,
                new String[]{"Sql", "Values",});
        internal_static_com_garnolor_one_dataconnect_MdmInConditionGrpc_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_com_garnolor_one_dataconnect_MdmInConditionGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmInConditionGrpc_descriptor,
                new String[]{"Column", "Values",});
        internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor =
                getDescriptor().getMessageTypes().get(6);
        // The filter table lists eight names, the most of any message here. The library chooses
        // list-style or single-value accessors per field from the descriptor, so the names carry
        // no "List" suffix either way.
        internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdmEntityFilterGrpc_descriptor,
                new String[]{"Limit", "LogicalOperator", "ColumnConditions",
                        "SortColumns", "IgnoredIds", "IdInConditions", "SqlCondition",
                        "InConditions",});
        // Field names are scoped per message, so this row table and the response table at index 8
        // can both use "Data" for unrelated fields.
        internal_static_com_garnolor_one_dataconnect_MdcRow_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_com_garnolor_one_dataconnect_MdcRow_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_MdcRow_descriptor,
                new String[]{"Data",});
        internal_static_com_garnolor_one_dataconnect_ProvideDataResponse_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_com_garnolor_one_dataconnect_ProvideDataResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_ProvideDataResponse_descriptor,
                new String[]{"Data",});
        // The request descriptor sits last, at index 9, after every message type it refers to.
        internal_static_com_garnolor_one_dataconnect_ProvideDataRequest_descriptor =
                getDescriptor().getMessageTypes().get(9);
        // These names match the accessors of ProvideDataRequestOrBuilder: "Columns" maps to
        // getColumnsList and getColumnsCount, and "Filter" maps to hasFilter and getFilter.
        internal_static_com_garnolor_one_dataconnect_ProvideDataRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_garnolor_one_dataconnect_ProvideDataRequest_descriptor,
                new String[]{"Type", "MasterLayer", "Name", "Columns", "Filter",});
    }
}
