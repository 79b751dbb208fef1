/*
 * Read accessors for a data request in protobuf's OrBuilder form, usable for a built message or
 * its builder: entity type, two strings with raw-byte forms, a column list and an optional filter.
 */
package com.garnolor.nme.data;

import java.util.List;

public interface ProvideDataRequestOrBuilder extends
        com.google.protobuf.MessageOrBuilder {
    int getTypeValue();

    EntityType getType();

    String getMasterLayer();

    com.google.protobuf.ByteString
    getMasterLayerBytes();

    String getName();

    com.google.protobuf.ByteString
    getNameBytes();

    List<MdcColumn>
    getColumnsList();

    MdcColumn getColumns(int index);

    int getColumnsCount();

    List<? extends MdcColumnOrBuilder>
    getColumnsOrBuilderList();

    MdcColumnOrBuilder getColumnsOrBuilder(
            int index);

    /**
     * Tells an unset filter apart from one that holds only default values.
     */
    boolean hasFilter();

    MdmEntityFilterGrpc getFilter();

    MdmEntityFilterGrpcOrBuilder getFilterOrBuilder();
}
