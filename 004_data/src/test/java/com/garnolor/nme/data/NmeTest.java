/*
 * Builds a ProvideDataRequest that fills every kind of filter condition, sends it through its byte
 * form and checks that it parses back equal. It then reads the generated file descriptor to check
 * the service's full name and that ProvideData is a server-streaming method with these request and
 * response types.
 */
package com.garnolor.nme.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import org.junit.jupiter.api.Test;

class NmeTest {

    @Test
    void requestWithFilterRoundTripsAndDescriptorNamesTheService() throws Exception {
        // One column object is reused in the condition, the sort, the SQL value and the
        // in-condition, so the nested column message is written and read in each of those places.
        MdcColumn name = MdcColumn.newBuilder().setType(ColumnType.STRING).setName("name").build();
        MdmEntityFilterGrpc filter = MdmEntityFilterGrpc.newBuilder()
                .setLimit(50)
                .setLogicalOperator(NmeLogicalOperatorGrpc.OR)
                .addColumnConditions(MdmColumnConditionGrpc.newBuilder().setColumn(name)
                        .setOperator(StorageExpressionOperatorGrpc.BEGINS_WITH).setValue("Jo"))
                .addSortColumns(MdmSortColumnGrpc.newBuilder().setColumn(name)
                        .setOperator(NmeSortTypeGrpc.DESC))
                .addIgnoredIds(7L).addIgnoredIds(300000000000L)
                .addIdInConditions(1L).addIdInConditions(2L)
                .setSqlCondition(MdmSqlConditionGrpc.newBuilder().setSql("id > ?")
                        .addValues(MdmSqlConditionValueGrpc.newBuilder().setColumn(name).setValue("3")))
                .addInConditions(MdmInConditionGrpc.newBuilder().setColumn(name)
                        .addValues(ByteString.copyFromUtf8("a")))
                .build();
        ProvideDataRequest request = ProvideDataRequest.newBuilder().setType(EntityType.INSTANCE)
                .setMasterLayer("ml").setName("person").addColumns(name).setFilter(filter).build();

        // Serialises to bytes and parses again; protobuf message equality compares field values,
        // so any field lost or changed on the way makes the next assertion fail.
        ProvideDataRequest parsed = ProvideDataRequest.parseFrom(request.toByteArray());
        assertEquals(request, parsed);
        assertEquals(filter, parsed.getFilter());
        // 300000000000 is above Integer.MAX_VALUE (2147483647), so this checks that the repeated
        // ids keep their full 64-bit values and their order.
        assertEquals(java.util.List.of(7L, 300000000000L), parsed.getFilter().getIgnoredIdsList());

        Descriptors.ServiceDescriptor service = Nme.getDescriptor().findServiceByName("DataConnectService");
        // The full name uses the proto package, not the Java package of the classes, and matches
        // SERVICE_NAME in DataConnectServiceGrpc.
        assertEquals("com.garnolor.one.dataconnect.DataConnectService", service.getFullName());
        Descriptors.MethodDescriptor method = service.findMethodByName("ProvideData");
        assertEquals(ProvideDataRequest.getDescriptor(), method.getInputType());
        assertEquals(ProvideDataResponse.getDescriptor(), method.getOutputType());
        // Matches the SERVER_STREAMING type that the generated stubs use for this method.
        assertTrue(method.isServerStreaming());
    }
}
