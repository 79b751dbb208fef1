package com.garnolor.nme.data;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@javax.annotation.Generated(
    value = "by gRPC proto compiler (version 1.63.2)",
    comments = "Source: nme.proto")
@io.grpc.stub.annotations.GrpcGenerated
public final class DataConnectServiceGrpc {

  private DataConnectServiceGrpc() {}

  public static final java.lang.String SERVICE_NAME = "com.garnolor.one.dataconnect.DataConnectService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.garnolor.nme.data.ProvideDataRequest,
      com.garnolor.nme.data.ProvideDataResponse> getProvideDataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ProvideData",
      requestType = com.garnolor.nme.data.ProvideDataRequest.class,
      responseType = com.garnolor.nme.data.ProvideDataResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.garnolor.nme.data.ProvideDataRequest,
      com.garnolor.nme.data.ProvideDataResponse> getProvideDataMethod() {
    io.grpc.MethodDescriptor<com.garnolor.nme.data.ProvideDataRequest, com.garnolor.nme.data.ProvideDataResponse> getProvideDataMethod;
    if ((getProvideDataMethod = DataConnectServiceGrpc.getProvideDataMethod) == null) {
      synchronized (DataConnectServiceGrpc.class) {
        if ((getProvideDataMethod = DataConnectServiceGrpc.getProvideDataMethod) == null) {
          DataConnectServiceGrpc.getProvideDataMethod = getProvideDataMethod =
              io.grpc.MethodDescriptor.<com.garnolor.nme.data.ProvideDataRequest, com.garnolor.nme.data.ProvideDataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ProvideData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.garnolor.nme.data.ProvideDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.garnolor.nme.data.ProvideDataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DataConnectServiceMethodDescriptorSupplier("ProvideData"))
              .build();
        }
      }
    }
    return getProvideDataMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static DataConnectServiceStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceStub>() {
        @java.lang.Override
        public DataConnectServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DataConnectServiceStub(channel, callOptions);
        }
      };
    return DataConnectServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static DataConnectServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceBlockingStub>() {
        @java.lang.Override
        public DataConnectServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DataConnectServiceBlockingStub(channel, callOptions);
        }
      };
    return DataConnectServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static DataConnectServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<DataConnectServiceFutureStub>() {
        @java.lang.Override
        public DataConnectServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new DataConnectServiceFutureStub(channel, callOptions);
        }
      };
    return DataConnectServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void provideData(com.garnolor.nme.data.ProvideDataRequest request,
        io.grpc.stub.StreamObserver<com.garnolor.nme.data.ProvideDataResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getProvideDataMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service DataConnectService.
   */
  public static abstract class DataConnectServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return DataConnectServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service DataConnectService.
   */
  public static final class DataConnectServiceStub
      extends io.grpc.stub.AbstractAsyncStub<DataConnectServiceStub> {
    private DataConnectServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DataConnectServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DataConnectServiceStub(channel, callOptions);
    }

    /**
     */
    public void provideData(com.garnolor.nme.data.ProvideDataRequest request,
        io.grpc.stub.StreamObserver<com.garnolor.nme.data.ProvideDataResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getProvideDataMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service DataConnectService.
   */
  public static final class DataConnectServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<DataConnectServiceBlockingStub> {
    private DataConnectServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DataConnectServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DataConnectServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public java.util.Iterator<com.garnolor.nme.data.ProvideDataResponse> provideData(
        com.garnolor.nme.data.ProvideDataRequest request) {
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getProvideDataMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service DataConnectService.
   */
  public static final class DataConnectServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<DataConnectServiceFutureStub> {
    private DataConnectServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DataConnectServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new DataConnectServiceFutureStub(channel, callOptions);
    }
  }

  private static final int METHODID_PROVIDE_DATA = 0;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PROVIDE_DATA:
          serviceImpl.provideData((com.garnolor.nme.data.ProvideDataRequest) request,
              (io.grpc.stub.StreamObserver<com.garnolor.nme.data.ProvideDataResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getProvideDataMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              com.garnolor.nme.data.ProvideDataRequest,
              com.garnolor.nme.data.ProvideDataResponse>(
                service, METHODID_PROVIDE_DATA)))
        .build();
  }

  private static abstract class DataConnectServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    DataConnectServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.garnolor.nme.data.Nme.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("DataConnectService");
    }
  }

  private static final class DataConnectServiceFileDescriptorSupplier
      extends DataConnectServiceBaseDescriptorSupplier {
    DataConnectServiceFileDescriptorSupplier() {}
  }

  private static final class DataConnectServiceMethodDescriptorSupplier
      extends DataConnectServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    DataConnectServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (DataConnectServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new DataConnectServiceFileDescriptorSupplier())
              .addMethod(getProvideDataMethod())
              .build();
        }
      }
    }
    return result;
  }
}
