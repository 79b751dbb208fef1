/*
 * Runs the remote read: it opens a gRPC channel to the configured service, sends one
 * ProvideDataRequest and writes the streamed rows into the step's output queue. Each constructor
 * resolves the step's URL resource name through the context, keeps that resource's auth config and
 * builds a blocking stub over a new channel. run builds the request from the step's settings,
 * consumes the response stream and flushes the batcher. run also shuts the channel down
 * afterwards, whether or not the read succeeds. Each row arrives as bytes and is deserialized with
 * the output record format, so the columns requested and the record format must describe the same
 * fields in the same order.
 */
package com.garnolor.nme.dqc.steps.remote;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.auth.IInternalJwtAuthConfig;
import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.monitoring.ProgressCounter;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.url.IUrlResource;
import com.garnolor.dqc.io.stream.OpenByteArrayInputStream;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.contribution.IUrlResourceSupport;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.config.ReaderBaseInstance;
import com.garnolor.lib.authentication.grpc.client.core.AuthorizationCallCredentials;
import com.garnolor.lib.authentication.internal.jwt.InternalJwtGenerator;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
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
import com.garnolor.nme.data.StorageExpressionOperatorGrpc;
import com.garnolor.nme.dqc.steps.remote.to.ConditionColumnDef;
import com.garnolor.nme.dqc.steps.remote.to.OperatorType;
import com.garnolor.nme.dqc.steps.remote.to.SortColumnDef;
import com.garnolor.nme.dqc.steps.remote.to.SortType;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Execution time for data loading from MDC to DQC.
 */
public class MdcRemoteReadInstance extends ReaderBaseInstance {

	/**
	 * The configured step is read again at run time for every request setting and for column type
	 * lookups.
	 */
	private final MdcRemoteRead mdcRemoteReader;
	private final IRecordFormat recordFormat;
	private final QueueBatcher outBatcher;
	/**
	 * Owns its channel, which this instance created in createBlockingStub and shuts down at the
	 * end of run.
	 */
	private final DataConnectServiceGrpc.DataConnectServiceBlockingStub blockingStub;
	private final IAuthConfig authConfig;

	public MdcRemoteReadInstance(MdcRemoteRead mdcRemoteReader, IAlgorithmContext ctx, IQueueInputEndpoint in, EndPoint out) throws Exception {
		super(mdcRemoteReader, ctx);
		this.mdcRemoteReader = mdcRemoteReader;
		this.recordFormat = out.getRecordFormat();
		// Records read from the stream go into this batcher on the input queue endpoint. run
		// flushes it once the stream ends.
		this.outBatcher = new QueueBatcher(in, 25);

		IUrlResource urlResource = getUrlResource(mdcRemoteReader, ctx);
		this.authConfig = urlResource.getAuthConfig();
		this.blockingStub = createBlockingStub(urlResource.getUrl());
	}

	/**
	 * Connects in the same way as the other constructor but creates no output batcher.
	 */
	public MdcRemoteReadInstance(MdcRemoteRead mdcRemoteReader, IAlgorithmContext ctx, EndPoint out) throws Exception {
		super(mdcRemoteReader, ctx);
		this.mdcRemoteReader = mdcRemoteReader;
		this.recordFormat = out.getRecordFormat();
		this.outBatcher = null;

		IUrlResource urlResource = getUrlResource(mdcRemoteReader, ctx);
		this.authConfig = urlResource.getAuthConfig();
		this.blockingStub = createBlockingStub(urlResource.getUrl());
	}

	private IUrlResource getUrlResource(MdcRemoteRead mdcRemoteReader, IAlgorithmContext ctx) {
		// The step's url property is used as a lookup name, and the context's URL resource support
		// returns the actual address and the auth config.
		IUrlResourceSupport urlResourceSupport = (IUrlResourceSupport)ctx.getProcessContext().getModelContext().getContributedSupport(IUrlResourceSupport.class);
		return urlResourceSupport.getUrlByName(mdcRemoteReader.getUrl());
	}

	/**
	 * A channel is built per instance with usePlaintext, which makes gRPC connect without TLS.
	 */
	private DataConnectServiceGrpc.DataConnectServiceBlockingStub createBlockingStub(String url) {
		return DataConnectServiceGrpc.newBlockingStub(ManagedChannelBuilder
				.forTarget(url)
				.usePlaintext()
				.build());
	}

	@Override
	public void run() throws Exception {
		// The order matters here: progress monitoring starts before the request, the stream is
		// fully consumed before the progress counter ends, and the final flush hands over any
		// partial batch.
		try {
			initializeProgressMonitoring();
			ProvideDataRequest request = createRequest();
			executeRequest(request);
			// The progress counter may be absent, so it is ended only when present.
			Optional.ofNullable(this.readProgress).ifPresent(ProgressCounter::end);
			this.outBatcher.flush();
		} finally {
			((ManagedChannel) this.blockingStub.getChannel()).shutdown();
		}
	}

	/**
	 * Translates the step configuration into one request: entity identity, the column list, and a
	 * filter that holds the limit, the logical operator, the conditions and the sorts.
	 */
	public ProvideDataRequest createRequest() {
		ProvideDataRequest.Builder requestBuilder = ProvideDataRequest.newBuilder();
		// Entity types are matched by enum constant name. A ModelLayer constant with no EntityType
		// of the same name makes valueOf throw IllegalArgumentException.
		requestBuilder.setType(EntityType.valueOf(this.mdcRemoteReader.getEntityType().name()));
		// The master layer is optional and only sent when set, because generated protobuf setters
		// throw NullPointerException on null.
		if (this.mdcRemoteReader.getMasterLayerName() != null) {
			requestBuilder.setMasterLayer(this.mdcRemoteReader.getMasterLayerName());
		}
		requestBuilder.setName(this.mdcRemoteReader.getEntityName());

		// Regular columns go first with isEngine false, then engine columns with isEngine true.
		// This mirrors the field order of the format built in recalculateFormat.
		for(ColumnDef readerColumn: this.mdcRemoteReader.getColumns()) {
			MdcColumn column = MdcColumn.newBuilder()
					.setName(readerColumn.getName())
					.setType(convertType(readerColumn.getType()))
					.setIsEngine(false)
					.build();
			requestBuilder.addColumns(column);
		}

		for(ColumnDef readerColumn: this.mdcRemoteReader.getEngineColumns()) {
			MdcColumn column = MdcColumn.newBuilder()
					.setName(readerColumn.getName())
					.setType(convertType(readerColumn.getType()))
					.setIsEngine(true)
					.build();
			requestBuilder.addColumns(column);
		}

		// A null limit becomes 0, and any other value is sent as is. For example, the default -1
		// is sent as -1, and 100 is sent as 100.
		MdmEntityFilterGrpc.Builder filterBuilder = MdmEntityFilterGrpc.newBuilder()
				.setLimit(Optional.ofNullable(this.mdcRemoteReader.getLimit()).orElse(0))
				.setLogicalOperator(convertToGrpc(this.mdcRemoteReader.getOperator()));
		// Conditions and sorts keep their configured order in the filter.
		Stream.of(this.mdcRemoteReader.getConditionColumns())
				.map(this::mapConditionColumn)
				.forEach(filterBuilder::addColumnConditions);

		Stream.of(this.mdcRemoteReader.getSortColumns())
				.map(this::mapSortColumn)
				.forEach(filterBuilder::addSortColumns);
		
		requestBuilder.setFilter(filterBuilder.build());
		
		return requestBuilder.build();
	}

	/**
	 * Builds one filter condition. The column type comes from findEnumType, so the name must match
	 * a regular or engine column. Otherwise the lookup returns null and the switch in
	 * convertToGrpc throws NullPointerException.
	 */
	private MdmColumnConditionGrpc mapConditionColumn(ConditionColumnDef in) {
		MdmColumnConditionGrpc.Builder builder = MdmColumnConditionGrpc.newBuilder();
		MdcColumn column = MdcColumn.newBuilder()
				.setName(in.getName())
				.setType(convertToGrpc(findEnumType(in.getName())))
				.build();
		builder.setColumn(column);
		// A condition without an operator defaults to EQ. The operator is then matched to the gRPC
		// enum by constant name.
		StorageExpressionOperator operator = Optional.ofNullable(in.getOperator()).orElse(StorageExpressionOperator.EQ);
		builder.setOperator(StorageExpressionOperatorGrpc.valueOf(operator.name()));
		// Every condition is sent as case-insensitive, whatever the configuration.
		builder.setCaseSensitive(Boolean.FALSE);

		// The expression is compiled against the column's type and evaluated once with an empty
		// record array. It can therefore depend on the algorithm context but not on any row.
		IExpression expression = in.getExpression().compile(findEnumType(in.getName()));
		IExpression.IExpressionInstance expressionInstance = expression.createInstance(this.context);
		Object exprResult = expressionInstance.evaluate(new IRecord[0]);
		// The result is sent as its string form. A null result leaves the condition's value unset.
		Optional.ofNullable(exprResult)
				.map(Object::toString)
				.ifPresent(builder::setValue);

		return builder.build();
	}

	/**
	 * Builds a sort entry. It looks up the column type the same way as conditions do and maps the
	 * direction through convertToGrpc.
	 */
	private MdmSortColumnGrpc mapSortColumn(SortColumnDef in) {
		MdmSortColumnGrpc.Builder builder = MdmSortColumnGrpc.newBuilder();
		MdcColumn column = MdcColumn.newBuilder()
				.setName(in.getName())
				.setType(convertToGrpc(findEnumType(in.getName())))
				.build();
		builder.setColumn(column);
		builder.setOperator(convertToGrpc(in.getType()));
		return builder.build();
	}

	/**
	 * The data type is matched to ColumnType by constant name. A type with no same-named
	 * ColumnType makes valueOf throw IllegalArgumentException.
	 */
	private ColumnType convertType(DataType type) {
		return ColumnType.valueOf(type.toEnum().name());
	}

	/**
	 * Sends the request with the configured credentials as a server-streaming call. Its blocking
	 * iterator waits for each response in turn.
	 */
	private void executeRequest(ProvideDataRequest request) {
		Iterator<ProvideDataResponse> iterator = this.blockingStub
				.withCallCredentials(getCredentials(this.authConfig))
				.provideData(request);
		ISerializer<IRecord> serializer = recordFormat.serializer();
		// One serializer and one stream wrapper are reused for all rows. The wrapper is pointed at
		// each row's bytes before each record is deserialized.
		OpenByteArrayInputStream bais = new OpenByteArrayInputStream();
		iterator.forEachRemaining(
				response -> {
					for (MdcRow mdcRow : response.getDataList()) {
						bais.setInternalByteArray(mdcRow.getData().toByteArray());
						try {
							outBatcher.addRecord(serializer.deserialize(bais));
						} catch (InterruptedException | IOException e) {
							// A failed deserialization is reported through the context's error
							// support as an ERROR-severity abort, with the exception attached.
							this.context.getErrorProcessingSupport()
									.abortExecution(RuntimeErrorSeverity.ERROR, "runtime.error.mdc_remote_reader.deserialization", e, (Object[]) null);
						}
					}
				}
		);
	}

	/**
	 * Basic auth passes the user and password. Internal JWT builds a generator from the JSON web
	 * key, with token and streaming-token lifetimes given in seconds, and signs a token for the
	 * configured user id, username and roles.
	 */
	private AuthorizationCallCredentials getCredentials(IAuthConfig authConfig) {
		if (authConfig instanceof IBasicAuthConfig) {
			IBasicAuthConfig basicAuthConfig = (IBasicAuthConfig) authConfig;
			return AuthorizationCallCredentials.basic(basicAuthConfig.getUser(), basicAuthConfig.getPassword());
		} else if (authConfig instanceof IInternalJwtAuthConfig) {
			IInternalJwtAuthConfig internalJwtConfig = (IInternalJwtAuthConfig) authConfig;
			return AuthorizationCallCredentials.internalJwt(
					InternalJwtGenerator.fromJWK(
							internalJwtConfig.getJsonWebKey(),
							Duration.ofSeconds(internalJwtConfig.getTokenExpiration()),
							Duration.ofSeconds(internalJwtConfig.getStreamingTokenExpiration())
					).generate(internalJwtConfig.getUserId(), internalJwtConfig.getUsername(), internalJwtConfig.getRoles())
			);
		} else {
			// Any other config type is rejected. A null authConfig also lands here, since
			// instanceof is false for null, and produces a "null authentication not supported."
			// message.
			throw new IllegalArgumentException(authConfig + " authentication not supported.");
		}
	}

	/**
	 * ASC and DESC map directly, and other values map to UNRECOGNIZED. A null type throws
	 * NullPointerException in the switch.
	 */
	private NmeSortTypeGrpc convertToGrpc(SortType type) {
		switch(type) {
			case ASC:
				return NmeSortTypeGrpc.ASC;
			case DESC:
				return NmeSortTypeGrpc.DESC;
			default:
				return NmeSortTypeGrpc.UNRECOGNIZED;
		}
	}

	/**
	 * AND and OR map directly, and other values map to UNRECOGNIZED. A null operator throws
	 * NullPointerException in the switch.
	 */
	private NmeLogicalOperatorGrpc convertToGrpc(OperatorType operator) {
		switch(operator) {
			case AND:
				return NmeLogicalOperatorGrpc.AND;
			case OR:
				return NmeLogicalOperatorGrpc.OR;
			default:
				return NmeLogicalOperatorGrpc.UNRECOGNIZED;
		}
	}

	/**
	 * Maps the seven shown data types, and every other type gives UNRECOGNIZED. A null type throws
	 * NullPointerException.
	 */
	private ColumnType convertToGrpc(DataTypeEnum internal) {
		switch (internal) {
			case STRING:
				return ColumnType.STRING;
			case BOOLEAN:
				return ColumnType.BOOLEAN;
			case DATETIME:
				return ColumnType.DATETIME;
			case DAY:
				return ColumnType.DAY;
			case LONG:
				return ColumnType.LONG;
			case FLOAT:
				return ColumnType.FLOAT;
			case INTEGER:
				return ColumnType.INTEGER;
			default:
				return ColumnType.UNRECOGNIZED;
		}
	}

	/**
	 * Regular columns are searched first, and the first match by name wins, even when an engine
	 * column has the same name. The orElse argument runs the engine search on every call, but that
	 * result is used only when no regular column matches.
	 */
	private DataTypeEnum findEnumType(String name) {
		return Stream.of(this.mdcRemoteReader.getColumns())
				.filter(c -> c.getName().equals(name))
				.map(c -> c.getType().toEnum())
				.findFirst()
				.orElse(findEnumTypeInEngine(name));
	}

	/**
	 * Returns null when no engine column has the given name either.
	 */
	private DataTypeEnum findEnumTypeInEngine(String name) {
		return Stream.of(this.mdcRemoteReader.getEngineColumns())
				.filter(c -> c.getName().equals(name))
				.map(c -> c.getType().toEnum())
				.findFirst()
				.orElse(null);
	}
}
