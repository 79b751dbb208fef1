// Stand-in for the host's data-connect server (which the remote MDC reader calls): a small working
// replacement serving ProvideData over gRPC on 127.0.0.1 from rows it is given. A request names the entity
// (type, master layer, name) and the columns wanted; the rows are filtered by the request's column
// conditions (joined by AND or OR; string comparisons ignore case unless caseSensitive), sorted by its sort
// columns (nulls first), cut to its limit (when above 0), and sent as MdcRow data: each row serialized with
// the plan record format of the requested columns in request order (the format the reader deserializes).
// With basic credentials required, calls whose "authorization" header differs are refused; the header of
// the last call is kept. The server launcher starts the ones its server.xml declares.
package com.garnolor.server.dataconnect;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.processor.engine.PlanValues;
import com.garnolor.lib.authentication.grpc.client.core.AuthorizationCallCredentials;
import com.garnolor.nme.data.ColumnType;
import com.garnolor.nme.data.DataConnectServiceGrpc;
import com.garnolor.nme.data.EntityType;
import com.garnolor.nme.data.MdcColumn;
import com.garnolor.nme.data.MdcRow;
import com.garnolor.nme.data.MdmColumnConditionGrpc;
import com.garnolor.nme.data.MdmEntityFilterGrpc;
import com.garnolor.nme.data.MdmSortColumnGrpc;
import com.garnolor.nme.data.NmeLogicalOperatorGrpc;
import com.garnolor.nme.data.NmeSortTypeGrpc;
import com.garnolor.nme.data.ProvideDataRequest;
import com.garnolor.nme.data.ProvideDataResponse;

import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataConnectServer extends DataConnectServiceGrpc.DataConnectServiceImplBase {

    private static final int ROWS_PER_RESPONSE = 10;

    private final Map<String, List<Map<String, Object>>> entities = new ConcurrentHashMap<>();
    private volatile String requiredAuthorization;
    private volatile String lastAuthorization;
    private Server server;

    /** Sets the rows of an entity (masterLayer null for instance entities). */
    public void addRows(EntityType type, String masterLayer, String name, List<Map<String, Object>> rows) {
        entities.put(key(type, masterLayer, name), new ArrayList<>(rows));
    }

    /** Calls must then carry these basic credentials. */
    public void requireBasic(String user, String password) {
        requiredAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The "authorization" header of the last call, or null. */
    public String getLastAuthorization() {
        return lastAuthorization;
    }

    /** Starts on a free port of 127.0.0.1; returns the target ("127.0.0.1:port") clients connect to. */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on the port of 127.0.0.1 (0: a free one); returns the target ("127.0.0.1:port") clients connect to. */
    public synchronized String start(int port) throws IOException {
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                String value = headers.get(AuthorizationCallCredentials.AUTHORIZATION);
                lastAuthorization = value;
                if (requiredAuthorization != null && !requiredAuthorization.equals(value)) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Bad credentials"), new Metadata());
                    return new ServerCall.Listener<Q>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(ServerInterceptors.intercept(this, auth)).build().start();
        return "127.0.0.1:" + server.getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }

    @Override
    public void provideData(ProvideDataRequest request, StreamObserver<ProvideDataResponse> responses) {
        List<Map<String, Object>> rows = entities.get(key(request.getType(), request.getMasterLayer().isEmpty() ? null : request.getMasterLayer(), request.getName()));
        if (rows == null) {
            responses.onError(Status.NOT_FOUND.withDescription("Unknown entity " + request.getName()).asRuntimeException());
            return;
        }
        try {
            MdmEntityFilterGrpc filter = request.getFilter();
            List<Map<String, Object>> selected = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (matches(row, filter)) {
                    selected.add(row);
                }
            }
            selected.sort(order(filter.getSortColumnsList()));
            if (filter.getLimit() > 0 && selected.size() > filter.getLimit()) {
                selected = selected.subList(0, filter.getLimit());
            }
            StandardRecordFormat fmt = new StandardRecordFormat();
            for (MdcColumn c : request.getColumnsList()) {
                fmt.addColumn(new ColumnInfo(RuntimeDataType.valueOf(type(c.getType())), c.getName(), AccessMode.RW));
            }
            ColumnInfo[] cols = fmt.getColumns();
            ProvideDataResponse.Builder resp = ProvideDataResponse.newBuilder();
            for (Map<String, Object> row : selected) {
                IRecord rec = fmt.createNewRecord();
                Object id = row.get("id");
                rec.setRecordId(id instanceof Number ? ((Number) id).longValue() : 0);
                for (int i = 0; i < cols.length; i++) {
                    rec.internalSet(i, PlanValues.convert(cols[i].getType().getDataType(), row.get(cols[i].getName())));
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                fmt.serializer().serialize(rec, bytes);
                resp.addData(MdcRow.newBuilder().setData(ByteString.copyFrom(bytes.toByteArray())));
                if (resp.getDataCount() == ROWS_PER_RESPONSE) {
                    responses.onNext(resp.build());
                    resp = ProvideDataResponse.newBuilder();
                }
            }
            if (resp.getDataCount() > 0) {
                responses.onNext(resp.build());
            }
            responses.onCompleted();
        } catch (IOException | RuntimeException e) {
            responses.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    private static String key(EntityType type, String masterLayer, String name) {
        return type + "/" + masterLayer + "/" + name;
    }

    private static DataTypeEnum type(ColumnType t) {
        return DataTypeEnum.valueOf(t.name());
    }

    private static boolean matches(Map<String, Object> row, MdmEntityFilterGrpc filter) {
        boolean or = filter.getLogicalOperator() == NmeLogicalOperatorGrpc.OR;
        if (filter.getColumnConditionsCount() == 0) {
            return true;
        }
        for (MdmColumnConditionGrpc c : filter.getColumnConditionsList()) {
            boolean m = matches(row, c);
            if (or && m) {
                return true;
            }
            if (!or && !m) {
                return false;
            }
        }
        return !or;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matches(Map<String, Object> row, MdmColumnConditionGrpc c) {
        DataTypeEnum type = type(c.getColumn().getType());
        Object value = PlanValues.convert(type, row.get(c.getColumn().getName()));
        Object wanted = c.getValue().isEmpty() && type != DataTypeEnum.STRING ? null : PlanValues.convert(type, c.getValue());
        String text = value == null ? "" : value.toString();
        String wantedText = wanted == null ? "" : wanted.toString();
        if (type == DataTypeEnum.STRING && !c.getCaseSensitive()) {
            text = text.toLowerCase(Locale.ROOT);
            wantedText = wantedText.toLowerCase(Locale.ROOT);
        }
        int cmp = value == null || wanted == null ? (value == null ? (wanted == null ? 0 : -1) : 1)
                : type == DataTypeEnum.STRING ? text.compareTo(wantedText) : ((Comparable) value).compareTo(wanted);
        switch (c.getOperator()) {
            case EQ:
                return cmp == 0;
            case NEQ:
            case EXCEPT:
                return cmp != 0;
            case GT:
                return cmp > 0;
            case GTE:
                return cmp >= 0;
            case LT:
                return cmp < 0;
            case LTE:
                return cmp <= 0;
            case CONTAINS:
                return text.contains(wantedText);
            case BEGINS_WITH:
                return text.startsWith(wantedText);
            case NOT_BEGINS_WITH:
                return !text.startsWith(wantedText);
            case ENDS_WITH:
                return text.endsWith(wantedText);
            case IS_EMPTY:
                return text.isEmpty();
            case IS_NOT_EMPTY:
                return !text.isEmpty();
            default:
                throw new IllegalArgumentException("Unknown operator " + c.getOperator());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map<String, Object>> order(List<MdmSortColumnGrpc> sorts) {
        Comparator<Map<String, Object>> ret = (a, b) -> 0;
        for (final MdmSortColumnGrpc s : sorts) {
            final DataTypeEnum type = type(s.getColumn().getType());
            final String name = s.getColumn().getName();
            final Comparator<Comparable> values = Comparator.nullsFirst(Comparator.<Comparable>naturalOrder());
            Comparator<Map<String, Object>> one = (a, b) -> values.compare(
                    (Comparable) PlanValues.convert(type, a.get(name)), (Comparable) PlanValues.convert(type, b.get(name)));
            ret = ret.thenComparing(s.getOperator() == NmeSortTypeGrpc.DESC ? one.reversed() : one);
        }
        return ret;
    }
}
